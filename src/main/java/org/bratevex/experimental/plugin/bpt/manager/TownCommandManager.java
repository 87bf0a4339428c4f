/*
 * Handles the player-facing /town command. onCommand turns away non-player senders and sends the
 * first argument (for "port", the second as well) to one handler per subcommand. Each handler
 * checks the sender's town and rank through TownManager before it changes town, nation, territory
 * or port state and saves it. Two in-memory maps carry state between separate commands: invites
 * are written by invite and read by join, and the relation a town asked for is written when a
 * request is sent and read when the other town answers. Home and port travel use a once-per-second
 * BukkitRunnable that counts down, cancels on movement and then teleports.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bratevex.experimental.plugin.bpt.model.Nation;
import org.bratevex.experimental.plugin.bpt.model.Port;
import org.bratevex.experimental.plugin.bpt.model.Territory;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;
import org.bratevex.experimental.plugin.bpt.utils.TownMessages;

/**
 * The Bukkit CommandExecutor for /town. The only state kept between calls is held in the two maps
 * below, and nothing in this class writes them to disk.
 */
public class TownCommandManager implements CommandExecutor {
    private final BurlanProTowny plugin;
    private final TownManager townManager;
    /**
     * Maps an invited player's exact name to the names of every town that has invited them.
     * Invites from several towns pile up in one set, and a repeat invite from the same town
     * collapses into one entry. There is no expiry here: an invite lasts until the player joins a
     * town, which removes the whole entry.
     */
    private final Map<String, Set<String>> pendingInvites = new HashMap<>();
    // [requesting town, asked town] -> the relation asked for
    private final Map<List<Town>, Town.TownRelation> requestedRelations = new HashMap<>();

    /**
     * plugin gives access to the config and to the other managers. Most lookups go through
     * townManager, but a few handlers fetch plugin.getTownManager() instead.
     */
    public TownCommandManager(BurlanProTowny plugin, TownManager townManager) {
        this.plugin = plugin;
        this.townManager = townManager;
    }

    /**
     * Every path returns true, so Bukkit never falls back to printing the command's usage text.
     * Handlers show their own help or error messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every handler needs a player name, and most need a location, so console and
        // command-block senders are refused before any parsing.
        if (!(sender instanceof Player)) {
            sender.sendMessage(TownMessages.ERROR_CONSOLE_COMMAND);
            return true;
        }

        Player player = (Player) sender;

        // A bare /town shows the help page rather than an error.
        if (args.length == 0) {
            sendHelpMessage(player);
            return true;
        }

        // The subcommand is lower-cased, so "CLAIM" and "claim" match alike. Any unknown word
        // falls to the default case and shows help.
        switch (args[0].toLowerCase()) {
            case "create":
                handleCreate(player, args);
                break;
            case "delete":
                handleDelete(player, args);
                break;
            case "invite":
                handleInvite(player, args);
                break;
            case "join":
                handleJoin(player, args);
                break;
            case "leave":
                handleLeave(player);
                break;
            case "promote":
                handlePromote(player, args);
                break;
            case "demote":
                handleDemote(player, args);
                break;
            case "info":
                handleInfo(player, args);
                break;
            case "list":
                handleList(player);
                break;
            // "minimap" and "map" are aliases for the same toggle.
            case "minimap":
            case "map":
                handleMinimap(player);
                break;
            case "claim":
                handleClaim(player);
                break;
            case "unclaim":
                handleUnclaim(player);
                break;
            case "kick":
                handleKick(player, args);
                break;
            case "relation":
                handleRelation(player, args);
                break;
            case "pvp":
                handlePvp(player, args);
                break;
            case "income":
                handleIncome(player);
                break;
            case "deposit":
                handleDeposit(player, args);
                break;
            case "withdraw":
                handleWithdraw(player, args);
                break;
            case "rename":
                handleRename(player, args);
                break;
            case "setleader":
                handleSetLeader(player, args);
                break;
            case "annex":
                handleAnnex(player);
                break;
            // "port" needs a second word. The "create" and "tp" cases return straight away so the
            // outer switch is not re-entered. "/town port" on its own, or an unknown second word,
            // shows help.
            case "port":
                if (args.length > 1) {
                    switch (args[1].toLowerCase()) {
                        case "create":
                            handlePortCreate(player, args);
                            return true;
                        case "tp":
                            // The tp branch checks that a port name is present before it indexes
                            // args[2], which avoids an ArrayIndexOutOfBoundsException.
                            if (args.length < 3) {
                                player.sendMessage(ChatUtils.error("Usage: /town port tp <portName>"));
                                return true;
                            }
                            handlePortTeleport(player, args[2]);
                            return true;
                        default:
                            sendHelpMessage(player);
                            return true;
                    }
                }
                sendHelpMessage(player);
                break;
            case "setspawn":
                handleSetSpawn(player);
                break;
            // "home" and "spawn" both teleport to the town's spawn point.
            case "home":
            case "spawn":
                handleHome(player);
                break;
            default:
                sendHelpMessage(player);
                break;
        }

        return true;
    }

    /**
     * A player may found a town only while they belong to none. Any false result from createTown
     * is reported with the name-taken message, whatever the cause.
     */
    private void handleCreate(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(TownMessages.ERROR_MISSING_TOWN_NAME);
            return;
        }
        if (townManager.getPlayerTown(player.getName()) != null) {
            player.sendMessage(TownMessages.ERROR_ALREADY_IN_TOWN);
            return;
        }
        
