/* Stand-in for WorkManager's WorkInfo: only the states a work item goes through. */
package androidx.work

class WorkInfo {
    enum class State { ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED }
}
