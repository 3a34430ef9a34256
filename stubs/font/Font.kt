// Stands in for the UI toolkit's font loading, handing on to java.awt.Font.
package font

import java.awt.Font
import java.io.File

class Bundled

class Downloaded(@JvmField val file: File)

data class Request(@JvmField val descriptor: String, @JvmField val weight: Int, @JvmField val origin: Any?)

class LoadResult(@JvmField val value: Any?, @JvmField val cached: Boolean)

class FontLoader(@JvmField val slot: FontSlot)

class FontSlot(@JvmField var loader: Loader)

class Loader {
    fun loadSystem(descriptor: String, weight: Int): Font = Font(descriptor, style(weight), 12)

    fun loadDownloaded(origin: Downloaded, descriptor: String, weight: Int): Font =
        Font.createFont(Font.TRUETYPE_FONT, origin.file).deriveFont(style(weight), 12f)

    private fun style(weight: Int) = if (weight >= 600) Font.BOLD else Font.PLAIN
}
