// Stands in for the UI toolkit's graphics layer types and painters.
package graphics

class Modifiers(@JvmField val block: Any?)

class Owner(@JvmField val transform: Any?)

class Painter

class Params

class PainterHolder(@JvmField var painter: Painter)
