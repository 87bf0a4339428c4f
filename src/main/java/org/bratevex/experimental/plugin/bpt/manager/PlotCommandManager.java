/*
 * Runs the /plot subcommands, choosing the handler from the first argument without regard to case.
 * Each handler checks its argument count, the sender's town and the sender's role, then calls
 * PlotManager. A plot is found either by the chunk the player stands in or by its name within the
 * player's town id. Since PlotManager reports failure only as null or false, several handlers
 * check the plot state again to choose an error message. Every path returns true, so Bukkit never
 * prints the command's usage text.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bratevex.experimental.plugin.bpt.model.Plot;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

public class PlotCommandManager implements CommandExecutor {
    private final BurlanProTowny plugin;

    public PlotCommandManager(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Plots are located from the sender's position, so the console is turned away.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatUtils.error("Only players can use plot commands!"));
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            sendHelpMessage(player);
            return true;
        }

        // An unknown subcommand shows the help text instead of an error.
        switch (args[0].toLowerCase()) {
            case "create":
                handleCreate(player, args);
                break;
            case "permission":
                handlePermission(player, args);
                break;
            case "extend":
                handleExtend(player, args);
                break;
            case "dextend":
                handleDextend(player, args);
                break;
            case "delete":
                handleDelete(player, args);
                break;
            case "visualize":
                handleVisualize(player, args);
                break;
            default:
                sendHelpMessage(player);
                break;
        }

        return true;
    }

    /**
     * Creating a plot needs a name, town membership, town leadership and a position inside one of
     * the town's territories; the new plot starts as the single chunk the player stands in.
     */
    private void handleCreate(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatUtils.error("Usage: /plot create <name>"));
            return;
        }

        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(ChatUtils.error("You must be in a town to create plots!"));
            return;
        }

        if (!town.getLeader().equals(player.getName())) {
            player.sendMessage(ChatUtils.error("Only the town leader can create plots!"));
            return;
        }

        // Check if player is in a territory owned by their town
        ChunkLocation chunk = new ChunkLocation(player.getLocation().getChunk().getX(), 
                                              player.getLocation().getChunk().getZ());
        boolean isInTown = false;
        // The town's territories are scanned until one contains the chunk; a town with no
        // territories never passes this check.
        for (Integer territoryId : town.getTerritories()) {
            if (plugin.getTerritoryManager().getTerritoryById(territoryId).get().containsChunk(chunk)) {
                isInTown = true;
                break;
            }
        }

        if (!isInTown) {
            player.sendMessage(ChatUtils.error("You can only create plots in your town's territory!"));
            return;
        }

        String plotName = args[1];
        Plot plot = plugin.getPlotManager().createPlot(plotName, player.getName(), town, chunk);
        
        // A null result is explained after the fact: if the chunk already belongs to some plot,
        // that is reported, and any other null is reported as a name clash within the town.
        if (plot == null) {
            // Check if the chunk is already part of another plot
            if (plugin.getPlotManager().getPlotByChunk(chunk).isPresent()) {
                player.sendMessage(ChatUtils.error("This chunk is already part of a plot!"));
            } else {
                player.sendMessage(ChatUtils.error("A plot with that name already exists in your town!"));
            }
            return;
        }

        player.sendMessage(ChatUtils.success("Plot '" + plotName + "' created successfully!"));
    }

    /**
     * Acts on the plot under the player's feet rather than on a named plot, and only the plot's
     * creator may change it.
     */
    private void handlePermission(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatUtils.error("Usage: /plot permission <player> <allow|deny>"));
            return;
        }

        ChunkLocation chunk = new ChunkLocation(player.getLocation().getChunk().getX(), 
                                              player.getLocation().getChunk().getZ());
        Optional<Plot> optPlot = plugin.getPlotManager().getPlotByChunk(chunk);

        if (!optPlot.isPresent()) {
            player.sendMessage(ChatUtils.error("You must be standing in a plot to modify permissions!"));
            return;
        }

        Plot plot = optPlot.get();
        if (!plot.getCreator().equals(player.getName())) {
            player.sendMessage(ChatUtils.error("Only the plot creator can modify permissions!"));
            return;
        }

        // The target name is passed on as typed, with no check that such a player exists.
        String targetPlayer = args[1];
        // Only "allow", in any case, grants access; any other word denies it, so "ALLOW" grants
        // while "yes" denies.
        boolean allow = args[2].equalsIgnoreCase("allow");

        plugin.getPlotManager().setPermission(plot, targetPlayer, allow);
        player.sendMessage(ChatUtils.success(String.format("Player %s has been %s access to this plot!", 
            targetPlayer, allow ? "granted" : "denied")));
    }

    /**
     * The plot is looked up by name within the sender's town. Only its creator may extend it, not
     * the town leader, and the new chunk must lie in one of the town's territories.
     */
    private void handleExtend(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatUtils.error("Usage: /plot extend <plotName>"));
            return;
        }

        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(ChatUtils.error("You must be in a town to extend plots!"));
            return;
        }

        String plotName = args[1];
        Optional<Plot> optPlot = plugin.getPlotManager().getPlotByName(plotName, town.getId());
        if (!optPlot.isPresent()) {
            player.sendMessage(ChatUtils.error("Plot '" + plotName + "' not found in your town!"));
            return;
        }

        Plot plot = optPlot.get();
        if (!plot.getCreator().equals(player.getName())) {
            player.sendMessage(ChatUtils.error("Only the plot creator can extend the plot!"));
            return;
        }

        ChunkLocation chunk = new ChunkLocation(player.getLocation().getChunk().getX(), 
                                              player.getLocation().getChunk().getZ());

        // Check if player is in a territory owned by their town
        boolean isInTown = false;
        for (Integer territoryId : town.getTerritories()) {
            if (plugin.getTerritoryManager().getTerritoryById(territoryId).get().containsChunk(chunk)) {
                isInTown = true;
                break;
            }
        }

        if (!isInTown) {
            player.sendMessage(ChatUtils.error("You can only extend plots in your town's territory!"));
            return;
        }

        // On failure the chunk is tested against all plots, this one included; if it is in none,
        // the refusal is put down to the chunk not being adjacent.
        if (plugin.getPlotManager().extendPlot(plot, chunk)) {
            player.sendMessage(ChatUtils.success("Successfully extended plot '" + plotName + "'!"));
        } else {
            // Check if the chunk is already part of a plot
            if (plugin.getPlotManager().getPlotByChunk(chunk).isPresent()) {
                player.sendMessage(ChatUtils.error("This chunk is already part of a plot!"));
            } else {
                player.sendMessage(ChatUtils.error("The new chunk must be adjacent to the existing plot!"));
            }
        }
    }

    /**
     * Removes the chunk the player stands in from a named plot; unlike extend, there is no
     * territory check.
     */
    private void handleDextend(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatUtils.error("Usage: /plot dextend <plotName>"));
            return;
        }

        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(ChatUtils.error("You must be in a town to modify plots!"));
            return;
        }

        String plotName = args[1];
        Optional<Plot> optPlot = plugin.getPlotManager().getPlotByName(plotName, town.getId());
        if (!optPlot.isPresent()) {
            player.sendMessage(ChatUtils.error("Plot '" + plotName + "' not found in your town!"));
            return;
        }

        Plot plot = optPlot.get();
        if (!plot.getCreator().equals(player.getName())) {
            player.sendMessage(ChatUtils.error("Only the plot creator can modify the plot!"));
            return;
        }

        ChunkLocation chunk = new ChunkLocation(player.getLocation().getChunk().getX(), 
                                              player.getLocation().getChunk().getZ());
        
        // On failure the reason is rebuilt in order: the chunk is not in this plot, or it is the
        // plot's only chunk; any other refusal is reported as one that would split the plot.
        if (plugin.getPlotManager().dextendPlot(plot, chunk)) {
            player.sendMessage(ChatUtils.success("Successfully removed chunk from plot '" + plotName + "'!"));
        } else {
            // Check the specific reason for failure
            if (!plot.containsChunk(chunk)) {
                player.sendMessage(ChatUtils.error("This chunk is not part of plot '" + plotName + "'!"));
            } else if (plot.getChunks().size() <= 1) {
                player.sendMessage(ChatUtils.error("Cannot remove the last chunk! Use /plot delete to remove the entire plot."));
            } else {
                player.sendMessage(ChatUtils.error("Cannot remove this chunk as it would split the plot into disconnected pieces!"));
            }
        }
    }

    /**
     * Only the plot's creator may delete it; the deletePlot result is not read, so success is
     * always reported.
     */
    private void handleDelete(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatUtils.error("Usage: /plot delete <plotName>"));
            return;
        }

        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(ChatUtils.error("You must be in a town to delete plots!"));
            return;
        }

        String plotName = args[1];
        Optional<Plot> optPlot = plugin.getPlotManager().getPlotByName(plotName, town.getId());
        if (!optPlot.isPresent()) {
            player.sendMessage(ChatUtils.error("Plot '" + plotName + "' not found in your town!"));
            return;
        }

        Plot plot = optPlot.get();
        if (!plot.getCreator().equals(player.getName())) {
            player.sendMessage(ChatUtils.error("Only the plot creator can delete the plot!"));
            return;
        }

        plugin.getPlotManager().deletePlot(plot);
        player.sendMessage(ChatUtils.success("Successfully deleted plot '" + plotName + "'!"));
    }

    /**
     * Any member of the town may view any of its plots by name, with no creator check; plots of
     * other towns cannot be found this way.
     */
    private void handleVisualize(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatUtils.error("Usage: /plot visualize <plotName>"));
            return;
        }

        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(ChatUtils.error("You must be in a town to visualize plots!"));
            return;
        }

        String plotName = args[1];
        Optional<Plot> optPlot = plugin.getPlotManager().getPlotByName(plotName, town.getId());
        if (!optPlot.isPresent()) {
            player.sendMessage(ChatUtils.error("Plot '" + plotName + "' not found in your town!"));
            return;
        }

        Plot plot = optPlot.get();
        plugin.getPlotManager().visualizePlot(plot, player);
        player.sendMessage(ChatUtils.success("Visualizing plot '" + plotName + "'!"));
    }

    /**
     * Lists all six subcommands; permission is the only one that takes a player name instead of a
     * plot name.
     */
    private void sendHelpMessage(Player player) {
        player.sendMessage(ChatUtils.info("Plot Commands:"));
        player.sendMessage(ChatUtils.info("/plot create <name> - Create a new plot"));
        player.sendMessage(ChatUtils.info("/plot extend <name> - Extend an existing plot"));
        player.sendMessage(ChatUtils.info("/plot dextend <name> - Remove a chunk from a plot"));
        player.sendMessage(ChatUtils.info("/plot delete <name> - Delete an entire plot"));
        player.sendMessage(ChatUtils.info("/plot visualize <name> - Show plot borders with particles"));
        player.sendMessage(ChatUtils.info("/plot permission <player> <allow|deny> - Modify plot permissions"));
    }
}
