package app.dispatch

import input.CommitTextCommand
import input.DeleteAllCommand
import input.EditCommand
import input.TextValue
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

    private class Other : EditCommand
}
