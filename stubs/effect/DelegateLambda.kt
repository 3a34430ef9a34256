// Stands in for the UI toolkit's effect lambda, which holds the kind and pair it was built with.
package effect

class DelegateLambda(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?)
