// Stand-in for the Paper server's entities: an entity lives in its world's list until removed.
package org.bukkit.entity

import java.util.UUID
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.BlockFace
import org.bukkit.command.CommandSender
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.PlayerInventory
import org.bukkit.persistence.PersistentDataContainer

open class Entity(val location: Location) : CommandSender() {
    val uniqueId: UUID = UUID.randomUUID()
    val world get() = location.world
    val persistentDataContainer = PersistentDataContainer()
    val isValid get() = this in world.entities
    var isInvulnerable = false
    var isPersistent = false

    fun remove() {
        world.entities -= this
    }
}

class ItemFrame(location: Location) : Entity(location) {
    var item = ItemStack(Material.AIR)
    var itemDropChance = 1.0f
    /**
     * Always NORTH whatever the placement, unlike Paper, where it follows the block the frame
     * hangs on.
     */
    var attachedFace = BlockFace.NORTH
}

class TextDisplay(location: Location) : Entity(location) {
    var text: String? = null
}

class Player(location: Location) : Entity(location) {
    val inventory = PlayerInventory()
    var isSneaking = false
}
