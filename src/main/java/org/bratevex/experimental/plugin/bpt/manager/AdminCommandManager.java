/*
 * Runs the administrative command tree for towns, nations, ports and war. onCommand checks the
 * bpt.admin permission, then routes on args[0] and args[1] (and args[2] for ports) to one private
 * handler per action. Most handlers check their own argument count, look up the named town, nation
 * or port through the injected managers or the plugin's getters, validate, apply the change, and
 * answer with a ChatUtils success or error line. Some handlers hand the whole change to a manager
 * method and echo its boolean result. Others edit the model objects directly and then call
 * saveTownData or saveNationData themselves.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bratevex.experimental.plugin.bpt.model.Nation;
import org.bratevex.experimental.plugin.bpt.model.Port;
import org.bratevex.experimental.plugin.bpt.model.Territory;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

/**
 * Operands are always read at fixed positions in the full args array: args[0] picks the area,
 * args[1] the action, and the handler's own values start at args[2] (args[3] for port actions).
 */
public class AdminCommandManager implements CommandExecutor {
    /**
     * Source of the managers not injected here: territory, player data, minimap, port, config and
     * the nation manager.
     */
    private final BurlanProTowny plugin;
    private final TownManager townManager;
    private final WarManager warManager;
    /**
     * Not final and not set by the constructor; it stays null until getNationManager first runs,
     * so handlers go through that getter rather than reading the field.
     */
    private NationManager nationManager;

    /**
     * Only the town and war managers are passed in; the nation manager is pulled from the plugin
     * later, on demand.
     */
    public AdminCommandManager(BurlanProTowny plugin, TownManager townManager, WarManager warManager) {
        this.plugin = plugin;
        this.townManager = townManager;
        this.warManager = warManager;
    }

    // The nation manager is fetched lazily from the plugin on first use
    private NationManager getNationManager() {
        // Once a non-null manager is cached it is reused; if the plugin still returns null, the
        // next call asks the plugin again.
        if (nationManager == null) {
            nationManager = plugin.getNationManager();
        }
        return nationManager;
    }

    private TownManager getTownManager() {
        return townManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before any argument handling, so a sender without bpt.admin
        // gets only the error, even with no arguments. Returning true tells Bukkit the command was
        // handled, so it prints no usage text of its own.
        if (!sender.hasPermission("bpt.admin")) {
            sender.sendMessage(ChatUtils.error("You don't have permission to use this command!"));
            return true;
        }

        // A bare command with no arguments just shows the admin help.
        if (args.length < 1) {
            sendAdminHelpMessage(sender);
            return true;
        }

        // Town admin commands
        if (args[0].equalsIgnoreCase("town")) {
            if (args.length < 2) {
                sendAdminHelpMessage(sender);
                return true;
            }

            // Lowercasing makes subcommand words case-insensitive; the handlers then read their
            // operands from args[2] onward.
            switch (args[1].toLowerCase()) {
                case "create" -> handleAdminCreate(sender, args);
                case "delete" -> handleAdminDelete(sender, args);
                case "claim" -> handleAdminClaim(sender, args);
                case "unclaim" -> handleAdminUnclaim(sender, args);
                case "addmember" -> handleAdminAddMember(sender, args);
                case "removemember" -> handleAdminRemoveMember(sender, args);
                case "setleader" -> handleAdminSetLeader(sender, args);
                case "promote" -> handleAdminPromote(sender, args);
                case "demote" -> handleAdminDemote(sender, args);
                case "setrelation" -> handleAdminSetRelation(sender, args);
                case "pvp" -> handleAdminPvp(sender, args);
                // Ports add a third level: args[2] is the action and args[3] the port name. The
                // name's presence is checked here, so the port handlers receive a plain String and
                // do no length checks of their own.
                case "port" -> {
                    if (args.length < 3) {
                        sendAdminHelpMessage(sender);
                        return true;
                    }
                    switch (args[2].toLowerCase()) {
                        case "requestlist" -> handlePortRequestList(sender);
                        case "accept" -> {
                            if (args.length < 4) {
                                sender.sendMessage(ChatUtils.error("Usage: /bop town port accept <portName>"));
                                return true;
                            }
                            handlePortAccept(sender, args[3]);
                        }
                        case "deny" -> {
                            if (args.length < 4) {
                                sender.sendMessage(ChatUtils.error("Usage: /bop town port deny <portName>"));
                                return true;
                            }
                            handlePortDeny(sender, args[3]);
                        }
                        case "delete" -> {
                            if (args.length < 4) {
                                sender.sendMessage(ChatUtils.error("Usage: /bop town port delete <portName>"));
                                return true;
                            }
                            handlePortDelete(sender, args[3]);
                        }
                        default -> sendAdminHelpMessage(sender);
                    }
                }
                default -> sendAdminHelpMessage(sender);
            }
            // The town branch always reports the command as handled, whatever the subcommand did.
            return true;
        }

        // Nation admin commands
        if (args[0].equalsIgnoreCase("nation")) {
            if (args.length < 2) {
                sendAdminHelpMessage(sender);
                return true;
            }

            // Nation subcommands take their operands from args[2] onward, the same as town
            // subcommands; names are passed to the nation manager as typed.
            switch (args[1].toLowerCase()) {
                case "create" -> handleAdminNationCreate(sender, args);
                case "delete" -> handleAdminNationDelete(sender, args);
                case "addtown" -> handleAdminNationAddTown(sender, args);
                case "removetown" -> handleAdminNationRemoveTown(sender, args);
                case "setleader" -> handleAdminNationSetLeader(sender, args);
                case "promote" -> handleAdminNationPromote(sender, args);
                case "demote" -> handleAdminNationDemote(sender, args);
                case "setrelation" -> handleAdminNationSetRelation(sender, args);
                default -> sendAdminHelpMessage(sender);
            }
        }

        // War admin commands
        if (args[0].equalsIgnoreCase("war")) {
            if (args.length < 2) {
                sendAdminHelpMessage(sender);
                return true;
            }

            // War actions take no further operands; any extra arguments after enable or disable
            // are ignored.
            switch (args[1].toLowerCase()) {
                case "enable" -> handleWarEnable(sender);
                case "disable" -> handleWarDisable(sender);
                default -> sendAdminHelpMessage(sender);
            }
            return true;
        }

        // A first argument other than town, nation or war gets no reply.
        return true;
    }

