package com.jaltevan.renewableelytra

import java.io.File
import org.bukkit.NamespacedKey
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RenewableElytraPluginTest {
    @TempDir
    lateinit var folder: File
    private val end = World("world_the_end", NamespacedKey("minecraft", "the_end"))
    private lateinit var server: Server
    private lateinit var plugin: JavaPlugin

    private fun start() {
        server = Server(File(folder, "plugins"), listOf(end))
        plugin = server.loadPlugin()
        server.scheduler.tick()
    }

    private fun dataFile(name: String) = File(folder, "plugins/RenewableElytra/$name")

    private fun admin() = CommandSender().apply { permissions += "renewableelytra.admin" }

    @Test
    fun `loads through plugin yml, writes config yml and answers its command`() {
        start()
        assertTrue(plugin.isEnabled)
        assertTrue(dataFile("config.yml").readText().contains("world_the_end"))
        val sender = admin()
        assertTrue(server.dispatchCommand(sender, "renewableelytra"))
        assertEquals(listOf("Usage: /renewableelytra reload"), sender.messages)
    }
}
