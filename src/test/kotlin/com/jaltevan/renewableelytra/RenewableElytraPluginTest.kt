/*
 * Tests the RenewableElytra plug-in end to end on the in-memory server: each test builds a Server
 * over a temporary folder, loads the plug-in through plugin.yml, places frames and players, then
 * fires events, commands and scheduler ticks and checks cancellations, chat messages, holograms
 * and the YAML data files. The helpers share the lateinit server and plugin fields, so start must
 * run before anything that fires an event or loads a chunk. Calling server.stop and then start
 * again on the same folder acts as a restart that reads back the saved files.
 */
package com.jaltevan.renewableelytra

import java.io.File
import java.util.logging.Handler
import java.util.logging.LogRecord
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.block.BlockFace
import org.bukkit.command.CommandSender
import org.bukkit.entity.ItemFrame
import org.bukkit.entity.Player
import org.bukkit.entity.TextDisplay
import org.bukkit.event.Event
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockExplodeEvent
import org.bukkit.event.block.BlockFromToEvent
import org.bukkit.event.block.BlockPistonExtendEvent
import org.bukkit.event.block.BlockPistonRetractEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityChangeBlockEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityExplodeEvent
import org.bukkit.event.hanging.HangingBreakEvent
import org.bukkit.event.player.PlayerBucketEmptyEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The reload command and the sneaking-hit removal both need this permission; the chat texts keep
 * their § colour codes because sender.messages records what was sent verbatim.
 */
private const val ADMIN = "renewableelytra.admin"
private const val RECEIVED = "§aYou received an elytra."
private const val ALREADY_CLAIMED = "§cYou have already claimed the elytra from this frame."

class RenewableElytraPluginTest {
    /**
     * JUnit injects a fresh directory for each test, so no config.yml or claims.yml leaks between
     * tests, while a stop and second start within one test see the same files.
     */
    @TempDir
    lateinit var folder: File
    private val end = World("world_the_end", NamespacedKey("minecraft", "the_end"))
    /**
     * The default config does not watch this world; the reload test adds it by its key
     * minecraft:overworld rather than its name.
     */
    private val overworld = World("world", NamespacedKey("minecraft", "overworld"))
    private lateinit var server: Server
    private lateinit var plugin: JavaPlugin

    /**
     * The tick is needed because the stub scheduler runs queued tasks only when tick is called, so
     * anything the plug-in scheduled while enabling has run before the test goes on.
     */
    private fun start() {
        server = Server(File(folder, "plugins"), listOf(end, overworld))
        plugin = server.loadPlugin()
        server.scheduler.tick()
    }

    /**
     * Creates the parent folders so a test can write config.yml or claims.yml before the plug-in
     * has ever started.
     */
    private fun dataFile(name: String) = File(folder, "plugins/RenewableElytra/$name").apply { parentFile.mkdirs() }

    /**
     * Frames sit at block y 70, z 8, and x picks the chunk by blockX shr 4: 8.5 falls in chunk 0,
     * 24.5 in chunk 1 and 40.5 in chunk 2.
     */
    private fun frame(world: World = end, x: Double = 8.5, item: Material = Material.ELYTRA) =
        world.spawn(Location(world, x, 70.5, 8.5), ItemFrame::class.java) { it.item = ItemStack(item) }

    /**
     * Spawning alone converts nothing; the frame's chunk must load as new and a tick must follow.
     */
    private fun convertedFrame() = frame().also {
        end.loadChunk(0, 0, isNewChunk = true)
        server.scheduler.tick()
    }

    private fun player(vararg permissions: String) = Player(Location(end, 8.5, 70.0, 10.5)).apply { this.permissions += permissions }

    private fun <T : Event> call(event: T) = server.pluginManager.callEvent(event)

    private fun holograms() = end.entities.filterIsInstance<TextDisplay>()

    @Test
    fun `loads through plugin yml, writes config yml and answers its command`() {
        start()
        assertTrue(plugin.isEnabled)
        assertTrue(dataFile("config.yml").readText().contains("world_the_end"))
        val sender = CommandSender().apply { permissions += ADMIN }
        assertTrue(server.dispatchCommand(sender, "renewableelytra"))
        assertEquals(listOf("Usage: /renewableelytra reload"), sender.messages)
    }