    private void handleAdminCreate(CommandSender sender, String[] args) {
        // Five arguments are needed because the leading "town" and "create" take indexes 0 and 1.
        // For example, "town create Oak Steve 12" gives args[2]=Oak, args[3]=Steve, args[4]=12.
        if (args.length < 5) {
            sender.sendMessage(ChatUtils.error("Usage: /bop town create <townName> <leaderName> <territoryId>"));
            return;
        }

        String townName = args[2];
        String leaderName = args[3];
        int territoryId;

        try {
            // parseInt rejects non-digits and values outside the int range; both cases end the
            // command here with no changes made.
            territoryId = Integer.parseInt(args[4]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatUtils.error("Territory ID must be a number!"));
            return;
        }

        // Validate territory id
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryById(territoryId);
        if (!territory.isPresent()) {
            sender.sendMessage(ChatUtils.error("Territory with ID " + territoryId + " not found!"));
            return;
        }

        // Does territory already have an owner?
        for (Town existingTown : townManager.getAllTowns()) {
            if (existingTown.ownsTerritory(territoryId)) {
                sender.sendMessage(ChatUtils.error("Territory " + territoryId + " is already claimed by another town!"));
                return;
            }
        }

        // Create the town
        Town town = new Town(townManager.getNextTownId(), townName, leaderName);
        town.addMember(leaderName);
        town.setCoreTerritory(territoryId);

        // Initialize power
        double initialPower = plugin.getConfig().getDouble("power.town.initial_power", 10.0);
        town.setPower(initialPower);

        // Add the leader's power to the town
        double playerPower = plugin.getPlayerDataManager().getPower(leaderName);
        town.addPower(playerPower);

        // The town is registered with the manager before the minimap refresh for its core
        // territory.
        townManager.addTown(town);

        // This is created with a pre-determined territory, need to update minimap so the town is already shown
        plugin.getMinimapManager().updateTerritory(territoryId);

        sender.sendMessage(ChatUtils.success("Successfully created town " + townName +
                " with leader " + leaderName + " and core territory " + territoryId));
    }

