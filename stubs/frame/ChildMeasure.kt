// Stands in for the UI toolkit's cached child measure.
package frame

import constraint.Measure

class ChildMeasure(measure: Measure) {
    @JvmField val width = measure.width
    @JvmField val height = measure.height
}