    @Test
    fun `an elytra frame in a new chunk of a watched world is converted on the next tick`() {
        start()
        val logged = mutableListOf<String>()
        plugin.logger.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })
        val frame = frame()
        end.loadChunk(0, 0, isNewChunk = true)
        // Still 1.0 right after the load event, because conversion waits for the next tick.
        assertEquals(1.0f, frame.itemDropChance)
        server.scheduler.tick()
        assertEquals(0.0f, frame.itemDropChance)
        assertEquals(listOf("§bRenewable Elytra\n§7Click for one per player"), holograms().map { it.text })
        // The log gives block coordinates, so 8.5, 70.5, 8.5 floors to 8, 70, 8.
        assertEquals(listOf("Made End City Elytra frame renewable at world_the_end 8, 70, 8."), logged)
    }

    @Test
    fun `old chunks, unwatched worlds, other items and chunks unloaded before the tick are not converted`() {
        start()
        // In order: a frame in an old chunk, one in an unwatched world, one holding AIR in new
        // chunk 1, and one in new chunk 2.
        val frames = listOf(frame(), frame(overworld), frame(x = 24.5, item = Material.AIR), frame(x = 40.5))
        end.loadChunk(0, 0, isNewChunk = false)
        overworld.loadChunk(0, 0, isNewChunk = true)
        end.loadChunk(1, 0, isNewChunk = true)
        // The load event has already fired, so whatever conversion was queued for chunk 2 must
        // find the chunk unloaded when the tick comes.
        end.loadChunk(2, 0, isNewChunk = true).isLoaded = false
        server.scheduler.tick()
        assertTrue(frames.all { it.itemDropChance == 1.0f })
        assertTrue(holograms().isEmpty())
    }

    @Test
    fun `each player takes one elytra per frame by right-click or hit, as do admins who do not sneak`() {
        start()
        val frame = convertedFrame()
        val alice = player()
        assertTrue(call(PlayerInteractEntityEvent(alice, frame)).isCancelled)
        // A hit is a second way to claim the same frame, so it is refused and gives no second
        // elytra.
        assertTrue(call(EntityDamageByEntityEvent(alice, frame)).isCancelled)
        assertEquals(listOf(RECEIVED, ALREADY_CLAIMED), alice.messages)
        assertEquals(1, alice.inventory.contents.count { it != null })
        // A non-sneaking admin and a sneaking non-admin both claim like ordinary players; only
        // both together remove the frame.
        val others = listOf(player(ADMIN), player().apply { isSneaking = true })
        others.forEach { assertTrue(call(EntityDamageByEntityEvent(it, frame)).isCancelled) }
        others.forEach { assertEquals(listOf(RECEIVED), it.messages) }
        assertTrue(frame.isValid)
    }

    @Test
    fun `a full inventory gets nothing and no claim, so the player can try again`() {
        start()
        val frame = convertedFrame()
        val alice = player()
        // AIR stacks are not null, so the stub inventory has no empty slot and counts as full.
        alice.inventory.contents.fill(ItemStack(Material.AIR))
        call(PlayerInteractEntityEvent(alice, frame))
        // Freeing one slot shows that the refused attempt recorded no claim.
        alice.inventory.contents[0] = null
        call(PlayerInteractEntityEvent(alice, frame))
        assertEquals(listOf("§cYour inventory is full.", RECEIVED), alice.messages)
        assertEquals(ItemStack(Material.ELYTRA), alice.inventory.contents[0])
    }

    @Test
    fun `a sneaking admin's hit removes the frame, its hologram, its protection and its claims`() {
        start()
        val frame = convertedFrame()
        // A claim made before removal, so the saved claims.yml can show that the frame's claims
        // were dropped.
        call(PlayerInteractEntityEvent(player(), frame))
        val admin = player(ADMIN).apply { isSneaking = true }
        assertTrue(call(EntityDamageByEntityEvent(admin, frame)).isCancelled)
        assertFalse(frame.isValid)
        assertTrue(holograms().isEmpty())
        assertTrue(admin.messages.isEmpty())
        val cell = frame.location.block
        assertFalse(call(BlockBreakEvent(cell.getRelative(BlockFace.NORTH))).isCancelled)
        assertFalse(call(BlockPlaceEvent(cell)).isCancelled)
        // Stopping disables the plug-in, which is when claims.yml is written here.
        server.stop()
        assertFalse(dataFile("claims.yml").readText().contains(frame.uniqueId.toString()))
    }

    @Test
    fun `the frame, its hologram, its backing block and its cell are protected`() {
        start()
        val frame = convertedFrame()
        val cell = frame.location.block
        // Stub frames always report attachedFace NORTH, so the backing block is the one north of
        // the cell.
        val backing = cell.getRelative(BlockFace.NORTH)
        val above = cell.getRelative(BlockFace.UP)
        // Each event either breaks the backing block, puts something into the cell (a bucket
        // emptied on the block above through its DOWN face, a liquid flow, an entity), or moves
        // the backing block or drives the block above down into the cell.
        listOf(
            HangingBreakEvent(frame),
            EntityDamageByEntityEvent(player(), holograms().single()),
            BlockBreakEvent(backing),
            BlockPlaceEvent(cell),
            PlayerBucketEmptyEvent(above, BlockFace.DOWN),
            BlockFromToEvent(cell),
            EntityChangeBlockEvent(cell),
            BlockPistonExtendEvent(listOf(backing), BlockFace.UP),
            BlockPistonExtendEvent(listOf(above), BlockFace.DOWN),
            BlockPistonRetractEvent(listOf(backing), BlockFace.UP),
            BlockPistonRetractEvent(listOf(above), BlockFace.DOWN),
        ).forEach { assertTrue(call(it).isCancelled, it.javaClass.simpleName) }
        // The block above can still be broken, or moved upward away from the cell.
        listOf(BlockBreakEvent(above), BlockPistonExtendEvent(listOf(above), BlockFace.UP), BlockPistonRetractEvent(listOf(above), BlockFace.UP))
            .forEach { assertFalse(call(it).isCancelled, it.javaClass.simpleName) }
        // A blast is not cancelled; only the backing block is taken out of its list, so the block
        // above still breaks.
        val entityBlast = call(EntityExplodeEvent(mutableListOf(backing, above)))
        val blockBlast = call(BlockExplodeEvent(mutableListOf(backing, above)))
        assertEquals(listOf(above), entityBlast.blockList())
        assertEquals(listOf(above), blockBlast.blockList())
        assertFalse(entityBlast.isCancelled || blockBlast.isCancelled)
    }

    @Test
    fun `reload needs the permission and the one argument, then applies worlds and hologram text`() {
        start()
        convertedFrame()
        // The worlds list mixes a world name and a namespaced key, the <red> tag should come out
        // as §c, and the title key does not appear on the hologram.
        dataFile("config.yml").writeText(
            "worlds: [world_the_end, 'minecraft:overworld']\nhologram:\n  lines: ['<red>Take one</red>']\n  title: Unused\n",
        )
        val refused = player()
        server.dispatchCommand(refused, "renewableelytra reload")
        assertEquals(listOf("You do not have permission to do that."), refused.messages)
        assertEquals("§bRenewable Elytra\n§7Click for one per player", holograms().single().text)
        val admin = player(ADMIN)
        // An extra argument gets only the usage line; the plain reload after it applies the file.
        server.dispatchCommand(admin, "renewableelytra reload now")
        server.dispatchCommand(admin, "renewableelytra reload")
        assertEquals(listOf("Usage: /renewableelytra reload", "RenewableElytra configuration reloaded."), admin.messages)
        assertEquals("§cTake one", holograms().single().text)
        val frame = frame(overworld)
        overworld.loadChunk(0, 0, isNewChunk = true)
        server.scheduler.tick()
        assertEquals(0.0f, frame.itemDropChance)
    }

    @Test
    fun `claims are saved every interval and on stop, and a restart keeps claims, protection and one hologram per frame, also in chunks loaded later`() {
        start()
        val far = frame(x = 24.5)
        val farChunk = end.loadChunk(1, 0, isNewChunk = true)
        val frame = convertedFrame()
        val alice = player()
        call(PlayerInteractEntityEvent(alice, frame))
        // start and convertedFrame each ticked once, so after tick(1197) the clock reads 1199; the
        // file must not exist yet, and the next tick, number 1200, writes it.
        server.scheduler.tick(1197)
        assertFalse(dataFile("claims.yml").exists())
        server.scheduler.tick()
        assertTrue(dataFile("claims.yml").readText().contains("${alice.uniqueId}:\n  - ${frame.uniqueId}"))
        server.stop()
        // A player key that is not a UUID and a list entry that is not one must be skipped on
        // load, while alice's valid claim survives.
        dataFile("claims.yml").writeText("claims:\n  not-a-uuid: [${frame.uniqueId}]\n  ${alice.uniqueId}: [bad, ${frame.uniqueId}]\n")
        // Frames and holograms stay in the shared World objects across the restart; only the far
        // chunk is marked unloaded.
        farChunk.isLoaded = false
        start()
        // Loaded as an old chunk, so the far frame's protection must come from its earlier
        // conversion, not a new one.
        end.loadChunk(1, 0, isNewChunk = false)
        server.scheduler.tick()
        call(PlayerInteractEntityEvent(alice, frame))
        assertEquals(listOf(RECEIVED, ALREADY_CLAIMED), alice.messages)
        listOf(frame, far).forEach { assertTrue(call(BlockBreakEvent(it.location.block.getRelative(BlockFace.NORTH))).isCancelled) }
        // Two holograms for two frames means the restart spawned no duplicates.
        assertEquals(2, holograms().size)
    }

    @Test
    fun `a start with empty worlds fails and leaves claims yml as it was`() {
        // Frames and players can be made before start, since neither touches the server.
        val claims = "claims:\n  ${player().uniqueId}: [${frame().uniqueId}]\n"
        dataFile("config.yml").writeText("worlds: []\n")
        dataFile("claims.yml").writeText(claims)
        start()
        assertFalse(plugin.isEnabled)
        // The file must still match what was written, so the failed start saved nothing over it.
        assertEquals(claims, dataFile("claims.yml").readText())
    }
}
