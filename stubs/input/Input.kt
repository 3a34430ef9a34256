// Stands in for the UI toolkit's text input edit commands.
package input

interface EditCommand

class TextValue(@JvmField val text: String)

class CommitTextCommand(@JvmField val text: TextValue, @JvmField val cursorPosition: Int) : EditCommand

class SetComposingTextCommand(@JvmField val text: TextValue, @JvmField val cursorPosition: Int) : EditCommand

data class SetComposingRegionCommand(val start: Int, val end: Int) : EditCommand

/**
 * No negative-length check, unlike the toolkit's.
 */
data class DeleteSurroundingCommand(val lengthBeforeCursor: Int, val lengthAfterCursor: Int) : EditCommand

data class DeleteSurroundingCodePointsCommand(val lengthBeforeCursor: Int, val lengthAfterCursor: Int) : EditCommand

data class SetSelectionCommand(val start: Int, val end: Int) : EditCommand

class FinishComposingTextCommand : EditCommand

class DeleteAllCommand : EditCommand
