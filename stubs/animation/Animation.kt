// Stands in for the UI toolkit's animation nodes, effects and specs.
package animation

import runtime.State

class Action

class Effect

fun interface Notifier {
    fun invoke()
}

class AnimationSpec(@JvmField val dampingRatio: Float, @JvmField val threshold: Any?)

object Specs {
    fun spring(dampingRatio: Float, threshold: Any?, flags: Int) = AnimationSpec(dampingRatio, threshold)
}

class Holder {
    @JvmField val tracker = HashSet<Effect>()
    @JvmField val state = State(false)
}

class Node {
    @JvmField val queue = ArrayList<Node>()
    @JvmField val pending = ArrayList<Notifier>()
}

class NodeJob(@JvmField val owner: Node, @JvmField val completion: Runnable?) : Runnable {
    override fun run() {
        owner.pending.forEach { it.invoke() }
        completion?.run()
    }
}

class Range(@JvmField val from: Any?, @JvmField val to: Any?) {
    fun start() = from

    fun end() = to
}
