/* Stand-in for WorkManager's ConstraintsState: constraints met, or not met for a reason. */
package androidx.work.impl.constraints

sealed class ConstraintsState {
    object ConstraintsMet : ConstraintsState()

    data class ConstraintsNotMet(val reason: Int) : ConstraintsState()
}