    private void handleAdminDelete(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(ChatUtils.error("Usage: /bop town delete <townName>"));
            return;
        }

        String townName = args[2];

        // Success depends entirely on townManager.deleteTown; a false result is reported as the
        // town not being found.
        if (townManager.deleteTown(townName)) {
            sender.sendMessage(ChatUtils.success("Successfully deleted town " + townName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to delete town. Town not found."));
        }
    }

    private void handleAdminClaim(CommandSender sender, String[] args) {
        // A console sender is refused because the territory to claim is found from the sender's
        // own position.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatUtils.error("This command can only be used by players!"));
            return;
        }

        if (args.length < 3) {
            sender.sendMessage(ChatUtils.error("Usage: /bop town claim <townName>"));
            return;
        }

        Player player = (Player) sender;
        String townName = args[2];

        // Ensure the town exists
        Town town = townManager.getTown(townName);
        if (town == null) {
            sender.sendMessage(ChatUtils.error("Town not found!"));
            return;
        }

        // Get current territory
        ChunkLocation playerChunk = new ChunkLocation(
                player.getLocation().getChunk().getX(),
                player.getLocation().getChunk().getZ()
        );
        // An empty Optional means the chunk belongs to no territory, and the command stops with no
        // change.
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(playerChunk);

        // Are we actually in a territory? If not, then yell at the admin
        if (!territory.isPresent()) {
            sender.sendMessage(ChatUtils.error("You must be standing in a territory to claim it!"));
            return;
        }

        // Claim territory for the town
        if (townManager.claimTerritory(town, territory.get())) {
            sender.sendMessage(ChatUtils.success("Successfully claimed territory for " + townName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to claim territory. It might be already claimed."));
        }
    }

    private void handleAdminUnclaim(CommandSender sender, String[] args) {
        // The player check comes before the argument check, so a console sender is refused even
        // with too few arguments.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatUtils.error("This command can only be used by players!"));
            return;
        }

        if (args.length < 3) {
            sender.sendMessage(ChatUtils.error("Usage: /bop town unclaim <townName>"));
            return;
        }

        Player player = (Player) sender;
        String townName = args[2];

        // Ensure specified target town is valid
        Town town = townManager.getTown(townName);
        if (town == null) {
            sender.sendMessage(ChatUtils.error("Town not found!"));
            return;
        }

        // Get current territory
        ChunkLocation playerChunk = new ChunkLocation(
                player.getLocation().getChunk().getX(),
                player.getLocation().getChunk().getZ()
        );
        // Same chunk-to-territory lookup as claiming, so the admin must stand inside the territory
        // being released.
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(playerChunk);

        // Are we actually in a territory?
        if (!territory.isPresent()) {
            sender.sendMessage(ChatUtils.error("You must be standing in a territory to unclaim it!"));
            return;
        }

        // Unclaim for the town
        if (townManager.unclaimTerritory(town, territory.get())) {
            sender.sendMessage(ChatUtils.success("Successfully unclaimed territory from " + townName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to unclaim territory. Town might not own it or it's the core territory."));
        }
    }

    private void handleAdminAddMember(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ChatUtils.error("Usage: /bop town addmember <townName> <playerName>"));
            return;
        }

        String townName = args[2];
        String playerName = args[3];

        // Town lookup and duplicate-membership checks are left to townManager.addMember, which
        // reports any failure as false.
        if (townManager.addMember(townName, playerName)) {
            sender.sendMessage(ChatUtils.success("Successfully added " + playerName + " to " + townName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to add member. Town not found or player already in a town."));
        }
    }

    private void handleAdminRemoveMember(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ChatUtils.error("Usage: /bop town removemember <townName> <playerName>"));
            return;
        }

        String townName = args[2];
        String playerName = args[3];
        Town town = townManager.getTown(townName);

        if (town == null) {
            sender.sendMessage(ChatUtils.error("Town not found!"));
            return;
        }

        // Admins shouldn't be allowed to remove the town leader; a new leader has to be set first
        // (or the leader is removed through town deletion)
        if (town.getLeader().equals(playerName)) {
            sender.sendMessage(ChatUtils.error("Cannot remove the town leader! Use setleader first or delete the town."));
            return;
        }

        if (townManager.removeMember(townName, playerName)) {
            sender.sendMessage(ChatUtils.success("Successfully removed " + playerName + " from " + townName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to remove member. Player might not be in the town."));
        }
    }

    private void handleAdminSetLeader(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ChatUtils.error("Usage: /bop town setleader <townName> <newLeaderName>"));
            return;
        }

        String townName = args[2];
        String newLeader = args[3];
        Town town = townManager.getTown(townName);

        if (town == null) {
            sender.sendMessage(ChatUtils.error("Town not found!"));
            return;
        }

        // If the new leader isn't a member of the town yet, add them
        if (!town.getMembers().contains(newLeader)) {
            town.addMember(newLeader);
        }

        // Now, set the leader
        String oldLeader = town.getLeader();
        town.setLeader(newLeader);
        town.addMember(oldLeader); // BUT don't forget to make the old leader a regular member!

        // This handler changes the Town object directly instead of through a townManager method,
        // so it must save explicitly; without this call the change would not be written out by
        // this handler.
        townManager.saveTownData();
        sender.sendMessage(ChatUtils.success("Successfully set " + newLeader + " as the new leader of " + townName));
    }

    private void handleAdminPromote(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ChatUtils.error("Usage: /bop town promote <townName> <playerName>"));
            return;
        }

