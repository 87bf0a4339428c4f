/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.inventory;

import java.util.HashMap;

/** Slots holding item stacks of at most 64. */
public class Inventory {
    private final ItemStack[] slots;
    private final String title;

    public Inventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    /**
     * Stacks always stop at 64 here, whereas Bukkit uses each item's own maximum stack size and
     * fills partial stacks before empty slots; leftovers here also lose their item meta.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int s = 0; s < slots.length && left > 0; s++) {
                if (slots[s] == null) {
                    slots[s] = new ItemStack(items[i].getType(), 0);
                    slots[s].setItemMeta(items[i].getItemMeta());
                }
                if (slots[s].isSimilar(items[i])) {
                    int moved = Math.min(left, 64 - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + moved);
                    left -= moved;
                }
            }
            if (left > 0) {
                leftover.put(i, new ItemStack(items[i].getType(), left));
            }
        }
        return leftover;
    }

    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int s = 0; s < slots.length && left > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(items[i])) {
                    int taken = Math.min(left, slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() - taken);
                    left -= taken;
                    if (slots[s].getAmount() == 0) {
                        slots[s] = null;
                    }
                }
            }
            if (left > 0) {
                leftover.put(i, new ItemStack(items[i].getType(), left));
            }
        }
        return leftover;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        int count = 0;
        for (ItemStack slot : slots) {
            if (slot != null && slot.isSimilar(item)) {
                count += slot.getAmount();
            }
        }
        return count >= amount;
    }
}
