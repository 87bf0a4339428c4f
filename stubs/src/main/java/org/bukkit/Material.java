/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit;

/** The materials BurlanProTowny, its config.yml and the sample world name, and a few blocks to build with. */
public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, OAK_LOG, OAK_PLANKS, BEDROCK, BEACON, BARRIER, CHEST, OAK_DOOR, LEVER,
    STONE_BUTTON, OAK_BUTTON, STONE_PRESSURE_PLATE, OAK_PRESSURE_PLATE, ENCHANTING_TABLE, BREWING_STAND,
    OAK_FENCE, OAK_SIGN, TORCH, WHITE_WOOL, GREEN_WOOL, RED_WOOL, EMERALD_BLOCK, GOLD_BLOCK, REDSTONE_BLOCK,
    BLACK_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, LIGHT_BLUE_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    EMERALD, DIAMOND, GOLD_INGOT, IRON_INGOT, COAL, WHEAT, ARROW, BOW, SHIELD, DIAMOND_SWORD, IRON_PICKAXE, IRON_HOE,
    POTION, SPLASH_POTION, LINGERING_POTION, MILK_BUCKET, TOTEM_OF_UNDYING, CLOCK, COMPASS, PAPER, WRITABLE_BOOK,
    PLAYER_HEAD, DIAMOND_HELMET, GOLDEN_HELMET, IRON_HELMET, BREAD(true), APPLE(true);

    private final boolean edible;

    Material() {
        this(false);
    }

    Material(boolean edible) {
        this.edible = edible;
    }

    public boolean isEdible() {
        return edible;
    }
}
