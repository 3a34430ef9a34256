// Stands in for the UI toolkit's object set.
package collection

class ObjectSet : HashSet<Any?>()
