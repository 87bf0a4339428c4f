/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** The server's part: worlds, online players, commands, events, ticks; every message goes to {@link #out}. */
public class Server {
    private final Consumer<String> out;
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, OfflinePlayer> known = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    public Server(Consumer<String> out) {
        this.out = out;
        worlds.add(new World("world"));
        Bukkit.setServer(this);
    }

    public void print(String receiver, String message) {
        out.accept("[" + receiver + "] " + ChatColor.stripColor(message));
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    /**
     * Only an exact, case-insensitive name matches here; Bukkit's getPlayer also falls back to the
     * closest online name that starts with the given text.
     */
    public Player getPlayer(String name) {
        return name == null ? null : online.get(name.toLowerCase());
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        return known.computeIfAbsent(name.toLowerCase(), k -> new Player(this, name, new Location(worlds.get(0), 0, 64, 0)));
    }

    public void addPlayer(Player player) {
        known.put(player.getName().toLowerCase(), player);
        online.put(player.getName().toLowerCase(), player);
    }

    public void removePlayer(Player player) {
        online.remove(player.getName().toLowerCase());
    }

    public int broadcastMessage(String message) {
        print("everyone", message);
        return online.size();
    }

    public void registerCommand(Command command) {
        commands.put(command.getName(), command);
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        Command command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
