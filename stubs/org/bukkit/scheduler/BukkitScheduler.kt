// Stand-in for the Paper server's scheduler: time passes only when tick is called.
package org.bukkit.scheduler

import kotlin.math.max
import org.bukkit.plugin.java.JavaPlugin

class BukkitScheduler {
    private class Task(val runnable: Runnable, var due: Long, val period: Long)

    private val tasks = mutableListOf<Task>()
    private var now = 0L

    fun runTask(plugin: JavaPlugin, runnable: Runnable) = runTaskTimer(plugin, runnable, 1, 0)

    /** Runs after delay ticks (at least one), then every period ticks when period is above zero. */
    fun runTaskTimer(plugin: JavaPlugin, runnable: Runnable, delay: Long, period: Long) {
        tasks += Task(runnable, now + max(1, delay), period)
    }

    fun tick(count: Int = 1) = repeat(count) {
        now++
        tasks.filter { it.due <= now }.forEach { task ->
            if (task.period > 0) task.due += task.period else tasks -= task
            task.runnable.run()
        }
    }
}
