package loopback

import android.os.Looper
import com.google.android.gms.tasks.Task
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until value() gives non-null (callbacks of AsyncTasks and Tasks land there). */
fun <T> awaitOnMain(timeoutMs: Long = 30000, value: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "no result within $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** The result of a Drive helper task, or its failure thrown. */
fun <T> awaitTask(task: Task<T>): T {
    awaitOnMain { if (task.isComplete) true else null }
    task.exception?.let { throw it }
    return task.result
}
