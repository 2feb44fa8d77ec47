// Stand-in for the Paper server's player events, with the members that RenewableElytra reads.
package org.bukkit.event.player

import org.bukkit.block.Block
import org.bukkit.block.BlockFace
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.Event

class PlayerBucketEmptyEvent(val blockClicked: Block, val blockFace: BlockFace) : Event()

class PlayerInteractEntityEvent(val player: Player, val rightClicked: Entity) : Event()
