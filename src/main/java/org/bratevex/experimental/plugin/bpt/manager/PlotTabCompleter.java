/*
 * Tab completions for the plot command. The first argument completes to a subcommand name. The
 * second argument completes to plot names from the player's own town, or to online player names
 * for permission. The third argument of permission completes to allow or deny. Each match is a
 * case-insensitive prefix test against what has been typed, and a sender that is not a player
 * always gets an empty list.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Plot;
import org.bratevex.experimental.plugin.bpt.model.Town;

public class PlotTabCompleter implements TabCompleter {
    private final BurlanProTowny plugin;
    /**
     * The order here is the order offered to the player. Entries must be lowercase, because only
     * the typed text is lowercased before the prefix test.
     */
    private final List<String> commands = Arrays.asList(
        "create", "permission", "extend", "dextend", "delete", "visualize"
    );
    private final List<String> permissionOptions = Arrays.asList("allow", "deny");

    public PlotTabCompleter(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // An empty list rather than null, because Bukkit falls back to online player names when a
        // completer returns null.
        if (!(sender instanceof Player player)) {
            return completions;
        }

        if (args.length == 1) {
            // First argument - subcommands
            String input = args[0].toLowerCase();
            completions.addAll(commands.stream()
                .filter(cmd -> cmd.startsWith(input))
                .collect(Collectors.toList()));
        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            String input = args[1].toLowerCase();

            // An unknown subcommand matches no case, so the list stays empty.
            switch (subCommand) {
                case "extend", "dextend", "delete", "visualize" -> {
                    // Plots of the player's town
                    Town town = plugin.getTownManager().getPlayerTown(player.getName());
                    // A player with no town gets no suggestions. Plots are matched by town id, so
                    // for example typing "ma" after extend offers "Market" only when that plot
                    // belongs to the player's town.
                    if (town != null) {
                        completions.addAll(plugin.getPlotManager().getPlots().values().stream()
                            .filter(plot -> plot.getTownId() == town.getId())
                            .map(Plot::getName)
                            .filter(name -> name.toLowerCase().startsWith(input))
                            .collect(Collectors.toList()));
                    }
                }
                case "permission" -> {
                    // Online players
                    completions.addAll(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .collect(Collectors.toList()));
                }
            }
        } else if (args.length == 3) {
            String subCommand = args[0].toLowerCase();
            String input = args[2].toLowerCase();

            // Only permission takes a third argument; for example "permission <player> d" offers
            // "deny".
            if (subCommand.equals("permission")) {
                completions.addAll(permissionOptions.stream()
                    .filter(option -> option.startsWith(input))
                    .collect(Collectors.toList()));
            }
        }

        return completions;
    }
}
