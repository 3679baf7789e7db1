/* Stand-in for Dagger's DelegateFactory: a holder of the object it delegates to, set after creation. */
package dagger.internal

class DelegateFactory(@JvmField var delegate: Any?)
