// Stand-in for the Paper server's entity events, with the members that RenewableElytra reads.
package org.bukkit.event.entity

import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.event.Event

class EntityChangeBlockEvent(val block: Block) : Event()

class EntityDamageByEntityEvent(val damager: Entity, val entity: Entity) : Event()

class EntityExplodeEvent(private val blocks: MutableList<Block>) : Event() {
    fun blockList() = blocks
}
