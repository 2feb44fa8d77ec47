// Stand-in for the Paper server's event types; every event here can be cancelled.
package org.bukkit.event

open class Event {
    /**
     * Every event can be cancelled here. In Bukkit only events that implement Cancellable can be.
     */
    var isCancelled = false
}

interface Listener

enum class EventPriority { NORMAL, HIGHEST }

annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL, val ignoreCancelled: Boolean = false)
