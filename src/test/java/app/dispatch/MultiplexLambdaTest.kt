package app.dispatch

import constraint.MeasureNode
import constraint.MeasureState
import input.CommitTextCommand
import input.DeleteAllCommand
import input.EditCommand
import input.TextValue
import layout.LayoutScope
import layout.Measurable
import layout.Placeable
import packing.Packing
import kotlin.test.Test
import kotlin.test.assertEquals

class MultiplexLambdaTest {
    @Test
    fun kind7LogsOneLinePerCommand() {
        val top = CommitTextCommand(TextValue("hello"), 1)
        val log = MultiplexLambda(7, top, null)
        assertEquals(" > CommitTextCommand(text.length=5, newCursorPosition=1)", log(top))
        assertEquals("   DeleteAllCommand()", log(DeleteAllCommand()))
        assertEquals("   Unknown EditCommand: Other", log(Other()))
    }

    @Test
    fun kind18PlacesCachedChildrenAndSkipsTheRest() {
        val root = MeasureNode(null, null)
        val (placed, uncached, unplaceable, last) = List(4) { Measurable() }
        for ((measurable, size) in listOf(placed to 3, unplaceable to 4, last to 5)) {
            val source = MeasureNode(null, null).apply { measure.width = size; measure.height = size * 10 }
            root.children.add(MeasureNode(measurable, source))
        }
        val state = MeasureState(root)
        val first = Placeable(Packing.pack(1, 2))
        val third = Placeable(Packing.pack(0, 0))
        state.placeables[placed] = first
        state.placeables[last] = third
        val scope = LayoutScope()
        MultiplexLambda(18, state, listOf(placed, uncached, unplaceable, last))(scope)
        assertEquals(listOf(first, third), scope.placed)
        assertEquals(Packing.pack(4, 32), first.position)
        assertEquals(Packing.pack(5, 50), third.position)
    }

    private class Other : EditCommand
}