        String townName = args[1];
        if (townManager.createTown(townName, player)) {
            player.sendMessage(TownMessages.TOWN_CREATED);
        } else {
            player.sendMessage(TownMessages.ERROR_TOWN_EXISTS);
        }
    }

    /**
     * Only the leader can disband. The args parameter is accepted to keep the handler signatures
     * uniform, but no argument is read.
     */
    private void handleDelete(Player player, String[] args) {
        Town town = townManager.getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }
        if (!town.getLeader().equals(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER);
            return;
        }

        if (townManager.deleteTown(town.getName())) {
            player.sendMessage(TownMessages.TOWN_DELETED);
            // Notify all online members
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                if (town.getMembers().contains(onlinePlayer.getName()) && !onlinePlayer.equals(player)) {
                    onlinePlayer.sendMessage(TownMessages.ERROR_TOWN_DISBANDED);
                }
            }
        }
    }

    /**
     * Leaders and officers may invite. The target must be online, because Bukkit.getPlayer only
     * returns online players, and must not already belong to any town.
     */
    private void handleInvite(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(TownMessages.ERROR_MISSING_PLAYER_NAME);
            return;
        }

        Town town = townManager.getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }

        if (!town.getLeader().equals(player.getName()) && 
            !town.getOfficers().contains(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER_OR_OFFICER);
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage(TownMessages.ERROR_PLAYER_NOT_FOUND);
            return;
        }

        if (townManager.getPlayerTown(target.getName()) != null) {
            player.sendMessage(TownMessages.ERROR_PLAYER_ALREADY_IN_TOWN);
            return;
        }

        // computeIfAbsent creates the target's invite set the first time they are invited. Later
        // invites from other towns are added to the same set.
        pendingInvites.computeIfAbsent(target.getName(), k -> new HashSet<>()).add(town.getName());
        target.sendMessage(TownMessages.info("You have been invited to join " + town.getName() + ". Use /town join " + town.getName() + " to accept."));
        player.sendMessage(TownMessages.info("Invitation sent to " + target.getName()));
    }

    /**
     * Joining needs no rank, only an invite from the named town and no current town membership.
     */
    private void handleJoin(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(TownMessages.ERROR_MISSING_TOWN_TO_JOIN);
            return;
        }
        if (townManager.getPlayerTown(player.getName()) != null) {
            player.sendMessage(TownMessages.ERROR_ALREADY_IN_TOWN);
            return;
        }
        
        String townName = args[1];
        Town town = townManager.getTown(townName);
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_TOWN_NOT_FOUND);
            return;
        }
        // The invite is matched against the name stored on the Town returned by getTown, which is
        // the same form that handleInvite recorded, rather than against the raw argument.
        Set<String> invites = pendingInvites.get(player.getName());
        if (invites == null || !invites.contains(town.getName())) {
            player.sendMessage(ChatUtils.error("You have not been invited to join this town!"));
            return;
        }
        if (townManager.addMember(town.getName(), player.getName())) {
            // Removes the player's whole invite entry, so invites from any other towns are dropped
            // too once they join one.
            pendingInvites.remove(player.getName());
            player.sendMessage(TownMessages.TOWN_JOINED);
        } else {
            player.sendMessage(TownMessages.ERROR_TOWN_NOT_FOUND);
        }
    }

    /**
     * A leader cannot leave and must first pass leadership with setleader or delete the town. No
     * message is sent if removeMember returns false.
     */
    private void handleLeave(Player player) {
        Town town = townManager.getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }
        if (town.getLeader().equals(player.getName())) {
            player.sendMessage(TownMessages.ERROR_LEADER_CANT_LEAVE);
            return;
        }
        
        if (townManager.removeMember(town.getName(), player.getName())) {
            player.sendMessage(TownMessages.TOWN_LEFT);
        }
    }

    /**
     * Only the leader promotes. The checks run in this order: sender is leader, target is not the
     * leader, target is a member, target is not yet an officer. The name is compared exactly as
     * typed.
     */
    private void handlePromote(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(TownMessages.ERROR_MISSING_PLAYER_NAME);
            return;
        }
        Town town = townManager.getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }
        if (!town.getLeader().equals(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER);
            return;
        }
        // Because the leader check comes first, a leader naming themselves is stopped with the
        // can't-promote-leader message before the membership test.
        String targetName = args[1];
        if (targetName.equals(town.getLeader())) {
            player.sendMessage(TownMessages.ERROR_CANT_PROMOTE_LEADER);
            return;
        }
        if (!town.getMembers().contains(targetName)) {
            player.sendMessage(TownMessages.ERROR_PLAYER_NOT_IN_TOWN);
            return;
        }
        if (town.getOfficers().contains(targetName)) {
            player.sendMessage(TownMessages.ERROR_ALREADY_OFFICER);
            return;
        }
        
        if (townManager.promoteToOfficer(town.getName(), targetName)) {
            player.sendMessage(TownMessages.TOWN_PROMOTED);
        }
    }

    /**
     * This mirrors handlePromote, except the last check requires the target to be an officer
     * already.
     */
    private void handleDemote(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(TownMessages.ERROR_MISSING_PLAYER_NAME);
            return;
        }
        Town town = townManager.getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }
        if (!town.getLeader().equals(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER);
            return;
        }
        String targetName = args[1];
        if (targetName.equals(town.getLeader())) {
            player.sendMessage(TownMessages.ERROR_CANT_DEMOTE_LEADER);
            return;
        }
        if (!town.getMembers().contains(targetName)) {
            player.sendMessage(TownMessages.ERROR_PLAYER_NOT_IN_TOWN);
            return;
        }
        if (!town.getOfficers().contains(targetName)) {
            player.sendMessage(TownMessages.ERROR_NOT_OFFICER);
            return;
        }
        
        if (townManager.demoteFromOfficer(town.getName(), targetName)) {
            player.sendMessage(TownMessages.TOWN_DEMOTED);
        }
    }

    /**
     * With an argument, this shows the named town. Without one, it shows the sender's own town,
     * and each case has its own not-found message.
     */
    private void handleInfo(Player player, String[] args) {
        Town town;
        if (args.length > 1) {
            town = townManager.getTown(args[1]);
            if (town == null) {
                player.sendMessage(TownMessages.ERROR_TOWN_INFO_NOT_FOUND);
                return;
            }
        } else {
            town = townManager.getPlayerTown(player.getName());
            if (town == null) {
                player.sendMessage(TownMessages.ERROR_TOWN_INFO_NOT_IN_TOWN);
                return;
            }
        }

        ChatUtils.startMessageBuffer();
        player.sendMessage(ChatUtils.headerSeparator());
        
        // Title with town name
        player.sendMessage(ChatUtils.arrow(ChatUtils.title("Town Information: ") + 
            ChatUtils.highlight(town.getName())));
        player.sendMessage(ChatUtils.separator());
        
        // Leadership Section
        player.sendMessage(ChatUtils.highlight("Leadership"));
        player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Leader: " + ChatColor.WHITE + town.getLeader()));
        player.sendMessage("");
        
        // Power Info
        player.sendMessage(ChatUtils.highlight("Power"));
        // Prints used/max power to one decimal. The max value turns red while a power penalty
        // applies, and a separate penalty line is added only in that case.
        player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Power: " + 
            ChatColor.WHITE + String.format("%.1f/", town.getUsedPower()) +
            (town.hasPowerPenalty() ? ChatColor.RED : ChatColor.WHITE) + 
            String.format("%.1f", town.getMaxPower())));
        if (town.hasPowerPenalty()) {
            player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Power Penalty: " + 
                ChatColor.RED + String.format("%.1f", town.getPowerPenalty())));
        }
        player.sendMessage("");
        
        // Economy Section
        player.sendMessage(ChatUtils.highlight("Economy"));
        // The displayed upkeep is calculateUpkeep() scaled by the config multiplier, which
        // defaults to 0.1. For example, a raw upkeep of 250 shows as 25 after "%.0f" rounding.
        double multiplier = plugin.getConfig().getDouble("upkeep.multiplier", 0.1);
        double upkeepCost = town.calculateUpkeep() * multiplier;
        // Material.valueOf throws IllegalArgumentException if the configured currency name is not
        // a Material constant, so a bad config value makes this command fail.
        Material currency = Material.valueOf(plugin.getConfig().getString("upkeep.currency.material", "EMERALD"));
        
        player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Balance: " + 
            ChatColor.WHITE + town.getBalance() + " " + currency.name()));
        // The upkeep figure turns red when the balance is below the scaled cost. A balance of 20
        // against an upkeep of 25 shows red, and 25 against 25 shows white.
        player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Upkeep Cost: " + 
            (town.getBalance() >= upkeepCost ? ChatColor.WHITE : ChatColor.RED) + 
            String.format("%.0f", upkeepCost) + " " + currency.name()));
        
        // Officers & Members Sections with proper formatting
        if (!town.getOfficers().isEmpty()) {
            player.sendMessage("");
            player.sendMessage(ChatUtils.highlight("Officers " + 
                ChatColor.GRAY + "(" + town.getOfficers().size() + ")"));
            
            // The officers collection is copied into a List because displayMemberGrid reads by
            // index.
            List<String> officers = new ArrayList<>(town.getOfficers());
            displayMemberGrid(player, officers, ChatColor.AQUA);
        }
        
        // Drops the leader and the officers so that each name appears in only one section. The
        // leader is shown only in the Leadership line.
        List<String> regularMembers = town.getMembers().stream()
            .filter(member -> !member.equals(town.getLeader()) && !town.getOfficers().contains(member))
            .collect(Collectors.toList());
            
        if (!regularMembers.isEmpty()) {
            player.sendMessage("");
            player.sendMessage(ChatUtils.highlight("Members " + 
                ChatColor.GRAY + "(" + regularMembers.size() + ")"));
            
            displayMemberGrid(player, regularMembers, ChatColor.WHITE);
        }
        
        player.sendMessage(ChatUtils.footerSeparator());
    }

    /**
     * Lays names out in rows of three, and every cell is padded to the same width. The width is
     * the longest name length, at least 16, plus 2. Names of length 5 and 20 give "%-22s". A list
     * of five names gives one row of three and one of two. An empty list prints nothing, since the
     * orElse value is only used for width.
     */
    private void displayMemberGrid(Player player, List<String> members, ChatColor nameColor) {
        int columns = 3;
        int maxNameLength;
        
        // Find the longest name for consistent column width
        maxNameLength = members.stream()
            .mapToInt(String::length)
            .max()
            .orElse(16);
        maxNameLength = Math.max(maxNameLength, 16); // Minimum column width
        
        // Format string for consistent spacing
        String format = "%-" + (maxNameLength + 2) + "s";
        
        // Split members into rows
        for (int i = 0; i < members.size(); i += columns) {
            // Each row starts with the sub-bullet prefix. The colour is appended before every
            // cell, so padding spaces carry the same colour.
            StringBuilder row = new StringBuilder(ChatUtils.subBullet(""));
            
            for (int j = 0; j < columns && (i + j) < members.size(); j++) {
                String member = members.get(i + j);
                String formattedName = String.format(format, member);
                row.append(nameColor).append(formattedName);
            }
            
            player.sendMessage(row.toString());
        }
    }

    /**
     * Lists every town with its member count and leader. An officer count is added only for towns
     * that have officers.
     */
    private void handleList(Player player) {
        List<Town> towns = townManager.getAllTowns();
        if (towns.isEmpty()) {
            player.sendMessage(TownMessages.NO_TOWNS);
            return;
        }

        ChatUtils.startMessageBuffer();
        player.sendMessage(ChatUtils.headerSeparator());
        player.sendMessage(ChatUtils.arrow(ChatUtils.title("Available Towns")));
        player.sendMessage(ChatUtils.separator());

        for (Town town : towns) {
            String memberCount = ChatColor.DARK_AQUA + "(" + town.getMembers().size() + " members)";
            String leaderInfo = ChatColor.GRAY + "Leader: " + ChatColor.WHITE + town.getLeader();
            String officerCount = !town.getOfficers().isEmpty() ? 
                ChatColor.GRAY + " | " + ChatColor.DARK_AQUA + town.getOfficers().size() + " officers" : "";

            player.sendMessage(ChatUtils.bullet(
                ChatUtils.highlight(town.getName()) + " " + 
                memberCount + " " +
                leaderInfo +
                officerCount
            ));
        }

        player.sendMessage(ChatUtils.separator());
        player.sendMessage(ChatUtils.info(
            "Use " + ChatUtils.highlight("/town info <town>") + ChatColor.GOLD + " for detailed information"
        ));
        player.sendMessage(ChatUtils.footerSeparator());
    }

    /**
     * The map display is handled wholly by the minimap manager, and this only toggles it for the
     * sender.
     */
    private void handleMinimap(Player player) {
        plugin.getMinimapManager().toggleMap(player);
    }

    /**
     * Leaders and officers claim the territory containing the chunk they stand in. A chunk that
     * belongs to no territory, or a territory the town already owns, is refused before
     * claimTerritory is called.
     */
    private void handleClaim(Player player) {
        Town town = townManager.getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }

        if (!town.getLeader().equals(player.getName()) && 
            !town.getOfficers().contains(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER_OR_OFFICER);
            return;
        }

        // Builds the lookup key from chunk coordinates, not block coordinates. Block x 37 is in
        // chunk 2, because chunk X is block X divided by 16, rounded down.
        ChunkLocation playerChunk = new ChunkLocation(
            player.getLocation().getChunk().getX(),
            player.getLocation().getChunk().getZ()
        );

        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(playerChunk);
        if (!territory.isPresent()) {
            player.sendMessage(ChatUtils.error("You must be standing in a territory to claim it!"));
            return;
        }

        Territory currentTerritory = territory.get();
        if (town.ownsTerritory(currentTerritory.getId())) {
            player.sendMessage(ChatUtils.error("Your town already owns this territory!"));
            return;
        }

        // The reason given in the failure message is text only. The actual rules are applied
        // inside claimTerritory.
        if (townManager.claimTerritory(town, currentTerritory)) {
            player.sendMessage(ChatUtils.success("Successfully claimed territory!"));
        } else {
            player.sendMessage(ChatUtils.error("Cannot claim this territory! Make sure it's unclaimed and adjacent to your existing territories."));
        }
    }

    /**
     * This mirrors handleClaim, but the town must already own the territory, and its core
     * territory can never be released this way.
     */
    private void handleUnclaim(Player player) {
        Town town = townManager.getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }

        if (!town.getLeader().equals(player.getName()) && 
            !town.getOfficers().contains(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER_OR_OFFICER);
            return;
        }

        ChunkLocation playerChunk = new ChunkLocation(
            player.getLocation().getChunk().getX(),
            player.getLocation().getChunk().getZ()
        );

        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(playerChunk);
        if (!territory.isPresent()) {
            player.sendMessage(ChatUtils.error("You must be standing in a territory to unclaim it!"));
            return;
        }

        Territory currentTerritory = territory.get();
        if (!town.ownsTerritory(currentTerritory.getId())) {
            player.sendMessage(ChatUtils.error("Your town doesn't own this territory!"));
            return;
        }

        // Prevent unclaiming the core territory
        if (currentTerritory.getId() == town.getCoreTerritory()) {
            player.sendMessage(ChatUtils.error("You cannot unclaim your town's core territory!"));
            return;
        }

        if (townManager.unclaimTerritory(town, currentTerritory)) {
            player.sendMessage(ChatUtils.success("Successfully unclaimed territory!"));
        } else {
            player.sendMessage(ChatUtils.error("Failed to unclaim territory!"));
        }
    }

    /**
     * Leaders and officers can kick, and the leader can never be kicked. An officer cannot kick
     * another officer, but the leader can kick officers. The kicker's name is passed to kickMember
     * along with the target.
     */
    private void handleKick(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(TownMessages.ERROR_MISSING_PLAYER_NAME);
            return;
        }

        Town town = townManager.getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }

        if (!town.getLeader().equals(player.getName()) && 
            !town.getOfficers().contains(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER_OR_OFFICER);
            return;
        }

        String targetName = args[1];
        if (targetName.equals(town.getLeader())) {
            player.sendMessage(ChatUtils.error("You cannot kick the town leader!"));
            return;
        }

        if (!town.getMembers().contains(targetName)) {
            player.sendMessage(TownMessages.ERROR_PLAYER_NOT_IN_TOWN);
            return;
        }

        // Officers can't kick other officers
        if (town.getOfficers().contains(player.getName()) && 
            town.getOfficers().contains(targetName)) {
            player.sendMessage(ChatUtils.error("Officers cannot kick other officers!"));
            return;
        }

        if (townManager.kickMember(town.getName(), targetName, player.getName())) {
            player.sendMessage(ChatUtils.success("Successfully kicked " + targetName + " from the town!"));
            
            // Notify the kicked player if they're online
            Player target = Bukkit.getPlayer(targetName);
            if (target != null) {
                target.sendMessage(ChatUtils.error("You have been kicked from " + town.getName() + "!"));
            }
        }
    }

    /**
     * Only leaders set relations, and never with their own town. Neutral takes effect at once on
     * both towns. Ally and enemy need the other leader to run the same command back. Example: A
     * asks ally, so B gets a request from A and the map records [A, B] as ALLY. When B answers
     * "ally", both become ALLY. If B answers "enemy", that becomes a new request from B to A.
     */
    private void handleRelation(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatUtils.error("Usage: /town relation <town> <neutral|ally|enemy>"));
            return;
        }

        Town playerTown = townManager.getPlayerTown(player.getName());
        if (playerTown == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }

        if (!playerTown.getLeader().equals(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER);
            return;
        }

        String targetTownName = args[1];
        Town targetTown = townManager.getTown(targetTownName);
        if (targetTown == null) {
            player.sendMessage(TownMessages.ERROR_TOWN_NOT_FOUND);
            return;
        }

        if (targetTown.getName().equals(playerTown.getName())) {
            player.sendMessage(ChatUtils.error("You cannot set relations with your own town!"));
            return;
        }

        String relationType = args[2].toLowerCase();
        Town.TownRelation relation;
        switch (relationType) {
            case "neutral":
                relation = Town.TownRelation.NEUTRAL;
                break;
            case "ally":
                relation = Town.TownRelation.ALLY;
                break;
            case "enemy":
                // Enemy relations are open to all leaders unless
                // relationships.allow_enemy_relations is false. In that case only holders of
                // bpt.admin may set them.
                if (!plugin.getConfig().getBoolean("relationships.allow_enemy_relations", true) && 
                    !player.hasPermission("bpt.admin")) {
                    player.sendMessage(ChatUtils.error("Only admins can set enemy relations!"));
                    return;
                }
                relation = Town.TownRelation.ENEMY;
                break;
            default:
                player.sendMessage(ChatUtils.error("Invalid relation type! Use: neutral, ally, or enemy"));
                return;
        }

        // Neutral is written to both towns so the relation stays symmetric. Only online members of
        // the other town are told.
        if (relation == Town.TownRelation.NEUTRAL) {
            // Neutral can be set immediately
            playerTown.setRelation(targetTown.getName(), Town.TownRelation.NEUTRAL);
            targetTown.setRelation(playerTown.getName(), Town.TownRelation.NEUTRAL);
            townManager.saveTownData();
            
            player.sendMessage(ChatUtils.success("Relationship with " + targetTown.getName() + " set to neutral!"));
            
            // Notify online members of the target town
            for (String member : targetTown.getMembers()) {
                Player targetPlayer = Bukkit.getPlayer(member);
                if (targetPlayer != null && targetPlayer.isOnline()) {
                    targetPlayer.sendMessage(ChatUtils.info(playerTown.getName() + " has set their relationship with your town to neutral."));
                }
            }
            return;
        }

        // For ally and enemy, require mutual consent; an answer asking another relation is a request of its own
        if (playerTown.hasRelationRequest(targetTown.getName())
                && requestedRelations.getOrDefault(List.of(targetTown, playerTown), relation) == relation) {
            // The accepted request is cleared from this town. Both towns then get the same
            // relation so each side sees the other identically.
            playerTown.removeRelationRequest(targetTown.getName());
            playerTown.setRelation(targetTown.getName(), relation);
            targetTown.setRelation(playerTown.getName(), relation);
            townManager.saveTownData();

            player.sendMessage(ChatUtils.success("You have accepted the " + relationType + " relationship with " + targetTown.getName() + "!"));
            
            // Notify target town leader if online
            Player targetLeader = Bukkit.getPlayer(targetTown.getLeader());
            if (targetLeader != null && targetLeader.isOnline()) {
                targetLeader.sendMessage(ChatUtils.success(playerTown.getName() + " has accepted your " + relationType + " relationship request!"));
            }
        } else if (targetTown.hasRelationRequest(playerTown.getName())) {
            player.sendMessage(ChatUtils.error("You already have a pending request with this town!"));
        } else {
            // The expiry is stored as an absolute epoch time in milliseconds. With the default of
            // 300 seconds, it is the current time plus 300000.
            long expiryTime = System.currentTimeMillis() + 
                (plugin.getConfig().getLong("relationships.request_expiry", 300L) * 1000L);
            
            targetTown.addRelationRequest(playerTown.getName(), expiryTime);
            // Records which relation was asked for, keyed [requester, asked]. The accept branch
            // above reads this entry with the towns in reverse order from the answering side.
            requestedRelations.put(List.of(playerTown, targetTown), relation);
            townManager.saveTownData();

            player.sendMessage(ChatUtils.success("Sent " + relationType + " relationship request to " + targetTown.getName() + "!"));
            
            // Notify target town leader if online
            Player targetLeader = Bukkit.getPlayer(targetTown.getLeader());
            if (targetLeader != null && targetLeader.isOnline()) {
                targetLeader.sendMessage(ChatUtils.info(playerTown.getName() + " wants to be " + relationType + " with your town!"));
                targetLeader.sendMessage(ChatUtils.info("Use /town relation " + playerTown.getName() + " " + relationType + " to accept."));
            }
        }
    }

    /**
     * Leaders and officers toggle PvP. The checks run in this order: membership, rank, server
     * allows toggling, PvP not forced on, valid on/off argument, state actually changing, and
     * cooldown elapsed. The messages below report the state from the parsed argument, computed
     * before togglePvP is called.
     */
    private void handlePvp(Player player, String[] args) {
        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            ChatUtils.error(player, "You must be in a town to use this command!");
            return;
        }

        if (!town.getLeader().equals(player.getName()) && !town.getOfficers().contains(player.getName())) {
            ChatUtils.error(player, "Only the town leader and officers can toggle PvP!");
            return;
        }

        if (!plugin.getConfig().getBoolean("pvp.allow_toggle", true)) {
            ChatUtils.error(player, "Towns are not allowed to toggle PvP on this server!");
            return;
        }

        if (plugin.getConfig().getBoolean("pvp.force_enabled", false)) {
            ChatUtils.error(player, "PvP is forcefully enabled for all towns on this server!");
            return;
        }

        // Only "on" or "off" are accepted, in any letter case. Anything else, or a missing
        // argument, shows the usage line.
        if (args.length < 2 || (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off"))) {
            ChatUtils.error(player, "Usage: /town pvp <on|off>");
            return;
        }

        boolean enable = args[1].equalsIgnoreCase("on");
        // Asking for the state the town already has is answered with an info message and does not
        // start a cooldown.
        if (town.isPvpEnabled() == enable) {
            ChatUtils.info(player, "PvP is already " + (enable ? "enabled" : "disabled") + " for your town.");
            return;
        }

        long cooldownTime = plugin.getConfig().getLong("pvp.toggle_cooldown", 300) * 1000; // Convert to milliseconds
        long remainingCooldown = plugin.getTownManager().getRemainingPvPCooldown(town);
        
        // The remaining cooldown arrives in milliseconds and is shown as minutes and seconds.
        // 125000 ms becomes 125 s, which is "2 minutes and 5 seconds".
        if (remainingCooldown > 0) {
            long remainingTime = remainingCooldown / 1000; // Convert to seconds
            player.sendMessage(ChatUtils.error(String.format(
                "You must wait %d minutes and %d seconds before toggling PvP again!",
                remainingTime / 60,
                remainingTime % 60
            )));
            return;
        }

        // Update town PvP status
        plugin.getTownManager().togglePvP(town, null);
        plugin.getTownManager().saveTownData();
        
        ChatUtils.success(player, "PvP has been " + (enable ? "enabled" : "disabled") + " for your town!");

        // Notify other town members
        for (String member : town.getMembers()) {
            if (!member.equals(player.getName())) {
                Player memberPlayer = Bukkit.getPlayer(member);
                if (memberPlayer != null && memberPlayer.isOnline()) {
                    memberPlayer.sendMessage(ChatUtils.info(
                        "PvP in your town has been " + (enable ? "enabled" : "disabled") + 
                        " by " + player.getName() + "."
                    ));
                }
            }
        }
    }

    /**
     * Income viewing is wholly a GUI owned by the income manager.
     */
    private void handleIncome(Player player) {
        plugin.getTownIncomeManager().openIncomeGUI(player);
    }

    /**
     * The amount must parse as a positive int. Integer.parseInt rejects "1.5" and values beyond
     * the int range such as "3000000000" with NumberFormatException, so both get the valid-number
     * error. Rank and inventory checks are left to the upkeep manager's deposit.
     */
    private void handleDeposit(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatUtils.error("Usage: /town deposit <amount>"));
            return;
        }

        int amount;
        try {
            amount = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage(ChatUtils.error("Please enter a valid number!"));
            return;
        }

        if (amount <= 0) {
            player.sendMessage(ChatUtils.error("Amount must be greater than 0!"));
            return;
        }

        if (plugin.getTownUpkeepManager().deposit(player, amount)) {
            player.sendMessage(ChatUtils.success("Successfully deposited " + amount + " to town bank!"));
        } else {
            player.sendMessage(ChatUtils.error("Failed to deposit! Make sure you have enough items and are a town leader/officer."));
        }
    }

    /**
     * This mirrors handleDeposit. Balance and rank checks are left to the upkeep manager's
     * withdraw.
     */
    private void handleWithdraw(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatUtils.error("Usage: /town withdraw <amount>"));
            return;
        }

        int amount;
        try {
            amount = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage(ChatUtils.error("Please enter a valid number!"));
            return;
        }

        if (amount <= 0) {
            player.sendMessage(ChatUtils.error("Amount must be greater than 0!"));
            return;
        }

        if (plugin.getTownUpkeepManager().withdraw(player, amount)) {
            player.sendMessage(ChatUtils.success("Successfully withdrew " + amount + " from town bank!"));
        } else {
            player.sendMessage(ChatUtils.error("Failed to withdraw! Make sure your town has enough balance and you are a town leader/officer."));
        }
    }

    /**
     * Only the leader may rename, and only to a name that getTown does not already find. Every
     * place that refers to the town by name is rewritten before the town is registered again.
     */
    private void handleRename(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatUtils.error("Usage: /town rename <newName>"));
            return;
        }

        Town town = townManager.getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }

        if (!town.getLeader().equals(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER);
            return;
        }

        String newName = args[1];
        if (townManager.getTown(newName) != null) {
            player.sendMessage(ChatUtils.error("A town with that name already exists!"));
            return;
        }

        // Remove old town entry and create new one with same data
        String oldName = town.getName();
        // The town is removed under its old name while its name field still holds that name. Only
        // then is the name changed, and addTown runs last, so the town is registered only under
        // the new name.
        townManager.removeTown(oldName);
        town.setName(newName);

        // Carry the nation membership, ports and other towns' relations over to the new name
        Nation nation = plugin.getNationManager().getTownNation(oldName);
        if (nation != null) {
            // Nations list member and officer towns by name. Without this rewrite,
            // getTownNation(newName) would no longer find the nation.
            nation.getMembers().replaceAll(name -> name.equals(oldName) ? newName : name);
            nation.getOfficers().replaceAll(name -> name.equals(oldName) ? newName : name);
            if (nation.getLeader().equals(oldName)) {
                nation.setLeader(newName);
            }
            plugin.getNationManager().saveNationData();
        }
        plugin.getPortManager().renameTownPorts(oldName, newName);
        // Other towns key relations and pending requests by the lower-cased name. For example,
        // "oak" → ALLY is removed and set again as setRelation("Pine", ALLY), and the expiry time
        // of a pending request is kept as it was.
        for (Town other : townManager.getAllTowns()) {
            Town.TownRelation relation = other.getRelations().remove(oldName.toLowerCase());
            if (relation != null) {
                other.setRelation(newName, relation);
            }
            Long expiry = other.getPendingRelationRequests().remove(oldName.toLowerCase());
            if (expiry != null) {
                other.addRelationRequest(newName, expiry);
            }
        }
        townManager.addTown(town);
        townManager.saveTownData();
        
        player.sendMessage(ChatUtils.success("Successfully renamed your town from " + oldName + " to " + newName));
    }

    /**
     * The new leader must already be a member. The previous leader is neither removed nor demoted
     * here and stays in the member list.
     */
    private void handleSetLeader(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatUtils.error("Usage: /town setleader <player>"));
            return;
        }

        Town town = townManager.getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }

        if (!town.getLeader().equals(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER);
            return;
        }

        String newLeader = args[1];
        if (!town.getMembers().contains(newLeader)) {
            player.sendMessage(ChatUtils.error("That player is not a member of your town!"));
            return;
        }

        town.setLeader(newLeader);
        townManager.saveTownData();
        
        player.sendMessage(ChatUtils.success("Successfully transferred leadership to " + newLeader + "!"));
    }

    /**
     * Leaders and officers may annex a territory the town has captured but another town still
     * owns. Ownership moves to this town at the territory's cost, the captured mark is cleared,
     * and the whole server is told.
     */
    private void handleAnnex(Player player) {
        Town town = townManager.getPlayerTown(player.getName());
        if (town == null) {
            ChatUtils.error(player, "You must be in a town to use this command!");
            return;
        }

        if (!town.getLeader().equals(player.getName()) && !town.getOfficers().contains(player.getName())) {
            ChatUtils.error(player, "Only town leaders and officers can annex territories!");
            return;
        }

        // Get current chunk location
        ChunkLocation chunkLoc = new ChunkLocation(
            player.getLocation().getChunk().getX(),
            player.getLocation().getChunk().getZ()
        );

        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(chunkLoc);
        if (!territory.isPresent()) {
            ChatUtils.error(player, "You must be standing in a territory to annex it!");
            return;
        }

        int territoryId = territory.get().getId();
        
        // Check if town has captured this territory
        if (!town.hasCapturedTerritory(territoryId)) {
            ChatUtils.error(player, "Your town must have captured this territory to annex it!");
            return;
        }

        // Find the current owner before we modify the territories list
        Town currentOwner = null;
        // Takes the first town found owning the id. This search has to run before addTerritory, or
        // the annexing town would itself be an owner and could be picked.
        for (Town t : townManager.getAllTowns()) {
            if (t.ownsTerritory(territoryId)) {
                currentOwner = t;
                break;
            }
        }

        if (currentOwner == null) {
            ChatUtils.error(player, "Could not find the current owner of this territory!");
            return;
        }

        // Remove from current owner and transfer to new owner
        currentOwner.removeTerritory(territoryId);
        town.addTerritory(territoryId, territory.get().getCost());
        town.removeCapturedTerritory(territoryId);
        
        townManager.saveTownData();
        ChatUtils.success(player, "Successfully annexed territory #" + territoryId + "!");
        
        // Broadcast to server
        String message = String.format(
            "%s\n" + ChatUtils.arrow("§c§lTerritory Annexed") + "\n" + ChatUtils.separator() + "\n" +
            ChatUtils.bullet("§6%s §ehas annexed §6Territory #%d §efrom §6%s") + "\n%s",
            ChatUtils.headerSeparator(),
            town.getName(),
            territoryId,
            currentOwner.getName(),
            ChatUtils.footerSeparator()
        );
        Bukkit.broadcastMessage(message);
    }

    /**
     * Only the leader may request a port. They must stand in a port region chunk, within the
     * configured distance of their own territory. createPortRequest decides whether the port is
     * created at once or waits for approval.
     */
    private void handlePortCreate(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatUtils.error("Usage: /town port create <portName>"));
            return;
        }

        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }

        if (!town.getLeader().equals(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER);
            return;
        }

        String portName = args[2];
        ChunkLocation playerChunk = new ChunkLocation(
            player.getLocation().getChunk().getX(),
            player.getLocation().getChunk().getZ()
        );

        // Check if player is in a port region
        Optional<Territory> portRegion = plugin.getPortRegionManager().getPortRegionByChunk(playerChunk);
        if (!portRegion.isPresent()) {
            player.sendMessage(ChatUtils.error("You must be standing in a port region to create a port!"));
            return;
        }

        // Snaps to the block's corner so the stored port has whole-number coordinates. Teleports
        // later add 0.5, 1, 0.5 to land centred on top of that block.
        Location portLocation = player.getLocation().getBlock().getLocation();

        // Check if port is within allowed distance from town territory
        double maxDistance = plugin.getConfig().getDouble("ports.adjacency_distance", 16.0);
        boolean isNearTerritory = false;

        // Scans every chunk of every territory the town owns and stops at the first one that is
        // close enough. A territory id that no longer resolves is skipped.
        for (int territoryId : town.getTerritories()) {
            Territory territory = plugin.getTerritoryManager().getTerritoryById(territoryId).orElse(null);
            if (territory == null) continue;

            for (String chunkStr : territory.getChunks()) {
                // Territory chunks are stored as "x,z" strings. A chunk of "3,-2" has its centre
                // at block x 56 and z -24.
                String[] coords = chunkStr.split(",");
                int chunkX = Integer.parseInt(coords[0]);
                int chunkZ = Integer.parseInt(coords[1]);
                
                // The centre is placed at the port's own Y and in the player's world. The distance
                // is therefore horizontal only, and Location.distance is never asked to compare
                // two worlds.
                Location chunkCenter = new Location(
                    player.getWorld(),
                    chunkX * 16 + 8,
                    portLocation.getY(),
                    chunkZ * 16 + 8
                );

                // With the default of 16 blocks, a port 20 blocks from the nearest owned chunk
                // centre is refused.
                if (portLocation.distance(chunkCenter) <= maxDistance) {
                    isNearTerritory = true;
                    break;
                }
            }
            if (isNearTerritory) break;
        }

        if (!isNearTerritory) {
            player.sendMessage(ChatUtils.error("Port must be within " + maxDistance + " blocks of your town's territory!"));
            return;
        }

        if (plugin.getPortManager().createPortRequest(portName, portRegion.get().getId(), town.getName(), portLocation)) {
            if (plugin.getConfig().getBoolean("ports.require_admin_approval", true)) {
                player.sendMessage(ChatUtils.success("Port request submitted! Waiting for admin approval."));
            } else {
                player.sendMessage(ChatUtils.success("Port created successfully!"));
            }
        } else {
            player.sendMessage(ChatUtils.error("Failed to create port! The name might be taken or your town has reached the maximum number of ports."));
        }
    }

    /**
     * The traveller must be in a town, the target port must exist and be approved, and the
     * traveller must stand within 5 blocks of some approved port. Access requires the same town,
     * the same nation, or an ALLY relation from the traveller's side. After that a countdown runs.
     */
    private void handlePortTeleport(Player player, String portName) {
        Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
        if (playerTown == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }

        // Look up the destination port by name
        Port targetPort = plugin.getPortManager().getPort(portName);
        if (targetPort == null) {
            player.sendMessage(ChatUtils.error("Port not found!"));
            return;
        }

        if (!targetPort.isApproved()) {
            player.sendMessage(ChatUtils.error("This port has not been approved yet!"));
            return;
        }

        // Check if player is standing near any port
        boolean nearPort = false;
        // Any approved port of any town counts as a departure point. The traveller does not have
        // to be at one of their own town's ports.
        for (Town town : plugin.getTownManager().getAllTowns()) {
            for (Port port : plugin.getPortManager().getTownPorts(town.getName())) {
                // The world is compared first because Location.distance throws
                // IllegalArgumentException for locations in different worlds.
                if (port.isApproved() && port.getLocation().getWorld().equals(player.getLocation().getWorld()) &&
                    port.getLocation().distance(player.getLocation()) <= 5.0) { // Within 5 blocks of any port
                    nearPort = true;
                    break;
                }
            }
            if (nearPort) break;
        }

        if (!nearPort) {
            player.sendMessage(ChatUtils.error("You must be within 5 blocks of any port to use this command!"));
            return;
        }

        Town portTown = plugin.getTownManager().getTown(targetPort.getOwnerTown());
        if (portTown == null) {
            player.sendMessage(ChatUtils.error("Port's town no longer exists!"));
            return;
        }

        // Check if player has access to this port
        boolean canUsePort = false;

        // Port owner's town members can always use their ports
        if (playerTown.getName().equals(portTown.getName())) {
            canUsePort = true;
        }
        // Check if towns are in the same nation
        else {
            // Two towns share a nation only if both have one and the nation names match. A town
            // with no nation falls through to the alliance check.
            Nation playerNation = plugin.getNationManager().getTownNation(playerTown.getName());
            Nation portNation = plugin.getNationManager().getTownNation(portTown.getName());
            if (playerNation != null && portNation != null && 
                playerNation.getName().equals(portNation.getName())) {
                canUsePort = true;
            }
            // Check if towns are allied
            else {
                // Only this town's view of the relation is read. Enemy, neutral or no relation all
                // deny access.
                Town.TownRelation relation = playerTown.getRelation(portTown.getName());
                canUsePort = relation == Town.TownRelation.ALLY;
            }
        }

        if (!canUsePort) {
            player.sendMessage(ChatUtils.error("You cannot use this port! Your town must be allied or in the same nation."));
            return;
        }

        // Start teleport countdown
        int countdown = plugin.getConfig().getInt("ports.teleport.countdown", 5);
        Location startLoc = player.getLocation().clone();
        double moveThreshold = plugin.getConfig().getDouble("ports.teleport.move_threshold", 1.0);

        player.sendMessage(ChatUtils.info("Teleporting to " + portName + " in " + countdown + " seconds. Don't move!"));

        // Runs at once and then every 20 ticks, which is about one second at normal tick rate.
        // With a countdown of 5, it runs with timeLeft at 5, 4, 3, 2, 1 and 0. It prints 3, 2 and
        // 1, then teleports on the sixth run, about five seconds in.
        new BukkitRunnable() {
            int timeLeft = countdown;

            @Override
            public void run() {
                // The task stops if the player logs out, rather than trying to move them.
                if (!player.isOnline()) {
                    cancel();
                    return;
                }

                // Check if player moved
                if (plugin.getConfig().getBoolean("ports.teleport.cancel_on_move", true)) {
                    // A world change gives an infinite distance, which always exceeds the
                    // threshold and cancels the teleport.
                    double distance = startLoc.getWorld().equals(player.getLocation().getWorld())
                        ? startLoc.distance(player.getLocation()) : Double.POSITIVE_INFINITY;
                    if (distance > moveThreshold) {
                        player.sendMessage(ChatUtils.error("Teleport cancelled - you moved!"));
                        cancel();
                        return;
                    }
                }

                if (timeLeft <= 0) {
                    player.teleport(targetPort.getLocation().clone().add(0.5, 1, 0.5));
                    player.sendMessage(ChatUtils.success("Welcome to " + portName + "!"));
                    cancel();
                    return;
                }

                if (timeLeft <= 3) {
                    player.sendMessage(ChatUtils.info("Teleporting in " + timeLeft + "..."));
                }
                timeLeft--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Only the leader may set the spawn, and only while standing in a territory the town owns. The
     * full player location is stored, facing included.
     */
    private void handleSetSpawn(Player player) {
        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }

        if (!town.getLeader().equals(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER);
            return;
        }

        ChunkLocation playerChunk = new ChunkLocation(
            player.getLocation().getChunk().getX(),
            player.getLocation().getChunk().getZ()
        );

        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(playerChunk);
        if (!territory.isPresent() || !town.ownsTerritory(territory.get().getId())) {
            player.sendMessage(ChatUtils.error("You must be in your town's territory to set the spawn point!"));
            return;
        }

        // Set the town spawn location
        town.setSpawnLocation(player.getLocation());
        plugin.getTownManager().saveTownData();
        player.sendMessage(ChatUtils.success("Town spawn point set!"));
        
        // Set spawn point if this is their first spawn
        if (town.getSpawnLocation() == null) {
            town.setSpawnLocation(player.getLocation());
            plugin.getTownManager().saveTownData();
        }
    }

    /**
     * Any member may travel home once a spawn is set. The countdown length, cancel-on-move flag
     * and threshold are read once here and stay fixed for this countdown.
     */
    private void handleHome(Player player) {
        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return;
        }

        Location spawnLoc = town.getSpawnLocation();
        if (spawnLoc == null) {
            player.sendMessage(ChatUtils.error("Your town hasn't set a spawn point yet!"));
            return;
        }

        // Start teleport countdown
        int countdown = plugin.getConfig().getInt("town.home.countdown", 5);
        boolean cancelOnMove = plugin.getConfig().getBoolean("town.home.cancel_on_move", true);
        double moveThreshold = plugin.getConfig().getDouble("town.home.move_threshold", 1.0);
        Location initialLocation = player.getLocation();

        player.sendMessage(ChatUtils.info("Teleporting in " + countdown + " seconds. Don't move!"));

        new BukkitRunnable() {
            int timeLeft = countdown;

            @Override
            public void run() {
                // Check if player moved too far
                if (cancelOnMove && (!initialLocation.getWorld().equals(player.getLocation().getWorld())
                        || initialLocation.distance(player.getLocation()) > moveThreshold)) {
                    player.sendMessage(ChatUtils.error("Teleport cancelled - you moved!"));
                    cancel();
                    return;
                }

                // Uses the same timing as the port countdown: about five seconds with the default
                // of 5, with messages at 3, 2 and 1.
                if (timeLeft <= 0) {
                    player.teleport(spawnLoc);
                    player.sendMessage(ChatUtils.success("Welcome home!"));
                    cancel();
                    return;
                }

                if (timeLeft <= 3) {
                    player.sendMessage(ChatUtils.info("Teleporting in " + timeLeft + "..."));
                }
                timeLeft--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Builds the help page from fixed text, grouped by topic. It is shown for a bare /town, for
     * unknown subcommands and for incomplete port commands.
     */
    private void sendHelpMessage(Player player) {
        ChatUtils.startMessageBuffer();
        player.sendMessage(ChatUtils.headerSeparator());
        player.sendMessage(ChatUtils.arrow(ChatUtils.title("Town Commands")));
        player.sendMessage(ChatUtils.separator());

        // Basic Commands
        player.sendMessage(ChatUtils.highlight("Basic Commands:"));
        player.sendMessage(ChatUtils.formatCommand("/town create <name>", "Create a new town"));
        player.sendMessage(ChatUtils.formatCommand("/town delete", "Delete your town"));
        player.sendMessage(ChatUtils.formatCommand("/town info [town]", "View town information"));
        player.sendMessage(ChatUtils.formatCommand("/town list", "List all towns"));
        player.sendMessage("");

        // Member Management
        player.sendMessage(ChatUtils.highlight("Member Management:"));
        player.sendMessage(ChatUtils.formatCommand("/town invite <player>", "Invite a player to your town"));
        player.sendMessage(ChatUtils.formatCommand("/town join <town>", "Join a town that invited you"));
        player.sendMessage(ChatUtils.formatCommand("/town leave", "Leave your current town"));
        player.sendMessage(ChatUtils.formatCommand("/town kick <player>", "Kick a player from your town"));
        player.sendMessage("");

        // Leadership Commands
        player.sendMessage(ChatUtils.highlight("Leadership Commands:"));
        player.sendMessage(ChatUtils.formatCommand("/town promote <player>", "Promote a member to officer"));
        player.sendMessage(ChatUtils.formatCommand("/town demote <player>", "Demote an officer to member"));
        player.sendMessage(ChatUtils.formatCommand("/town setleader <player>", "Transfer town leadership"));
        player.sendMessage("");

        // Territory Management
        player.sendMessage(ChatUtils.highlight("Territory Management:"));
        player.sendMessage(ChatUtils.formatCommand("/town claim", "Claim the territory you're in"));
        player.sendMessage(ChatUtils.formatCommand("/town unclaim", "Unclaim the territory you're in"));
        player.sendMessage(ChatUtils.formatCommand("/town map", "View territory map"));
        player.sendMessage("");

        // Settings & Relations
        player.sendMessage(ChatUtils.highlight("Relations and Settings:"));
        player.sendMessage(ChatUtils.formatCommand("/town relation <town> <neutral|ally|enemy>", "Set town relations"));
        player.sendMessage(ChatUtils.formatCommand("/town pvp <on|off>", "Toggle PvP in your territories"));
        player.sendMessage(ChatUtils.formatCommand("/town rename <newName>", "Rename your town"));
        player.sendMessage("");

        // Economy
        player.sendMessage(ChatUtils.highlight("Economy:"));
        player.sendMessage(ChatUtils.formatCommand("/town income", "View town income"));
        player.sendMessage(ChatUtils.formatCommand("/town deposit <amount>", "Deposit items into town storage"));
        player.sendMessage(ChatUtils.formatCommand("/town withdraw <amount>", "Withdraw items from town storage"));
        player.sendMessage("");

        // War
        player.sendMessage(ChatUtils.highlight("War:"));
        player.sendMessage(ChatUtils.formatCommand("/town annex", "Annex a captured territory"));
        player.sendMessage("");

        // Ports
        player.sendMessage(ChatUtils.highlight("Ports:"));
        player.sendMessage(ChatUtils.formatCommand("/town port create <name>", "Create a new port"));
        player.sendMessage(ChatUtils.formatCommand("/town port tp <name>", "Teleport to a port (allies/nation only)"));
        player.sendMessage(ChatUtils.formatCommand("/town setspawn", "Set the town's spawn point (Leader only)"));
        player.sendMessage(ChatUtils.formatCommand("/town home", "Teleport to your town's spawn point"));
        player.sendMessage(ChatUtils.formatCommand("/town spawn", "Teleport to your town's spawn point"));

        player.sendMessage(ChatUtils.footerSeparator());
    }
}
