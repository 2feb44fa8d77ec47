// Stand-in for the Paper server's chunk-load event.
package org.bukkit.event.world

import org.bukkit.Chunk
import org.bukkit.event.Event

class ChunkLoadEvent(val chunk: Chunk, val isNewChunk: Boolean) : Event() {
    val world get() = chunk.world
}
