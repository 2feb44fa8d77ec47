// The stand-in host's start: one scene of RenewableElytra in the stand-in Paper server, run in ./run.
package org.bukkit

import java.io.File
import org.bukkit.entity.ItemFrame
import org.bukkit.entity.Player
import org.bukkit.entity.TextDisplay
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.inventory.ItemStack

fun main() {
    val end = World("world_the_end", NamespacedKey("minecraft", "the_end"))
    val server = Server(File("run/plugins"), listOf(end))
    server.loadPlugin()
    server.scheduler.tick()
    val frame = end.spawn(Location(end, 8.5, 70.5, 8.5), ItemFrame::class.java) { it.item = ItemStack(Material.ELYTRA) }
    end.loadChunk(0, 0, isNewChunk = true)
    server.scheduler.tick()
    val player = Player(Location(end, 8.5, 70.0, 10.5))
    repeat(2) { server.pluginManager.callEvent(PlayerInteractEntityEvent(player, frame)) }
    end.entities.filterIsInstance<TextDisplay>().forEach { println("Hologram:\n${it.text}") }
    player.messages.forEach { println("Player was told: $it") }
    server.dispatchCommand(server.consoleSender, "renewableelytra reload")
    server.stop()
    println("claims.yml:\n" + File("run/plugins/RenewableElytra/claims.yml").readText())
}
