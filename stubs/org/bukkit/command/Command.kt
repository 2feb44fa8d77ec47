// Stand-in for the Paper server's commands: a sender keeps its permissions and the messages it
// was sent; a plug-in command hands a dispatched line to its executor.
package org.bukkit.command

open class CommandSender {
    val permissions = mutableSetOf<String>()
    val messages = mutableListOf<String>()

    open fun hasPermission(name: String) = name in permissions

    open fun sendMessage(message: String) {
        messages += message
    }
}

fun interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: PluginCommand, label: String, args: Array<String>): Boolean
}

class PluginCommand {
    private var executor: CommandExecutor? = null

    fun setExecutor(executor: CommandExecutor) {
        this.executor = executor
    }

    fun execute(sender: CommandSender, label: String, args: Array<String>) = executor?.onCommand(sender, this, label, args) ?: false
}
