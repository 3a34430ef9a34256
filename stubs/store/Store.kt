// Stands in for the UI toolkit's font result store.
package store

import font.LoadResult
import font.Request

class Store {
    @JvmField val lock = Any()
    @JvmField val cache = HashMap<Request, LoadResult>()
}
