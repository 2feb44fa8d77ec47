/*
 * Turns item frames that hold an elytra, found in newly generated chunks of the configured worlds,
 * into tagged frames that give each player one elytra. A persistent byte marks a frame as tagged.
 * restoreTaggedFrame then records the frame's backing block and its own cell in two position-keyed
 * maps and makes sure a linked text display exists. The block, fluid, explosion and piston
 * handlers check those maps and cancel or trim any event that would disturb the frame, while
 * clicks and hits go to giveReward. Claims are kept in memory, loaded from claims.yml on enable,
 * and written back on a timer and on disable.
 */
package com.jaltevan.renewableelytra

import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.max
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Chunk
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Entity
import org.bukkit.entity.ItemFrame
import org.bukkit.entity.Player
import org.bukkit.entity.TextDisplay
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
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
import org.bukkit.event.world.ChunkLoadEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import org.bukkit.plugin.java.JavaPlugin

class RenewableElytraPlugin : JavaPlugin(), Listener {
    private val miniMessage = MiniMessage.miniMessage()
    /**
     * Maps a player's UUID to the UUIDs of the frames that player has already claimed from;
     * giveReward only adds to it after the elytra is actually in the inventory.
     */
    private val claims = mutableMapOf<UUID, MutableSet<UUID>>()
    /**
     * Maps the block a tagged frame hangs on to that frame's UUID; stale entries are only dropped
     * when isProtectedBacking checks them.
     */
    private val protectedBackings = mutableMapOf<BlockKey, UUID>()
    /**
     * Maps the block a tagged frame occupies to that frame's UUID, so nothing can be placed,
     * poured or pushed into it.
     */
    private val protectedFrameCells = mutableMapOf<BlockKey, UUID>()
    /**
     * Frame UUIDs an administrator is removing right now; onHangingBreak lets their breaks
     * through, and the entry is cleared one tick later.
     */
    private val administratorRemovals = mutableSetOf<UUID>()

    private lateinit var frameKey: NamespacedKey
    private lateinit var hologramForKey: NamespacedKey
    private lateinit var claimsFile: File
    /**
     * Holds entries from the worlds setting, each matched against either a world name or a
     * namespaced world key.
     */
    private var watchedWorlds: Set<String> = emptySet()

    override fun onEnable() {
        saveDefaultConfig()
        frameKey = NamespacedKey(this, "renewable_frame")
        hologramForKey = NamespacedKey(this, "hologram_for")

        // Runs after the keys are created and before claimsFile is set, so if the worlds list is
        // empty, require throws here and claimsFile stays uninitialised, which saveClaims checks
        // for.
        loadSettings()
        claimsFile = File(dataFolder, "claims.yml")
        loadClaims()
        server.pluginManager.registerEvents(this, this)

        // Only senders with the admin permission get past the first check, and only the single
        // argument reload, in any case, is accepted. A reload reruns loadSettings, which can throw
        // on an empty list, and then refreshes every loaded hologram's text.
        getCommand("renewableelytra")?.setExecutor { sender, _, _, args ->
            if (!sender.hasPermission(ADMIN_PERMISSION)) {
                sender.sendMessage("You do not have permission to do that.")
                return@setExecutor true
            }
            if (args.singleOrNull()?.lowercase() == "reload") {
                reloadConfig()
                loadSettings()
                refreshLoadedDisplays()
                sender.sendMessage("RenewableElytra configuration reloaded.")
            } else {
                sender.sendMessage("Usage: /renewableelytra reload")
            }
            true
        }

        // Deferred one tick so that chunks already loaded at startup get their tagged frames
        // registered and their holograms refreshed.
        server.scheduler.runTask(this, Runnable(::refreshLoadedDisplays))
        // For example, the default of 60 seconds gives 1200 ticks; zero or negative values clamp
        // to 1 second, which is 20 ticks.
        val ticks = max(1L, config.getLong("save-interval-seconds", 60L)) * 20L
        server.scheduler.runTaskTimer(this, Runnable(::saveClaims), ticks, ticks)
    }

    override fun onDisable() {
        saveClaims()
    }