        String townName = args[2];
        String playerName = args[3];

        // Town lookup and membership checks happen inside promoteToOfficer; a false result is
        // reported as either cause.
        if (townManager.promoteToOfficer(townName, playerName)) {
            sender.sendMessage(ChatUtils.success("Successfully promoted " + playerName + " to officer in " + townName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to promote player. Town not found or player not in town."));
        }
    }

    private void handleAdminDemote(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ChatUtils.error("Usage: /bop town demote <townName> <playerName>"));
            return;
        }

        String townName = args[2];
        String playerName = args[3];

        // demoteFromOfficer decides whether the player was an officer; a false result is reported
        // as the town missing or the player not being an officer.
        if (townManager.demoteFromOfficer(townName, playerName)) {
            sender.sendMessage(ChatUtils.success("Successfully demoted " + playerName + " from officer in " + townName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to demote player. Town not found or player not an officer."));
        }
    }

    private void handleAdminSetRelation(CommandSender sender, String[] args) {
        if (args.length < 5) {
            sender.sendMessage(ChatUtils.error("Usage: /bop town setrelation <town1> <town2> <type>"));
            return;
        }

        String town1Name = args[2];
        String town2Name = args[3];
        // Lowercased so "Ally" and "ALLY" both match the cases below; the lowercased word is also
        // what members see in the notice.
        String relationType = args[4].toLowerCase();

        Town town1 = townManager.getTown(town1Name);
        Town town2 = townManager.getTown(town2Name);

        if (town1 == null || town2 == null) {
            sender.sendMessage(ChatUtils.error("One or both towns not found!"));
            return;
        }

        // Cannot set relations between the same town
        if (town1.getName().equals(town2.getName())) {
            sender.sendMessage(ChatUtils.error("Cannot set relations between the same town!"));
            return;
        }

        // Set relation based on type
        Town.TownRelation relation;
        // Only neutral, ally and enemy are accepted; any other word returns here before either
        // town is changed.
        switch (relationType) {
            case "neutral" -> relation = Town.TownRelation.NEUTRAL;
            case "ally" -> relation = Town.TownRelation.ALLY;
            case "enemy" -> relation = Town.TownRelation.ENEMY;
            default -> {
                sender.sendMessage(ChatUtils.error("Invalid relation type! Use: neutral, ally, or enemy"));
                return;
            }
        }

        // Set bidirectional relation
        town1.setRelation(town2.getName(), relation);
        town2.setRelation(town1.getName(), relation);

        // Both towns were changed directly, so the data is saved once after both updates.
        townManager.saveTownData();
        sender.sendMessage(ChatUtils.success("Set relationship between " + town1.getName() + " and " +
                town2.getName() + " to " + relationType));

        // Notify the members of both towns if they're online; %town% is the other town
        String message = ChatUtils.info("An admin has set your town's relationship with %town% to " + relationType);
        for (String member : town1.getMembers()) {
            Player player = Bukkit.getPlayer(member);
            // Bukkit.getPlayer finds only online players, so offline members are skipped; they get
            // no notice and none is stored for later.
            if (player != null && player.isOnline()) {
                player.sendMessage(message.replace("%town%", town2.getName()));
            }
        }
        for (String member : town2.getMembers()) {
            Player player = Bukkit.getPlayer(member);
            if (player != null && player.isOnline()) {
                player.sendMessage(message.replace("%town%", town1.getName()));
            }
        }
    }

    private void handleAdminPvp(CommandSender sender, String[] args) {
        // The on/off word is checked, case-insensitively, before the town lookup, so a bad value
        // shows usage even when the town name is also wrong.
        if (args.length < 4 || (!args[3].equalsIgnoreCase("on") && !args[3].equalsIgnoreCase("off"))) {
            sender.sendMessage(ChatUtils.error("Usage: /bop town pvp <townName> <on|off>"));
            return;
        }

        String townName = args[2];
        Town town = townManager.getTown(townName);

        if (town == null) {
            sender.sendMessage(ChatUtils.error("Town not found!"));
            return;
        }

        // Anything that passed the check above and is not "on" must be "off", so this boolean
        // covers both cases.
        boolean enable = args[3].equalsIgnoreCase("on");
        town.setPvpEnabled(enable);

        // The flag is set on the Town object directly, so the save is required here as well.
        townManager.saveTownData();
        sender.sendMessage(ChatUtils.success("Set PvP " + (enable ? "enabled" : "disabled") +
                " for town " + townName));

        // Notify the town members if they're online
        for (String member : town.getMembers()) {
            Player memberPlayer = Bukkit.getPlayer(member);
            if (memberPlayer != null && memberPlayer.isOnline()) {
                ChatUtils.info(memberPlayer, "An admin has " + (enable ? "enabled" : "disabled")
                        + " PvP for your town!");
            }
        }
    }

    private void handleAdminNationCreate(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ChatUtils.error("Usage: /bop nation create <nationName> <leaderTown>"));
            return;
        }

