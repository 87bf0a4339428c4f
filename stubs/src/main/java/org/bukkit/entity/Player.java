/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;

/** A player: location, inventory, op status, open window, scoreboard and boss bars; what it receives is printed. */
public class Player implements Entity, CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private Location location;
    private boolean op;
    private final Inventory inventory = new Inventory(36, "Inventory");
    private ItemStack itemInHand;
    private InventoryView openView;
    private Scoreboard scoreboard;
    private final List<BossBar> bossBars = new ArrayList<>();

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isOnline() {
        return server.getPlayer(name) == this;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission follows op status here. Bukkit also grants permissions through
        // attachments and permission defaults, so a player who is not op can still hold one.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, message);
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        // The destination passed in is used even if a listener changed the event's target; Bukkit
        // teleports to the event's getTo().
        location = to.clone();
        return true;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public void setItemInHand(ItemStack item) {
        this.itemInHand = item;
    }

    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(this, inventory, inventory.getTitle());
        return openView;
    }

    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(this, inventory, "Crafting");
    }

    public void closeInventory() {
        if (openView != null) {
            InventoryView view = openView;
            openView = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        }
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public List<BossBar> getBossBars() {
        return bossBars;
    }
}
