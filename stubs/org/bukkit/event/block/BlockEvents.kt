// Stand-in for the Paper server's block events, with the members that RenewableElytra reads.
package org.bukkit.event.block

import org.bukkit.block.Block
import org.bukkit.block.BlockFace
import org.bukkit.event.Event

class BlockBreakEvent(val block: Block) : Event()

class BlockPlaceEvent(val blockPlaced: Block) : Event()

class BlockFromToEvent(val toBlock: Block) : Event()

class BlockExplodeEvent(private val blocks: MutableList<Block>) : Event() {
    fun blockList() = blocks
}

class BlockPistonExtendEvent(val blocks: List<Block>, val direction: BlockFace) : Event()

class BlockPistonRetractEvent(val blocks: List<Block>, val direction: BlockFace) : Event()
