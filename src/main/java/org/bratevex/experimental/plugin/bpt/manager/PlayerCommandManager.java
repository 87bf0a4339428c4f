/*
 * Handles the /player command: with no argument it shows the sender's own stats, with one argument
 * the named player's stats, and with more it shows help. Power and playtime come from
 * PlayerDataManager, town membership from the town manager, and the gain rate from the plugin
 * config keys under power.player, read with the same defaults PlayerDataManager uses when granting
 * power.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

public class PlayerCommandManager implements CommandExecutor {
    private final BurlanProTowny plugin;

    public PlayerCommandManager(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console gets an error, and returning true, here and below, keeps Bukkit from
        // printing the command's usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatUtils.error("This command can only be used by players!"));
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            // Show own player info
            showPlayerInfo(player, player.getName());
            return true;
        }

        if (args.length == 1) {
            // Show another player's info
            showPlayerInfo(player, args[0]);
            return true;
        }

        sendHelpMessage(player);
        return true;
    }

    /**
     * Builds the report in order: header, power, playtime, an optional town section, the gain rate
     * with a countdown, and footer.
     */
    private void showPlayerInfo(Player viewer, String targetName) {
        PlayerDataManager dataManager = plugin.getPlayerDataManager();
        long playtime = dataManager.getPlaytime(targetName);
        double power = dataManager.getPower(targetName);
        Town town = plugin.getTownManager().getPlayerTown(targetName);

        ChatUtils.startMessageBuffer();
        viewer.sendMessage(ChatUtils.headerSeparator());
        viewer.sendMessage(ChatUtils.arrow(ChatUtils.title("Player Information: ") + ChatUtils.highlight(targetName)));
        viewer.sendMessage(ChatUtils.separator());

        // Power information
        viewer.sendMessage(ChatUtils.highlight("Power"));
        viewer.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Power: " + ChatColor.WHITE + 
            String.format("%.1f", power)));
        
        // Playtime information
        viewer.sendMessage("");
        viewer.sendMessage(ChatUtils.highlight("Playtime"));
        // Playtime is stored in minutes, so 135 prints as "2 hours, 15 minutes".
        long hours = playtime / 60;
        long minutes = playtime % 60;
        viewer.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Total: " + ChatColor.WHITE + 
            String.format("%d hours, %d minutes", hours, minutes)));
        
        // Calculate time until next power gain
        long gainInterval = plugin.getConfig().getLong("power.player.gain_interval", 60);
        // Example: with an interval of 60 and a playtime of 135, 135 % 60 = 15 and the next gain
        // is in 45 minutes; at exactly 120 it shows 60, since the gain has just happened.
        long minutesUntilNext = gainInterval - (playtime % gainInterval);
        
        // Town information if applicable
        if (town != null) {
            viewer.sendMessage("");
            viewer.sendMessage(ChatUtils.highlight("Town"));
            viewer.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Member of: " + ChatColor.WHITE + town.getName()));
            // The leader test runs first, so a leader also listed among the officers is shown as
            // Leader; anyone else is an Officer or a Member.
            String role = town.getLeader().equals(targetName) ? "Leader" : 
                         town.getOfficers().contains(targetName) ? "Officer" : "Member";
            viewer.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Role: " + ChatColor.WHITE + role));
        }

        // Power gain information
        viewer.sendMessage("");
        viewer.sendMessage(ChatUtils.highlight("Power Gain"));
        // The key and the default of 1.0 match the amount added in
        // PlayerDataManager.updatePlaytime.
        double gainAmount = plugin.getConfig().getDouble("power.player.gain_amount", 1.0);
        viewer.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Rate: " + ChatColor.WHITE + 
            String.format("%.1f power every %d minutes", gainAmount, gainInterval)));
        viewer.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Next gain in: " + ChatColor.WHITE + 
            String.format("%d minutes", minutesUntilNext)));

        viewer.sendMessage(ChatUtils.footerSeparator());
    }

    private void sendHelpMessage(Player player) {
        ChatUtils.startMessageBuffer();
        player.sendMessage(ChatUtils.headerSeparator());
        player.sendMessage(ChatUtils.arrow(ChatUtils.title("Player Commands Help")));
        player.sendMessage(ChatUtils.separator());

        player.sendMessage(ChatUtils.formatCommand("/player", "View your player information"));
        player.sendMessage(ChatUtils.formatCommand("/player <name>", "View another player's information"));

        player.sendMessage(ChatUtils.footerSeparator());
    }
}
