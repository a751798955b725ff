/*
 * Runs each submitted Runnable on one shared fixed thread pool of twice the processor count; the
 * synchronized companion execute creates that single instance on its first call.
 */
package app.events.dispatch

import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

class TaskExecutor {
    companion object {
        private var instance: TaskExecutor? = null

        @Synchronized
        fun execute(runnable: Runnable) {
            if (instance == null) {
                instance = TaskExecutor()
            }
            instance!!.executor.execute(runnable)
        }
    }

    private val executor: ThreadPoolExecutor

    init {
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2) as ThreadPoolExecutor
    }
}
