/*
 * Command executor that lets only players open the Town Management menu, handing the work to the
 * plugin's town GUI manager; any other sender, such as the console, gets an error message instead.
 */
package org.bratevex.experimental.plugin.bpt.command;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

public class TownGUICommand implements CommandExecutor {
    private final BurlanProTowny plugin;

    public TownGUICommand(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatUtils.error("This command can only be used by players!"));
            // Returning true keeps the command's usage text from being sent as well.
            return true;
        }

        Player player = (Player) sender;
        plugin.getTownGUIManager().openTownGUI(player);
        return true;
    }
}
