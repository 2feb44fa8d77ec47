// Stand-in for the Paper server's plug-in manager: registers @EventHandler methods and calls them.
package org.bukkit.plugin

import java.lang.reflect.Method
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

class PluginManager {
    private val handlers = mutableListOf<Triple<Listener, Method, EventHandler>>()

    fun registerEvents(listener: Listener, plugin: JavaPlugin) {
        listener.javaClass.methods.forEach { method ->
            method.getAnnotation(EventHandler::class.java)?.let { handlers += Triple(listener, method, it) }
        }
    }

    /** Runs the handlers whose parameter takes this event, LOWEST priority first, and hands the event back. */
    fun <T : Event> callEvent(event: T): T {
        handlers.filter { it.second.parameterTypes[0].isInstance(event) }.sortedBy { it.third.priority }.forEach { (listener, method, handler) ->
            if (!(handler.ignoreCancelled && event.isCancelled)) method.invoke(listener, event)
        }
        return event
    }
}
