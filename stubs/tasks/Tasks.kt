// Stands in for the UI toolkit's task launcher.
package tasks

import scopes.TaskScope
import java.util.concurrent.Executor

class Subscription

enum class StartMode { DEFAULT, UNDISPATCHED }

object Tasks {
    fun launch(scope: TaskScope, context: Executor?, mode: StartMode, job: Runnable, flags: Int) {
        if (mode == StartMode.UNDISPATCHED) job.run() else (context ?: scope.executor).execute(job)
    }
}
