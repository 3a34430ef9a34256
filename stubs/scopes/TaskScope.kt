// Stands in for the UI toolkit's task scope.
package scopes

import java.util.concurrent.Executor

class TaskScope(@JvmField val executor: Executor)
