// Stand-in for the Paper server's hanging-break event.
package org.bukkit.event.hanging

import org.bukkit.entity.Entity
import org.bukkit.event.Event

class HangingBreakEvent(val entity: Entity) : Event()
