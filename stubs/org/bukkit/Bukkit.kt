// Stand-in for the Paper server (no registry here serves it): the server, worlds, chunks and
// locations that RenewableElytra, its start and its tests call, doing their work in memory.
package org.bukkit

import java.io.File
import java.util.UUID
import java.util.logging.Level
import kotlin.math.abs
import kotlin.math.floor
import org.bukkit.block.Block
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Entity
import org.bukkit.event.world.ChunkLoadEvent
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml

object Bukkit {
    lateinit var server: Server

    fun getWorlds(): List<World> = server.worlds

    fun getEntity(id: UUID): Entity? = server.worlds.flatMap { it.entities }.firstOrNull { it.uniqueId == id }
}

class Server(private val pluginsFolder: File, val worlds: List<World>) {
    val pluginManager = PluginManager()
    val scheduler = BukkitScheduler()
    val consoleSender = object : CommandSender() {
        override fun hasPermission(name: String) = true

        override fun sendMessage(message: String) = println(message)
    }
    private val plugins = mutableListOf<JavaPlugin>()

    init {
        // Each new server replaces the previous one, unlike Bukkit.setServer, which throws once a
        // server is already set.
        Bukkit.server = this
    }

    /** Creates the main class that plugin.yml names, registers its commands and enables it. */
    fun loadPlugin(): JavaPlugin {
        val description = JavaPlugin::class.java.getResourceAsStream("/plugin.yml")!!.use { Yaml().load<Map<String, Any>>(it) }
        val plugin = Class.forName(description["main"].toString()).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.name = description["name"].toString()
        plugin.server = this
        plugin.dataFolder = File(pluginsFolder, plugin.name)
        (description["commands"] as Map<*, *>).keys.forEach { plugin.commands[it.toString()] = PluginCommand() }
        plugins += plugin
        try {
            plugin.isEnabled = true
            plugin.onEnable()
        } catch (exception: Exception) {
            plugin.logger.log(Level.SEVERE, "Error occurred while enabling ${plugin.name}", exception)
            disablePlugin(plugin)
        }
        return plugin
    }

    fun disablePlugin(plugin: JavaPlugin) {
        if (!plugin.isEnabled) return
        plugin.isEnabled = false
        plugin.onDisable()
    }

    fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean {
        val words = commandLine.split(" ")
        val command = plugins.firstNotNullOfOrNull { it.getCommand(words[0]) } ?: return false
        return command.execute(sender, words[0], words.drop(1).toTypedArray())
    }

    fun stop() = plugins.forEach(::disablePlugin)
}

class World(val name: String, val key: NamespacedKey) {
    val uid: UUID = UUID.randomUUID()
    val entities = mutableListOf<Entity>()
    private val chunks = mutableMapOf<Pair<Int, Int>, Chunk>()
    val loadedChunks get() = chunks.values.filter { it.isLoaded }

    fun loadChunk(x: Int, z: Int, isNewChunk: Boolean): Chunk {
        val chunk = chunks.getOrPut(x to z) { Chunk(this, x, z) }
        chunk.isLoaded = true
        // The load event fires on every call, even for a chunk that is already loaded, unlike
        // Paper, which fires it only when the chunk actually loads.
        Bukkit.server.pluginManager.callEvent(ChunkLoadEvent(chunk, isNewChunk))
        return chunk
    }

    fun getNearbyEntities(location: Location, x: Double, y: Double, z: Double) = entities.filter {
        abs(it.location.x - location.x) <= x && abs(it.location.y - location.y) <= y && abs(it.location.z - location.z) <= z
    }

    fun <T : Entity> spawn(location: Location, type: Class<T>, setup: (T) -> Unit): T =
        type.getConstructor(Location::class.java).newInstance(location).also { setup(it); entities += it }
}

class Chunk(val world: World, val x: Int, val z: Int) {
    var isLoaded = false
    val entities get() = world.entities.filter { it.location.blockX shr 4 == x && it.location.blockZ shr 4 == z }
}

class Location(val world: World, var x: Double, var y: Double, var z: Double) {
    val blockX get() = floor(x).toInt()
    val blockY get() = floor(y).toInt()
    val blockZ get() = floor(z).toInt()
    val block get() = Block(world, blockX, blockY, blockZ)

    fun clone() = Location(world, x, y, z)

    fun add(x: Double, y: Double, z: Double) = apply { this.x += x; this.y += y; this.z += z }
}

data class NamespacedKey(val namespace: String, val key: String) {
    constructor(plugin: JavaPlugin, key: String) : this(plugin.name.lowercase(), key)

    override fun toString() = "$namespace:$key"
}

enum class Material { AIR, ELYTRA }
