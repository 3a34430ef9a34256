// Stands in for the UI toolkit's measure tree and measure state.
package constraint

import frame.ChildMeasure
import layout.Measurable
import layout.Placeable

class MeasureNode(@JvmField val measurable: Measurable?, source: MeasureNode?) {
    @JvmField val children = ArrayList<MeasureNode>()
    @JvmField val measure = Measure(source)

    fun width() = measure.width

    fun height() = measure.height
}

class Measure(@JvmField val node: MeasureNode?) {
    @JvmField var width = 0
    @JvmField var height = 0
    @JvmField var flags = 0

    fun applyFlags(other: Measure) {
        flags = flags or other.flags
    }
}

class MeasureState(@JvmField val root: MeasureNode) {
    @JvmField val frameCache = HashMap<Measurable, ChildMeasure>()
    @JvmField val placeables = HashMap<Measurable, Placeable>()
}

class ChildLayout(@JvmField val child: ChildMeasure)
