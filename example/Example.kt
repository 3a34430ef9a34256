package example

import app.dispatch.MultiplexLambda
import font.FontLoader
import font.FontSlot
import font.LoadResult
import font.Loader
import font.Request
import input.CommitTextCommand
import input.SetSelectionCommand
import input.TextValue
import result.Mapper

// Builds a few lambdas as a caller of the library would, and prints what each returns.
fun main() {
    val commit = CommitTextCommand(TextValue("hello"), 1)
    val log = MultiplexLambda(7, commit, null)
    // The top-level command itself, so this line starts with " > " and shows text.length=5 and
    // newCursorPosition=1.
    println(log(commit))
    println(log(SetSelectionCommand(0, 5)))

    // Adds 1 first, then doubles, so 3 gives 8.
    val composed = MultiplexLambda(Mapper { (it as Int) * 2 }, { value: Any? -> (value as Int) + 1 })
    println("3 -> ${composed(3)}")

    // A null origin loads the font through the system path.
    val load = MultiplexLambda(1, FontLoader(FontSlot(Loader())), Request("Dialog", 700, null))
    println((load { value: Any? -> value } as LoadResult).value)
}
