/* Stand-in for a Minecraft server's console (no Bukkit server can be had here): it loads the plug-in named by
   plugin.yml, plays the server's part, and reads one action a line from standard input. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Powerable;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Objective;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public class ConsoleHost {
    private final List<String> output = new ArrayList<>();
    private final Server server;
    private final World world;
    private final JavaPlugin plugin;
    private boolean enabled;

    /** Makes the server under {@code folder}, registers a stand-in PlaceholderAPI and enables the plug-in. */
    public ConsoleHost(File folder) throws Exception {
        server = new Server(line -> {
            output.add(line);
            System.out.println(line);
        });
        world = server.getWorlds().get(0);
        // PlaceholderAPI is registered only as a plugin with a name; the placeholder action calls
        // PlaceholderExpansion.request directly.
        server.getPluginManager().addPlugin(() -> "PlaceholderAPI");
        PluginDescriptionFile description;
        try (InputStream in = ConsoleHost.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            server.registerCommand(new Command(entry.getKey(), (String) entry.getValue().get("usage")));
        }
        // A Bukkit server reads plugin.yml from each jar in its plugins folder; here the one on
        // the host's class path names the main class, which is built directly.
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(folder, "plugins/" + description.getName()));
        server.getPluginManager().addPlugin(plugin);
        plugin.onEnable();
        enabled = true;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public Server getServer() {
        return server;
    }

    /** Carries out one action, lets one tick pass, and gives back what was printed meanwhile. */
    public List<String> run(String line) {
        int start = output.size();
        act(line.stripLeading());
        // Time moves only with input: each action gets exactly one scheduler tick, where a server
        // ticks on its own about twenty times a second.
        server.getScheduler().tick();
        return new ArrayList<>(output.subList(start, output.size()));
    }

    public void stop() {
        if (enabled) {
            enabled = false;
            plugin.onDisable();
        }
    }

    private void act(String line) {
        String[] a = line.split(" +");
        switch (a[0]) {
            case "join" -> {
                Player player = (Player) server.getOfflinePlayer(a[1]);
                player.setOp(a.length > 2 && a[2].equals("op"));
                server.addPlayer(player);
                call(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                Player player = player(a[1]);
                call(new PlayerQuitEvent(player));
                server.removePlayer(player);
            }
            case "tab" -> {
                String[] parts = line.substring(line.indexOf('/') + 1).split(" ", -1);
                Command command = server.getCommand(parts[0]);
                List<String> options = command.tabComplete(sender(a[1]), parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                print("tab: " + String.join(", ", options));
            }
            case "chat" -> {
                // Fired on the host's own thread, not off the main thread as a server does for
                // player chat, and broadcast at once if not cancelled.
                AsyncPlayerChatEvent event = call(new AsyncPlayerChatEvent(player(a[1]), rest(line, 2)));
                if (!event.isCancelled()) {
                    server.broadcastMessage("<" + a[1] + "> " + event.getMessage());
                }
            }
            case "move" -> {
                Player player = player(a[1]);
                Location to = new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                // A cancelled move only leaves the player in place; a server also teleports them
                // back to the start.
                if (call(new PlayerMoveEvent(player, player.getLocation(), to)).isCancelled()) {
                    print("move cancelled");
                } else {
                    player.setLocation(to);
                }
            }
            case "give" -> player(a[1]).getInventory().addItem(new ItemStack(Material.valueOf(a[2]), Integer.parseInt(a[3])));
            case "hold" -> player(a[1]).setItemInHand(new ItemStack(Material.valueOf(a[2])));
            case "use" -> use(player(a[1]), block(a, 2));
            case "place" -> {
                Player player = player(a[1]);
                Block block = block(a, 3);
                player.setItemInHand(new ItemStack(Material.valueOf(a[2])));
                // Placing is played as a right-click on the top face of the block below; the new
                // type is set before BlockPlaceEvent and restored if it is cancelled.
                if (use(player, block.getRelative(BlockFace.DOWN))) {
                    Material before = block.getType();
                    block.setType(Material.valueOf(a[2]));
                    if (call(new BlockPlaceEvent(block, player)).isCancelled()) {
                        block.setType(before);
                        print("place cancelled");
                    }
                }
            }
            case "break" -> {
                Block block = block(a, 2);
                if (call(new BlockBreakEvent(block, player(a[1]))).isCancelled()) {
                    print("break cancelled");
                } else {
                    block.setType(Material.AIR);
                }
            }
            case "hit" -> print(call(new EntityDamageByEntityEvent(player(a[1]), player(a[2]))).isCancelled()
                    ? "damage cancelled" : "damage dealt");
            case "redstone" -> redstone(block(a, 1));
            case "click" -> {
                Player player = player(a[1]);
                call(new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(a[2]), ClickType.LEFT));
            }
            case "close" -> player(a[1]).closeInventory();
            case "show" -> show(player(a[1]));
            case "block" -> {
                Block block = block(a, 1);
                print(block.getType() + (((Powerable) block.getBlockData()).isPowered() ? " powered" : ""));
            }
            case "placeholder" -> print(a[2] + " = " + PlaceholderExpansion.request(player(a[1]), a[2]));
            case "tick" -> {
                // Counting from 1 makes "tick 5" run four ticks here plus the one run() adds, five
                // in all.
                for (int i = 1; i < Integer.parseInt(a[1]); i++) {
                    server.getScheduler().tick();
                }
            }
            case "stop" -> stop();
            default -> {
                if (!line.contains(" /")) {
                    throw new IllegalArgumentException("unknown action: " + line);
                }
                String command = line.substring(line.indexOf(" /") + 2);
                if (a[0].equals("console")) {
                    server.dispatchCommand(server.getConsoleSender(), command);
                } else {
                    player(a[0]).performCommand(command);
                }
            }
        }
    }

    /** Right-clicks the top face of a block with the held item; a button that is let be gets pressed. */
    private boolean use(Player player, Block block) {
        if (call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getItemInHand(), block, BlockFace.UP)).isCancelled()) {
            print("use cancelled");
            return false;
        }
        if (block.getType().name().contains("BUTTON")) {
            redstone(block);
        }
        return true;
    }

    private void redstone(Block block) {
        BlockRedstoneEvent event = call(new BlockRedstoneEvent(block, 15));
        block.setBlockData(new Powerable(event.getNewCurrent() > 0));
        print("current " + event.getNewCurrent());
    }

    private void show(Player player) {
        Location l = player.getLocation();
        print(player.getName() + " at " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ());
        print("inventory: " + items(player.getInventory()));
        InventoryView view = player.getOpenInventory();
        if (view.getTopInventory() != player.getInventory()) {
            print("window: " + view.getTitle());
            Inventory top = view.getTopInventory();
            for (int slot = 0; slot < top.getSize(); slot++) {
                ItemStack item = top.getItem(slot);
                if (item != null && item.getType() != Material.BLACK_STAINED_GLASS_PANE) {
                    print("  " + slot + ": " + item);
                }
            }
        }
        if (player.getScoreboard() != null && player.getScoreboard().getObjective() != null) {
            Objective objective = player.getScoreboard().getObjective();
            print("sidebar: " + objective.getDisplayName());
            objective.getScores().entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                    .forEach(e -> print("  " + e.getKey()));
        }
        for (BossBar bar : player.getBossBars()) {
            print("boss bar: " + bar.getTitle() + " (" + Math.round(bar.getProgress() * 100) + "%)");
        }
    }

    private static String items(Inventory inventory) {
        List<String> items = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                items.add(inventory.getItem(slot).toString());
            }
        }
        return String.join(", ", items);
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player online named " + name);
        }
        return player;
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? server.getConsoleSender() : player(name);
    }

    private Block block(String[] a, int from) {
        return world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static String rest(String line, int words) {
        return line.split(" +", words + 1)[words];
    }

    private void print(String message) {
        server.print("host", message);
    }

    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost(new File(args.length > 0 ? args[0] : "server"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (host.enabled && (line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            try {
                host.run(line);
            } catch (RuntimeException e) {
                host.print("error: " + e);
            }
        }
        host.stop();
    }
}
