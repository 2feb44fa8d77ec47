// Stand-in for the Paper server's items: one item per stack, 36 inventory slots.
package org.bukkit.inventory

import org.bukkit.Material

data class ItemStack(val type: Material)

class PlayerInventory {
    val contents = arrayOfNulls<ItemStack>(36)

    fun firstEmpty() = contents.indexOf(null)

    /** Puts each item into the first empty slot; the items that found none are handed back by index. */
    fun addItem(vararg items: ItemStack): HashMap<Int, ItemStack> {
        val leftover = HashMap<Int, ItemStack>()
        items.forEachIndexed { index, item ->
            val slot = firstEmpty()
            if (slot == -1) leftover[index] = item else contents[slot] = item
        }
        return leftover
    }
}
