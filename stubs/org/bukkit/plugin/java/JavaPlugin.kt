// Stand-in for the Paper server's plug-in base class; Server.loadPlugin fills in its fields.
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.YamlConfiguration

open class JavaPlugin {
    lateinit var name: String
    lateinit var server: Server
    lateinit var dataFolder: File
    var isEnabled = false
    val logger: Logger by lazy { Logger.getLogger(name) }
    val commands = mutableMapOf<String, PluginCommand>()
    private var loadedConfig: YamlConfiguration? = null
    val config: YamlConfiguration
        get() = loadedConfig ?: reloadConfig()

    open fun onEnable() {}

    open fun onDisable() {}

    fun getCommand(name: String) = commands[name]

    /** Copies config.yml out of the plug-in's resources into its data folder unless it is there. */
    fun saveDefaultConfig() {
        val file = File(dataFolder, "config.yml")
        if (file.exists()) return
        dataFolder.mkdirs()
        javaClass.getResourceAsStream("/config.yml")!!.use { file.outputStream().use(it::copyTo) }
    }

    /**
     * Unlike Bukkit, reloading sets no defaults from the bundled config.yml, so missing keys stay
     * absent.
     */
    fun reloadConfig() = YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml")).also { loadedConfig = it }
}
