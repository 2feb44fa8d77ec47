// Stand-in for the Paper server's YAML configuration: dotted paths over SnakeYAML's maps.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

@Suppress("UNCHECKED_CAST")
class YamlConfiguration(private val root: MutableMap<String, Any?> = linkedMapOf()) {
    fun get(path: String): Any? = path.split('.').fold<String, Any?>(root) { node, part -> (node as? Map<*, *>)?.get(part) }

    fun getString(path: String, default: String?): String? = get(path)?.toString() ?: default

    fun getLong(path: String, default: Long) = (get(path) as? Number)?.toLong() ?: default

    fun getStringList(path: String) = (get(path) as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

    /**
     * The deep flag is ignored and only top-level keys come back, unlike Bukkit, where true also
     * lists nested keys as dotted paths.
     */
    fun getKeys(deep: Boolean): Set<String> = root.keys

    fun getConfigurationSection(path: String) = (get(path) as? MutableMap<String, Any?>)?.let(::YamlConfiguration)

    fun set(path: String, value: Any?) {
        val parts = path.split('.')
        val parent = parts.dropLast(1).fold(root) { node, part -> node.getOrPut(part) { linkedMapOf<String, Any?>() } as MutableMap<String, Any?> }
        parent[parts.last()] = value
    }

    fun save(file: File) {
        file.parentFile.mkdirs()
        file.writeText(Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(root))
    }

    companion object {
        fun loadConfiguration(file: File) =
            YamlConfiguration(if (file.exists()) file.reader().use { Yaml().load(it) } ?: linkedMapOf() else linkedMapOf())
    }
}