    @EventHandler
    fun onChunkLoad(event: ChunkLoadEvent) {
        // Only newly generated chunks are scanned for elytra frames; frames already tagged in
        // older chunks are re-registered when those chunks load, and by refreshLoadedDisplays at
        // startup and reload.
        if (!isWatchedWorld(event.world)) return
        val chunk = event.chunk
        val isNewChunk = event.isNewChunk
        server.scheduler.runTask(this, Runnable {
            // The work runs a tick after the event, so the chunk may have unloaded by then.
            if (!chunk.isLoaded) return@Runnable
            if (isNewChunk) scanChunk(chunk) else chunk.entities.filterIsInstance<ItemFrame>().filter(::isTaggedFrame).forEach(::restoreTaggedFrame)
        })
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onFrameClick(event: PlayerInteractEntityEvent) {
        val frame = event.rightClicked as? ItemFrame ?: return
        if (!isTaggedFrame(frame)) return
        // Cancelling stops the held elytra from being rotated or taken; giveReward decides whether
        // anything is handed out.
        event.isCancelled = true
        giveReward(event.player, frame)
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onFrameAttack(event: EntityDamageByEntityEvent) {
        when (val entity = event.entity) {
            is ItemFrame if isTaggedFrame(entity) -> {
                val player = event.damager as? Player
                event.isCancelled = true
                if (player?.hasPermission(ADMIN_PERMISSION) == true && player.isSneaking) {
                    removeRenewableFrame(entity)
                } else if (player != null) {
                    giveReward(player, entity)
                }
            }
            else -> if (entity.isHologram()) event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onHangingBreak(event: HangingBreakEvent) {
        val frame = event.entity as? ItemFrame ?: return
        // Breaks of a tagged frame from any cause are cancelled, except during an administrator
        // removal.
        if (!isTaggedFrame(frame) || frame.uniqueId in administratorRemovals) return
        event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onBackingBlockBreak(event: BlockBreakEvent) {
        if (event.block.isProtectedBacking()) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onFrameCellPlace(event: BlockPlaceEvent) {
        if (event.blockPlaced.isProtectedFrameCell()) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onBucketEmpty(event: PlayerBucketEmptyEvent) {
        val target = event.blockClicked.getRelative(event.blockFace)
        // The target is the cell next to the clicked face, where the fluid would be placed.
        if (target.isProtectedFrameCell()) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onFluidFlow(event: BlockFromToEvent) {
        if (event.toBlock.isProtectedFrameCell()) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onFallingBlockLand(event: EntityChangeBlockEvent) {
        if (event.block.isProtectedFrameCell()) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onEntityExplode(event: EntityExplodeEvent) {
        // Only the protected backing blocks are taken out of the explosion's block list, so the
        // rest of the explosion still breaks blocks.
        event.blockList().removeIf { it.isProtectedBacking() }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onBlockExplode(event: BlockExplodeEvent) {
        event.blockList().removeIf { it.isProtectedBacking() }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onPistonExtend(event: BlockPistonExtendEvent) {
        // Cancels if any moved block is itself protected, or if any block would arrive in a frame
        // cell. For example, a block at x=5 pushed east lands at x=6, so a frame cell at x=6
        // blocks the push.
        if (event.blocks.any { it.isProtectedPosition() } || event.blocks.any { it.getRelative(event.direction).isProtectedFrameCell() }) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onPistonRetract(event: BlockPistonRetractEvent) {
        // On retract the event direction is already the way the blocks travel, toward the piston,
        // so the destination cell is one step along it.
        if (event.blocks.any { it.isProtectedPosition() } || event.blocks.any { it.getRelative(event.direction).isProtectedFrameCell() }) {
            event.isCancelled = true
        }
    }

    private fun tagFrame(frame: ItemFrame) {
        // A frame that is already tagged is only re-registered, so the log line fires once per
        // newly converted frame.
        if (isTaggedFrame(frame)) {
            restoreTaggedFrame(frame)
            return
        }
        frame.persistentDataContainer.set(frameKey, PersistentDataType.BYTE, 1)
        restoreTaggedFrame(frame)
        logger.info("Made End City Elytra frame renewable at ${frame.world.name} ${frame.location.blockX}, ${frame.location.blockY}, ${frame.location.blockZ}.")
    }

    /**
     * Returns how many frames were newly tagged in this chunk; frames that are already tagged are
     * only refreshed.
     */
    private fun scanChunk(chunk: Chunk): Int {
        var converted = 0
        chunk.entities.filterIsInstance<ItemFrame>().forEach { frame ->
            if (isTaggedFrame(frame)) {
                restoreTaggedFrame(frame)
            } else if (frame.item.type == Material.ELYTRA) {
                tagFrame(frame)
                converted++
            }
        }
        return converted
    }

    private fun refreshLoadedDisplays() {
        Bukkit.getWorlds().filter(::isWatchedWorld).forEach { world ->
            world.loadedChunks.forEach { chunk ->
                chunk.entities.filterIsInstance<ItemFrame>()
                    .filter(::isTaggedFrame)
                    .forEach(::restoreTaggedFrame)
            }
        }
    }

    private fun restoreTaggedFrame(frame: ItemFrame) {
        // A drop chance of zero means the elytra on display never drops. Protection comes from the
        // event handlers, not from invulnerability.
        frame.isInvulnerable = false
        frame.itemDropChance = 0.0f
        // The keys depend on position, so if a second frame is tagged at the same cell, it
        // replaces the first frame's entry.
        protectedBackings[frame.backingKey()] = frame.uniqueId
        protectedFrameCells[frame.frameCellKey()] = frame.uniqueId
        ensureHologram(frame)
    }

    private fun ensureHologram(frame: ItemFrame) {
        val owner = frame.uniqueId.toString()
        // Looks for a display in a 1.5 by 2.0 by 1.5 box around the frame that carries this
        // frame's UUID, so each frame gets at most one hologram from here and restores never
        // duplicate it.
        val existing = frame.world
            .getNearbyEntities(frame.location, 1.5, 2.0, 1.5)
            .filterIsInstance<TextDisplay>()
            .firstOrNull { it.persistentDataContainer.get(hologramForKey, PersistentDataType.STRING) == owner }

        if (existing != null) {
            // Rewriting the text of an existing display is how a reload picks up changed hologram
            // settings.
            existing.text = hologramText()
            existing.isInvulnerable = false
            existing.isPersistent = true
            return
        }

        // New holograms spawn 0.75 blocks above the frame and are tagged with the owning frame's
        // UUID.
        frame.world.spawn(frame.location.clone().add(0.0, 0.75, 0.0), TextDisplay::class.java) { display ->
            display.text = hologramText()
            display.isInvulnerable = false
            display.isPersistent = true
            display.persistentDataContainer.set(hologramForKey, PersistentDataType.STRING, owner)
        }
    }

    private fun giveReward(player: Player, frame: ItemFrame) {
        val frameId = frame.uniqueId
        if (claims[player.uniqueId]?.contains(frameId) == true) {
            player.sendMessage(message("messages.already-claimed"))
            return
        }
        // firstEmpty returns -1 when no slot is free; elytras do not stack, so a free slot is
        // needed.
        if (player.inventory.firstEmpty() == -1) {
            player.sendMessage(message("messages.inventory-full"))
            return
        }

        // Any leftover means the add did not fully succeed, so no claim is recorded and the player
        // can try again.
        val leftover = player.inventory.addItem(ItemStack(Material.ELYTRA))
        if (leftover.isNotEmpty()) {
            player.sendMessage(message("messages.inventory-full"))
            return
        }
        claims.getOrPut(player.uniqueId) { mutableSetOf() }.add(frameId)
        player.sendMessage(message("messages.received"))
    }

    private fun removeRenewableFrame(frame: ItemFrame) {
        val frameId = frame.uniqueId
        // Marked before the frame is removed so that the break is not cancelled by onHangingBreak.
        administratorRemovals += frameId
        // The two-argument remove only deletes the entry if it still points at this frame, which
        // leaves any other frame registered at the same position untouched.
        protectedBackings.remove(frame.backingKey(), frameId)
        protectedFrameCells.remove(frame.frameCellKey(), frameId)
        // Every player's claim on this frame is forgotten, so a frame re-tagged later under a new
        // UUID starts fresh anyway.
        claims.values.forEach { it.remove(frameId) }
        frame.world
            .getNearbyEntities(frame.location, 1.5, 2.0, 1.5)
            .filterIsInstance<TextDisplay>()
            .filter { it.persistentDataContainer.get(hologramForKey, PersistentDataType.STRING) == frameId.toString() }
            .forEach(Entity::remove)
        frame.remove()
        // The frame's hanging-break event is let through until the next tick.
        server.scheduler.runTask(this, Runnable { administratorRemovals -= frameId })
    }

    private fun Block.isProtectedBacking(): Boolean {
        val key = BlockKey(world.uid, x, y, z)
        // Validated when the map is read: the frame must still be found, valid, tagged and
        // attached at this same block. If not, the entry is discarded and the block is treated as
        // unprotected until the frame is restored again.
        val frameId = protectedBackings[key] ?: return false
        val frame = Bukkit.getEntity(frameId) as? ItemFrame
        if (frame?.isValid != true || !isTaggedFrame(frame) || frame.backingKey() != key) {
            protectedBackings.remove(key, frameId)
            return false
        }
        return true
    }

    private fun Block.isProtectedFrameCell(): Boolean {
        val key = BlockKey(world.uid, x, y, z)
        val frameId = protectedFrameCells[key] ?: return false
        val frame = Bukkit.getEntity(frameId) as? ItemFrame
        // Same check as isProtectedBacking, but against the cell the frame occupies.
        if (frame?.isValid != true || !isTaggedFrame(frame) || frame.frameCellKey() != key) {
            protectedFrameCells.remove(key, frameId)
            return false
        }
        return true
    }

    private fun Block.isProtectedPosition(): Boolean = isProtectedBacking() || isProtectedFrameCell()

    private fun ItemFrame.backingKey(): BlockKey {
        // attachedFace points from the frame toward the block it hangs on. For example, a frame at
        // 10, 64, 10 with attachedFace NORTH has its backing at 10, 64, 9.
        val backing = location.block.getRelative(attachedFace)
        return BlockKey(backing.world.uid, backing.x, backing.y, backing.z)
    }

    private fun ItemFrame.frameCellKey(): BlockKey {
        val block = location.block
        return BlockKey(block.world.uid, block.x, block.y, block.z)
    }

    private fun Entity.isHologram(): Boolean =
        this is TextDisplay && persistentDataContainer.has(hologramForKey, PersistentDataType.STRING)

    private fun isTaggedFrame(entity: Entity): Boolean =
        entity is ItemFrame && entity.persistentDataContainer.has(frameKey, PersistentDataType.BYTE)

    private fun isEligibleFrame(frame: ItemFrame): Boolean =
        isWatchedWorld(frame.world) && frame.item.type == Material.ELYTRA

    /**
     * An entry such as world_the_end matches by name, and minecraft:the_end matches by key.
     */
    private fun isWatchedWorld(world: World): Boolean = world.name in watchedWorlds || world.key.toString() in watchedWorlds

    private fun hologramText(): String =
        config.getStringList("hologram.lines")
            .ifEmpty {
                listOf(
                    config.getString("hologram.title", "<aqua>Renewable Elytra</aqua>") ?: "<aqua>Renewable Elytra</aqua>",
                    config.getString("hologram.subtitle", "<gray>Click for one per player</gray>") ?: "<gray>Click for one per player</gray>",
                )
            }
            .joinToString("\n") { line ->
                LegacyComponentSerializer.legacySection().serialize(miniMessage.deserialize(line))
            }

    /**
     * A missing path falls back to a red configuration error message instead of failing.
     */
    private fun message(path: String): String =
        LegacyComponentSerializer.legacySection().serialize(
            miniMessage.deserialize(config.getString(path, "<red>Configuration error.</red>") ?: "<red>Configuration error.</red>"),
        )

    private fun loadSettings() {
        // Entries are trimmed, blanks are dropped and duplicates collapse; if nothing is left, an
        // IllegalArgumentException is thrown.
        watchedWorlds = config.getStringList("worlds").map(String::trim).filter(String::isNotEmpty).toSet()
        require(watchedWorlds.isNotEmpty()) { "worlds must contain at least one world name" }
    }

    private fun loadClaims() {
        if (!claimsFile.exists()) return
        val yaml = YamlConfiguration.loadConfiguration(claimsFile)
        val section = yaml.getConfigurationSection("claims") ?: return
        // Player keys or frame entries that are not valid UUIDs are skipped silently. Players left
        // with no valid frames are not added, and a missing file or section leaves the claims
        // empty.
        for (playerText in section.getKeys(false)) {
            val playerId = runCatching { UUID.fromString(playerText) }.getOrNull() ?: continue
            val frameIds = section.getStringList(playerText)
                .mapNotNull { text -> runCatching { UUID.fromString(text) }.getOrNull() }
                .toMutableSet()
            if (frameIds.isNotEmpty()) claims[playerId] = frameIds
        }
    }

    private fun saveClaims() {
        if (!this::claimsFile.isInitialized) return
        // A fresh configuration rewrites the whole file from memory under claims.<player UUID>. If
        // the write fails, the error is logged and the in-memory claims are kept for the next
        // attempt.
        val yaml = YamlConfiguration()
        claims.forEach { (playerId, frameIds) ->
            yaml.set("claims.$playerId", frameIds.map(UUID::toString))
        }
        try {
            yaml.save(claimsFile)
        } catch (exception: IOException) {
            logger.severe("Could not save claims.yml: ${exception.message}")
        }
    }

    companion object {
        /**
         * Needed both for the reload command and for removing a frame by hitting it while
         * sneaking.
         */
        private const val ADMIN_PERMISSION = "renewableelytra.admin"
    }

    /**
     * The world UUID is part of the key, so the same coordinates in different worlds stay
     * distinct; data-class equality lets it serve as a map key.
     */
    private data class BlockKey(val worldId: UUID, val x: Int, val y: Int, val z: Int)
}
