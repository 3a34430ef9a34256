// Stands in for the UI toolkit's transitions and animated values.
package transition

import animation.AnimationSpec
import runtime.State
import unit.Offset

class AnimatedFloat(@JvmField var value: Float) {
    fun floatValue() = value
}

class Animation(@JvmField val scale: AnimatedFloat)

class Transition(@JvmField val animate: (Offset, Offset) -> AnimationSpec?)

class TransitionHolder {
    @JvmField val state = State<Transition?>(null)
}

class Transitions {
    @JvmField val map = HashMap<Any?, State<Offset>>()
}
