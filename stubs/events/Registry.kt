// Stands in for the UI toolkit's event registry.
package events

import tasks.Subscription

class Registry {
    @JvmField val lock = Any()
    @JvmField val listeners = HashSet<Subscription>()
}
