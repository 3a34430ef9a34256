// Stands in for the UI toolkit's popup layout.
package popup

import unit.Offset

fun interface PositionProvider {
    fun position(): Offset
}

class PopupLayout {
    @JvmField var position: Offset? = null
    private var provider: PositionProvider? = null

    fun setPositionProvider(provider: PositionProvider) {
        this.provider = provider
    }

    fun update() {
        position = provider?.position()
    }
}

class PopupResult