        String nationName = args[2];
        String leaderTownName = args[3];

        // The leader town must exist before nation membership is checked.
        Town leaderTown = townManager.getTown(leaderTownName);
        if (leaderTown == null) {
            sender.sendMessage(ChatUtils.error("Leader town not found!"));
            return;
        }

        // Towns _cannot_ be in multiple nations
        if (getNationManager().getTownNation(leaderTownName) != null) {
            sender.sendMessage(ChatUtils.error("That town is already in a nation!"));
            return;
        }

        // Nation creation itself is delegated; a false result is reported as the name being taken.
        if (getNationManager().createNation(nationName, leaderTown)) {
            sender.sendMessage(ChatUtils.success("Successfully created nation " + nationName +
                    " with leader town " + leaderTownName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to create nation! Name might be taken."));
        }
    }

    private void handleAdminNationDelete(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(ChatUtils.error("Usage: /bop nation delete <nationName>"));
            return;
        }

        String nationName = args[2];

        if (getNationManager().deleteNation(nationName)) {
            sender.sendMessage(ChatUtils.success("Successfully deleted nation " + nationName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to delete nation. Nation not found."));
        }
    }

    private void handleAdminNationAddTown(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ChatUtils.error("Usage: /bop nation addtown <nationName> <townName>"));
            return;
        }

        String nationName = args[2];
        String townName = args[3];

        // Existence and single-nation checks are left to addMember in the nation manager.
        if (getNationManager().addMember(nationName, townName)) {
            sender.sendMessage(ChatUtils.success("Successfully added " + townName + " to nation " + nationName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to add town to nation. Check if both exist and town isn't already in a nation."));
        }
    }

    private void handleAdminNationRemoveTown(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ChatUtils.error("Usage: /bop nation removetown <nationName> <townName>"));
            return;
        }

        String nationName = args[2];
        String townName = args[3];
        Nation nation = getNationManager().getNation(nationName);

        if (nation == null) {
            sender.sendMessage(ChatUtils.error("Nation not found!"));
            return;
        }

        // The leader town can't be removed; delete the nation or set a new leader first
        if (nation.getLeader().equals(townName)) {
            sender.sendMessage(ChatUtils.error("Cannot remove the leader town! Delete the nation or set a new leader first."));
            return;
        }

        // removeMember reports false when the town is not a member; that is the only cause named
        // to the admin.
        if (getNationManager().removeMember(nationName, townName)) {
            sender.sendMessage(ChatUtils.success("Successfully removed " + townName + " from nation " + nationName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to remove town from nation. Check if town is in the nation."));
        }
    }

    private void handleAdminNationSetLeader(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ChatUtils.error("Usage: /bop nation setleader <nationName> <newLeaderTown>"));
            return;
        }

        String nationName = args[2];
        String newLeaderTown = args[3];
        Nation nation = getNationManager().getNation(nationName);

        if (nation == null) {
            sender.sendMessage(ChatUtils.error("Nation not found!"));
            return;
        }

        // Ensure the town is a member of the nation before making them the leader
        if (!nation.getMembers().contains(newLeaderTown)) {
            sender.sendMessage(ChatUtils.error("That town is not a member of the nation!"));
            return;
        }

        // The leader is changed on the Nation object directly, so saveNationData must follow.
        nation.setLeader(newLeaderTown);
        getNationManager().saveNationData();
        sender.sendMessage(ChatUtils.success("Successfully set " + newLeaderTown + " as the leader of nation " + nationName));
    }

