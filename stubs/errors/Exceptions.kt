// Stands in for the UI toolkit's exception helpers.
package errors

object Exceptions {
    fun addSuppressed(target: Throwable, other: Throwable) = target.addSuppressed(other)
}
