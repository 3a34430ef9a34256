// Stands in for the renderer: draw records the painter and its params in the scope.
package drawing

import graphics.Painter
import graphics.Params
import node.DrawScope

object Drawing {
    fun draw(scope: DrawScope, painter: Painter, params: Params, alpha: Float, filter: Any?, flags: Int) {
        scope.drawn.add(painter to params)
    }
}
