// Stands in for the UI toolkit's result types.
package result

sealed interface Result

class Success(@JvmField val value: Any?) : Result

class Failure(@JvmField val error: Any?) : Result

fun interface Mapper {
    fun invoke(value: Any?): Any?
}
