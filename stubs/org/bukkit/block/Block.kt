// Stand-in for the Paper server's blocks: a block is its world and coordinates.
package org.bukkit.block

import org.bukkit.World

data class Block(val world: World, val x: Int, val y: Int, val z: Int) {
    fun getRelative(face: BlockFace) = Block(world, x + face.modX, y + face.modY, z + face.modZ)
}

enum class BlockFace(val modX: Int, val modY: Int, val modZ: Int) {
    NORTH(0, 0, -1), UP(0, 1, 0), DOWN(0, -1, 0)
}