    private void handleAdminNationPromote(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ChatUtils.error("Usage: /bop nation promote <nationName> <townName>"));
            return;
        }

        String nationName = args[2];
        String townName = args[3];
        Nation nation = getNationManager().getNation(nationName);

        if (nation == null) {
            sender.sendMessage(ChatUtils.error("Nation not found!"));
            return;
        }

        // Shouldn't be able to promote the leader town
        if (nation.getLeader().equals(townName)) {
            sender.sendMessage(ChatUtils.error("Cannot promote the leader town!"));
            return;
        }

        if (getNationManager().promoteToOfficer(nationName, townName)) {
            sender.sendMessage(ChatUtils.success("Successfully promoted " + townName + " to officer in nation " + nationName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to promote town. Check if nation exists and town is a member."));
        }
    }

    private void handleAdminNationDemote(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ChatUtils.error("Usage: /bop nation demote <nationName> <townName>"));
            return;
        }

        String nationName = args[2];
        String townName = args[3];
        Nation nation = getNationManager().getNation(nationName);

        if (nation == null) {
            sender.sendMessage(ChatUtils.error("Nation not found!"));
            return;
        }

        // Can't demote the leader
        if (nation.getLeader().equals(townName)) {
            sender.sendMessage(ChatUtils.error("Cannot demote the leader town!"));
            return;
        }

        if (getNationManager().demoteFromOfficer(nationName, townName)) {
            sender.sendMessage(ChatUtils.success("Successfully demoted " + townName + " from officer in nation " + nationName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to demote town. Check if nation exists and town is an officer."));
        }
    }

    private void handleAdminNationSetRelation(CommandSender sender, String[] args) {
        if (args.length < 5) {
            sender.sendMessage(ChatUtils.error("Usage: /bop nation setrelation <nation1> <nation2> <neutral|ally|enemy>"));
            return;
        }

        String nation1Name = args[2];
        String nation2Name = args[3];
        // Uppercased because Enum.valueOf is case-sensitive: "ally" becomes "ALLY" and matches the
        // constant ALLY. Any constant of NationRelation is accepted, not only the three named in
        // the usage text.
        String relationType = args[4].toUpperCase();

        Nation nation1 = getNationManager().getNation(nation1Name);
        Nation nation2 = getNationManager().getNation(nation2Name);

        if (nation1 == null || nation2 == null) {
            sender.sendMessage(ChatUtils.error("One or both nations not found!"));
            return;
        }

        // Cannot set relations between the same nation
        if (nation1.getName().equals(nation2.getName())) {
            sender.sendMessage(ChatUtils.error("Cannot set relations between the same nation!"));
            return;
        }

        // Parse the relation type
        Nation.NationRelation relation;
        try {
            // valueOf throws IllegalArgumentException for any text that names no constant; this is
            // caught below and nothing is changed.
            relation = Nation.NationRelation.valueOf(relationType);
        } catch (IllegalArgumentException e) {
            sender.sendMessage(ChatUtils.error("Invalid relation type! Use: neutral, ally, or enemy"));
            return;
        }

        // Set relationships between nations, save the data, and then set relations between each town
        // in the respective nations
        nation1.setRelation(nation2.getName(), relation);
        nation2.setRelation(nation1.getName(), relation);
        getNationManager().saveNationData();
        // Maps the nation relation onto town relations: ENEMY and ALLY carry over, and every other
        // constant becomes NEUTRAL.
        Town.TownRelation townRelation = switch (relation) {
            case ENEMY -> Town.TownRelation.ENEMY;
            case ALLY -> Town.TownRelation.ALLY;
            default -> Town.TownRelation.NEUTRAL;
        };
        // Every town of one nation is paired with every town of the other, each pair in both
        // directions. Two towns against three gives six pairs and twelve setRelation calls,
        // replacing any earlier town-level relation for those pairs. Member names with no matching
        // town are skipped.
        for (String town1Name : nation1.getMembers()) {
            Town town1 = townManager.getTown(town1Name);
            if (town1 != null) {
                for (String town2Name : nation2.getMembers()) {
                    Town town2 = townManager.getTown(town2Name);
                    if (town2 != null) {
                        town1.setRelation(town2.getName(), townRelation);
                        town2.setRelation(town1.getName(), townRelation);
                    }
                }
            }
        }
        // One town save covers every pair changed in the loop above.
        townManager.saveTownData();
        sender.sendMessage(ChatUtils.info("All towns in both nations are now " +
                relationType.toLowerCase() + "s with each other."));

        // relationType is still uppercased here, so the admin sees the constant's spelling, for
        // example ALLY.
        sender.sendMessage(ChatUtils.success("Successfully set relation between " + nation1Name +
                " and " + nation2Name + " to " + relationType));
    }

    private void handleWarEnable(CommandSender sender) {
        // The guard makes a repeated enable a no-op, so the server-wide broadcast goes out only on
        // an actual change.
        if (warManager.isWarEnabled()) {
            sender.sendMessage(ChatUtils.error("War is already enabled!"));
            return;
        }

        // The flag is changed before the broadcast, so players are told only after war mode is
        // already on.
        warManager.setWarEnabled(true);

        // Broadcast to all players
        Bukkit.broadcastMessage(ChatUtils.info("§c§l[WAR] §r§cWar has been enabled by an administrator!"));

        sender.sendMessage(ChatUtils.success("War has been enabled."));
    }

    private void handleWarDisable(CommandSender sender) {
        // Same guard as enabling: the broadcast is sent only when war was actually on.
        if (!warManager.isWarEnabled()) {
            sender.sendMessage(ChatUtils.error("War is already disabled!"));
            return;
        }

        warManager.setWarEnabled(false);

        // Broadcast to all players
        Bukkit.broadcastMessage(ChatUtils.info("§a[WAR] §rWar has been disabled by an administrator."));

        sender.sendMessage(ChatUtils.success("War has been disabled."));
    }

    private void handlePortRequestList(CommandSender sender) {
        // The list comes from the port manager; an empty list returns before any header is sent.
        List<Port> pendingRequests = plugin.getPortManager().getPendingRequests();

        if (pendingRequests.isEmpty()) {
            sender.sendMessage(ChatUtils.info("There are no pending port requests."));
            return;
        }

        ChatUtils.startMessageBuffer();
        sender.sendMessage(ChatUtils.headerSeparator());
        sender.sendMessage(ChatUtils.arrow(ChatUtils.title("Pending Port Requests")));
        sender.sendMessage(ChatUtils.separator());

        // Each pending port gets one bullet line; %d formats the region id as a number.
        for (Port port : pendingRequests) {
            sender.sendMessage(ChatUtils.bullet(String.format("§6Port: §f%s §7- §6Town: §f%s §7- §6Region: §f%d",
                    port.getName(), port.getOwnerTown(), port.getRegionId())
            ));
        }

        sender.sendMessage(ChatUtils.footerSeparator());
    }

    private void handlePortAccept(CommandSender sender, String portName) {
        // Only after a successful accept is the port looked up again to find its owner town for
        // the notice.
        if (plugin.getPortManager().acceptPortRequest(portName)) {
            sender.sendMessage(ChatUtils.success("Port request accepted!"));

            // Send a message to the town members if they are online
            Town town = plugin.getTownManager().getTown(plugin.getPortManager().getPort(portName).getOwnerTown());
            if (town != null) {
                for (String member : town.getMembers()) {
                    // Bukkit.getPlayer returns null for anyone offline, so only online members of
                    // the owner town hear about the acceptance.
                    Player player = Bukkit.getPlayer(member);
                    if (player != null) {
                        player.sendMessage(ChatUtils.success("Your port request for " + portName + " has been accepted!"));
                    }
                }
            }
        } else {
            sender.sendMessage(ChatUtils.error("Port request not found!"));
        }
    }

    private void handlePortDeny(CommandSender sender, String portName) {
        // If getPort finds the name, the command stops here and denyPortRequest is not called for
        // it.
        Port port = plugin.getPortManager().getPort(portName);
        if (port != null) {
            sender.sendMessage(ChatUtils.error("That port has already been approved or denied!"));
            return;
        }

        // denyPortRequest decides whether a matching request exists; a false result is reported as
        // not found.
        if (plugin.getPortManager().denyPortRequest(portName)) {
            sender.sendMessage(ChatUtils.success("Successfully denied port request for " + portName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to deny port request. Request not found."));
        }
    }

    private void handlePortDelete(CommandSender sender, String portName) {
        // Deletion and the existence check are left to deletePort; a false result is reported as
        // the port not being found.
        if (plugin.getPortManager().deletePort(portName)) {
            sender.sendMessage(ChatUtils.success("Successfully deleted port " + portName));
        } else {
            sender.sendMessage(ChatUtils.error("Failed to delete port. Port not found."));
        }
    }

    /**
     * Used for missing or unknown subcommands at every level of onCommand, for town, port, nation
     * and war alike.
     */
    private void sendAdminHelpMessage(CommandSender sender) {
        ChatUtils.startMessageBuffer();
        sender.sendMessage(ChatUtils.headerSeparator());
        sender.sendMessage(ChatUtils.arrow(ChatUtils.title("Admin Commands")));
        sender.sendMessage(ChatUtils.separator());

        // Town Management
        sender.sendMessage(ChatUtils.highlight("Town Management:"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town create <name> <leader> <territoryId>", "Create a town"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town delete <name>", "Delete a town"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town claim <name>", "Claim territory for a town"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town unclaim <name>", "Unclaim territory from a town"));
        // Empty lines separate the command groups in the help output.
        sender.sendMessage("");

        // Member Management
        sender.sendMessage(ChatUtils.highlight("Member Management:"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town addmember <town> <player>", "Add member to town"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town removemember <town> <player>", "Remove member from town"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town setleader <town> <player>", "Set town leader"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town promote <town> <player>", "Promote to officer"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town demote <town> <player>", "Demote from officer"));
        sender.sendMessage("");

        // Town Relations and Settings
        sender.sendMessage(ChatUtils.highlight("Relations and Settings:"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town setrelation <town1> <town2> <type>", "Set town relations"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town pvp <town> <on|off>", "Toggle town PvP"));
        sender.sendMessage("");

        // Port Management
        sender.sendMessage(ChatUtils.highlight("Port Management:"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town port requestlist", "List pending port requests"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town port accept <name>", "Accept a port request"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town port deny <name>", "Deny a port request"));
        sender.sendMessage(ChatUtils.formatCommand("/bop town port delete <name>", "Delete a port"));
        sender.sendMessage("");

        // Nation Management
        sender.sendMessage(ChatUtils.highlight("Nation Management:"));
        sender.sendMessage(ChatUtils.formatCommand("/bop nation create <name> <leaderTown>", "Create a nation"));
        sender.sendMessage(ChatUtils.formatCommand("/bop nation delete <name>", "Delete a nation"));
        sender.sendMessage("");

        // War Management
        sender.sendMessage(ChatUtils.highlight("War Management:"));
        sender.sendMessage(ChatUtils.formatCommand("/bop war enable", "Enable war mode"));
        sender.sendMessage(ChatUtils.formatCommand("/bop war disable", "Disable war mode"));

        // The footer closes the help block, matching the header sent at its start.
        sender.sendMessage(ChatUtils.footerSeparator());
    }
}
