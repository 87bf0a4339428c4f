package org.bratevex.experimental.plugin.bpt.manager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Nation;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;
import org.bratevex.experimental.plugin.bpt.utils.TownMessages;

public class NationCommandManager implements CommandExecutor {
    private final BurlanProTowny plugin;
    private final NationManager nationManager;
    // Town name -> names of the nations that invited it
    private final Map<String, Set<String>> pendingInvites = new HashMap<>();
    // [requesting nation, asked nation] -> the relation asked for
    private final Map<List<Nation>, Nation.NationRelation> requestedRelations = new HashMap<>();

    public NationCommandManager(BurlanProTowny plugin, NationManager nationManager) {
        this.plugin = plugin;
        this.nationManager = nationManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand acts for a player and their town, so console senders are refused before
        // any argument is read.
        if (!(sender instanceof Player)) {
            sender.sendMessage(TownMessages.ERROR_CONSOLE_COMMAND);
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            sendHelpMessage(player);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "create":
                handleCreate(player, args);
                break;
            case "delete":
                handleDelete(player);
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
            case "kick":
                handleKick(player, args);
                break;
            case "info":
                handleInfo(player, args);
                break;
            case "list":
                handleList(player);
                break;
            case "relation":
                handleRelation(player, args);
                break;
            case "rename":
                handleRename(player, args);
                break;
            default:
                sendHelpMessage(player);
                break;
        }

        // Always true, even for unknown subcommands, so Bukkit never prints the command's usage
        // text; the help list is sent instead.
        return true;
    }

    /**
     * Returns the town the player leads, or null after telling the player why not.
     */
    private Town getLedTown(Player player) {
        // Only the recorded leader of the player's own town passes; officers of the town do not.
        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(TownMessages.ERROR_NOT_IN_TOWN);
            return null;
        }
        if (!town.getLeader().equals(player.getName())) {
            player.sendMessage(TownMessages.ERROR_NOT_LEADER);
            return null;
        }
        return town;
    }

    /**
     * Returns the nation of the given town, or null after telling the player it has none.
     */
    private Nation getTownNation(Player player, Town town) {
        Nation nation = nationManager.getTownNation(town.getName());
        if (nation == null) {
            player.sendMessage(ChatUtils.error("Your town is not in a nation!"));
        }
        return nation;
    }

    /**
     * Returns the nation led by the player's town, or null after telling the player why not.
     */
    private Nation getLedNation(Player player) {
        Town town = getLedTown(player);
        if (town == null) {
            return null;
        }
        Nation nation = getTownNation(player, town);
        if (nation == null) {
            return null;
        }
        // Nation leadership belongs to a town, so the player must lead the town that leads the
        // nation.
        if (!nation.getLeader().equals(town.getName())) {
            player.sendMessage(ChatUtils.error("Your town is not the leader town of your nation!"));
            return null;
        }
        return nation;
    }

    private void notifyTownLeader(String townName, String message) {
        Town town = plugin.getTownManager().getTown(townName);
        if (town == null) {
            return;
        }
        Player leader = Bukkit.getPlayer(town.getLeader());
        // Bukkit.getPlayer finds only online players. An offline leader just misses the message
        // and nothing is queued.
        if (leader != null && leader.isOnline()) {
            leader.sendMessage(message);
        }
    }

    private void handleCreate(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatUtils.error("Please specify a nation name!"));
            return;
        }
        Town town = getLedTown(player);
        if (town == null) {
            return;
        }
        // A town may belong to only one nation.
        if (nationManager.getTownNation(town.getName()) != null) {
            player.sendMessage(ChatUtils.error("Your town is already in a nation!"));
            return;
        }

        // A false result is reported as a taken name.
        if (nationManager.createNation(args[1], town)) {
            player.sendMessage(ChatUtils.success("Nation created successfully!"));
        } else {
            player.sendMessage(ChatUtils.error("A nation with that name already exists!"));
        }
    }

    private void handleDelete(Player player) {
        Nation nation = getLedNation(player);
        if (nation == null) {
            return;
        }

        // A failed delete sends no message.
        if (nationManager.deleteNation(nation.getName())) {
            player.sendMessage(ChatUtils.success("Nation deleted successfully!"));
        }
    }

    private void handleInvite(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(TownMessages.ERROR_MISSING_TOWN_NAME);
            return;
        }
        Town town = getLedTown(player);
        if (town == null) {
            return;
        }
        Nation nation = getTownNation(player, town);
        if (nation == null) {
            return;
        }
        // Inviting needs a player who leads a town that is the nation's leader town or one of its
        // officer towns.
        if (!nation.getLeader().equals(town.getName()) && !nation.getOfficers().contains(town.getName())) {
            player.sendMessage(ChatUtils.error("Your town must be the nation's leader town or an officer town to do this!"));
            return;
        }

        Town target = plugin.getTownManager().getTown(args[1]);
        if (target == null) {
            player.sendMessage(TownMessages.ERROR_TOWN_NOT_FOUND);
            return;
        }
        if (nationManager.getTownNation(target.getName()) != null) {
            player.sendMessage(ChatUtils.error("That town is already in a nation!"));
            return;
        }

        // Invites are kept per town, so one town can hold invites from several nations at once.
        // They live only in this executor and nothing here saves them.
        pendingInvites.computeIfAbsent(target.getName(), k -> new HashSet<>()).add(nation.getName());
        notifyTownLeader(target.getName(), ChatUtils.info("Your town has been invited to join " + nation.getName()
            + ". Use /nation join " + nation.getName() + " to accept."));
        player.sendMessage(ChatUtils.info("Invitation sent to " + target.getName()));
    }

    private void handleJoin(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatUtils.error("Please specify which nation you want to join!"));
            return;
        }
        Town town = getLedTown(player);
        if (town == null) {
            return;
        }
        if (nationManager.getTownNation(town.getName()) != null) {
            player.sendMessage(ChatUtils.error("Your town is already in a nation!"));
            return;
        }

        Nation nation = nationManager.getNation(args[1]);
        if (nation == null) {
            player.sendMessage(ChatUtils.error("Nation not found!"));
            return;
        }
        Set<String> invites = pendingInvites.get(town.getName());
        // The invite is matched against the nation's stored name, not the text the player typed.
        if (invites == null || !invites.contains(nation.getName())) {
            player.sendMessage(ChatUtils.error("Your town has not been invited to join this nation!"));
            return;
        }

        if (nationManager.addMember(nation.getName(), town.getName())) {
            // Joining drops every invite the town held, not only the accepted one.
            pendingInvites.remove(town.getName());
            player.sendMessage(ChatUtils.success("Your town has joined " + nation.getName() + "!"));
        } else {
            player.sendMessage(ChatUtils.error("Nation not found!"));
        }
    }

    private void handleLeave(Player player) {
        Town town = getLedTown(player);
        if (town == null) {
            return;
        }
        Nation nation = getTownNation(player, town);
        if (nation == null) {
            return;
        }
        // The leader town cannot leave; the message points it to /nation delete instead.
        if (nation.getLeader().equals(town.getName())) {
            player.sendMessage(ChatUtils.error("As the nation's leader town, you must use /nation delete to disband the nation!"));
            return;
        }

        if (nationManager.removeMember(nation.getName(), town.getName())) {
            player.sendMessage(ChatUtils.success("Your town has left " + nation.getName() + "!"));
        }
    }

    /**
     * Returns the member town named in args[1] of the given nation, or null after telling the player why not.
     */
    private Town getMemberTown(Player player, Nation nation, String[] args) {
        Town target = plugin.getTownManager().getTown(args[1]);
        if (target == null) {
            player.sendMessage(TownMessages.ERROR_TOWN_NOT_FOUND);
            return null;
        }
        // Only this nation's members pass, so towns of other nations are reported as not in your
        // nation.
        if (!nation.getMembers().contains(target.getName())) {
            player.sendMessage(ChatUtils.error("That town is not in your nation!"));
            return null;
        }
        return target;
    }

    private void handlePromote(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(TownMessages.ERROR_MISSING_TOWN_NAME);
            return;
        }
        Nation nation = getLedNation(player);
        if (nation == null) {
            return;
        }
        Town target = getMemberTown(player, nation, args);
        if (target == null) {
            return;
        }
        // The leader town cannot be made an officer.
        if (target.getName().equals(nation.getLeader())) {
            player.sendMessage(ChatUtils.error("You cannot promote the nation's leader town!"));
            return;
        }
        if (nation.getOfficers().contains(target.getName())) {
            player.sendMessage(ChatUtils.error("That town is already an officer!"));
            return;
        }

        if (nationManager.promoteToOfficer(nation.getName(), target.getName())) {
            player.sendMessage(ChatUtils.success(target.getName() + " has been promoted to officer!"));
        }
    }

    private void handleDemote(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(TownMessages.ERROR_MISSING_TOWN_NAME);
            return;
        }
        Nation nation = getLedNation(player);
        if (nation == null) {
            return;
        }
        Town target = getMemberTown(player, nation, args);
        if (target == null) {
            return;
        }
        if (!nation.getOfficers().contains(target.getName())) {
            player.sendMessage(ChatUtils.error("That town is not an officer!"));
            return;
        }

        if (nationManager.demoteFromOfficer(nation.getName(), target.getName())) {
            player.sendMessage(ChatUtils.success(target.getName() + " has been demoted!"));
        }
    }

    private void handleKick(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(TownMessages.ERROR_MISSING_TOWN_NAME);
            return;
        }
        Town town = getLedTown(player);
        if (town == null) {
            return;
        }
        Nation nation = getTownNation(player, town);
        if (nation == null) {
            return;
        }
        Town target = getMemberTown(player, nation, args);
        if (target == null) {
            return;
        }

        // kickMember decides who may kick whom. This handler only checks that the target belongs
        // to the nation, and every refusal gets the one combined message.
        if (nationManager.kickMember(nation.getName(), target.getName(), town.getName())) {
            player.sendMessage(ChatUtils.success("Successfully kicked " + target.getName() + " from the nation!"));
        } else {
            player.sendMessage(ChatUtils.error("You cannot kick that town! Only the leader town and officer towns can kick, "
                + "the leader town cannot be kicked and officers cannot kick other officers."));
        }
    }

    private void handleInfo(Player player, String[] args) {
        Nation nation;
        // With a nation name, any player, even one without a town, may view it. Without one, the
        // nation of the player's own town is shown.
        if (args.length > 1) {
            nation = nationManager.getNation(args[1]);
            if (nation == null) {
                player.sendMessage(ChatUtils.error("Nation not found! Use /nation list to see all nations."));
                return;
            }
        } else {
            Town town = plugin.getTownManager().getPlayerTown(player.getName());
            if (town == null) {
                player.sendMessage(ChatUtils.error("You are not in a town! Specify a nation name or use /nation list to see all nations."));
                return;
            }
            nation = nationManager.getTownNation(town.getName());
            if (nation == null) {
                player.sendMessage(ChatUtils.error("Your town is not in a nation! Specify a nation name or use /nation list to see all nations."));
                return;
            }
        }

        ChatUtils.startMessageBuffer();
        player.sendMessage(ChatUtils.headerSeparator());
        player.sendMessage(ChatUtils.arrow(ChatUtils.title("Nation Information: ") +
            ChatUtils.highlight(nation.getName())));
        player.sendMessage(ChatUtils.separator());

        player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Leader Town: " + ChatColor.WHITE + nation.getLeader()));
        player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Officers: " + ChatColor.AQUA + joinOrNone(nation.getOfficers())));
        player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Member Towns " + ChatColor.GRAY + "(" +
            nation.getMembers().size() + ")" + ChatColor.GOLD + ": " + ChatColor.WHITE + joinOrNone(nation.getMembers())));

        player.sendMessage("");
        player.sendMessage(ChatUtils.highlight("Relations"));
        boolean anyRelation = false;
        for (Map.Entry<String, Nation.NationRelation> entry : nation.getRelations().entrySet()) {
            // Neutral entries are hidden. If nothing else remains, the nation is shown as neutral
            // with all.
            if (entry.getValue() == Nation.NationRelation.NEUTRAL) {
                continue;
            }
            // Relation keys are lower-cased names, so the nation is looked up to print its stored
            // name. The raw key is printed if that nation no longer exists.
            Nation other = nationManager.getNation(entry.getKey());
            String otherName = other != null ? other.getName() : entry.getKey();
            ChatColor color = entry.getValue() == Nation.NationRelation.ALLY ? ChatColor.GREEN : ChatColor.RED;
            player.sendMessage(ChatUtils.subBullet(ChatColor.WHITE + otherName + ChatColor.GRAY + ": " +
                color + entry.getValue().name().toLowerCase()));
            anyRelation = true;
        }
        if (!anyRelation) {
            player.sendMessage(ChatUtils.subBullet(ChatColor.GRAY + "Neutral with all nations"));
        }

        player.sendMessage(ChatUtils.footerSeparator());
    }

    /**
     * An empty list prints "None" rather than an empty string.
     */
    private String joinOrNone(List<String> names) {
        return names.isEmpty() ? "None" : String.join(", ", names);
    }

    private void handleList(Player player) {
        List<Nation> nations = nationManager.getAllNations();
        if (nations.isEmpty()) {
            player.sendMessage(ChatUtils.info("There are no nations created yet!"));
            return;
        }

        ChatUtils.startMessageBuffer();
        player.sendMessage(ChatUtils.headerSeparator());
        player.sendMessage(ChatUtils.arrow(ChatUtils.title("Available Nations")));
        player.sendMessage(ChatUtils.separator());

        for (Nation nation : nations) {
            String townCount = ChatColor.DARK_AQUA + "(" + nation.getMembers().size() + " towns)";
            String leaderInfo = ChatColor.GRAY + "Leader Town: " + ChatColor.WHITE + nation.getLeader();
            // The officer count is appended only when the nation has officers.
            String officerCount = !nation.getOfficers().isEmpty() ?
                ChatColor.GRAY + " | " + ChatColor.DARK_AQUA + nation.getOfficers().size() + " officers" : "";

            player.sendMessage(ChatUtils.bullet(
                ChatUtils.highlight(nation.getName()) + " " +
                townCount + " " +
                leaderInfo +
                officerCount
            ));
        }

        player.sendMessage(ChatUtils.separator());
        player.sendMessage(ChatUtils.info(
            "Use " + ChatUtils.highlight("/nation info <nation>") + ChatColor.GOLD + " for detailed information"
        ));
        player.sendMessage(ChatUtils.footerSeparator());
    }

    private void handleRelation(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatUtils.error("Usage: /nation relation <nation> <neutral|ally|enemy>"));
            return;
        }

        Nation playerNation = getLedNation(player);
        if (playerNation == null) {
            return;
        }

        Nation targetNation = nationManager.getNation(args[1]);
        if (targetNation == null) {
            player.sendMessage(ChatUtils.error("Nation not found!"));
            return;
        }

        if (targetNation.getName().equals(playerNation.getName())) {
            player.sendMessage(ChatUtils.error("You cannot set relations with your own nation!"));
            return;
        }

        // Relation types are matched case-insensitively.
        String relationType = args[2].toLowerCase();
        Nation.NationRelation relation;
        switch (relationType) {
            case "neutral":
                relation = Nation.NationRelation.NEUTRAL;
                break;
            case "ally":
                relation = Nation.NationRelation.ALLY;
                break;
            case "enemy":
                // Enemy relations are allowed unless the config key is false, and a missing key
                // counts as true. When it is false, only senders with bpt.admin may set them.
                if (!plugin.getConfig().getBoolean("relationships.allow_enemy_relations", true) &&
                    !player.hasPermission("bpt.admin")) {
                    player.sendMessage(ChatUtils.error("Only admins can set enemy relations!"));
                    return;
                }
                relation = Nation.NationRelation.ENEMY;
                break;
            default:
                player.sendMessage(ChatUtils.error("Invalid relation type! Use: neutral, ally, or enemy"));
                return;
        }

        if (relation == Nation.NationRelation.NEUTRAL) {
            // Neutral can be set immediately
            playerNation.setRelation(targetNation.getName(), Nation.NationRelation.NEUTRAL);
            targetNation.setRelation(playerNation.getName(), Nation.NationRelation.NEUTRAL);
            nationManager.saveNationData();

            player.sendMessage(ChatUtils.success("Relationship with " + targetNation.getName() + " set to neutral!"));

            // Notify the leaders of the target nation's towns
            for (String member : targetNation.getMembers()) {
                notifyTownLeader(member, ChatUtils.info(playerNation.getName() + " has set their relationship with your nation to neutral."));
            }
            return;
        }

        // For ally and enemy, require mutual consent; an answer asking another relation is a request of its own
        if (playerNation.hasRelationRequest(targetNation.getName())
                && requestedRelations.getOrDefault(List.of(targetNation, playerNation), relation) == relation) {
            // Reached when the target nation asked this nation first and the answer names the
            // relation it asked for. The request is stored on the asked side. If no asked-for
            // relation is remembered, getOrDefault returns the answer itself, so any ally or enemy
            // answer is accepted. Example: A asks B for ally. B answering "ally" lands here, while
            // B answering "enemy" becomes a new request from B to A.
            playerNation.removeRelationRequest(targetNation.getName());
            // Both sides are set so the relation stays symmetric, then saved once.
            playerNation.setRelation(targetNation.getName(), relation);
            targetNation.setRelation(playerNation.getName(), relation);
            nationManager.saveNationData();

            player.sendMessage(ChatUtils.success("You have accepted the " + relationType + " relationship with " + targetNation.getName() + "!"));

            // Notify target nation's leader town leader if online
            notifyTownLeader(targetNation.getLeader(), ChatUtils.success(playerNation.getName() + " has accepted your " + relationType + " relationship request!"));
        } else if (targetNation.hasRelationRequest(playerNation.getName())) {
            // This nation already has an unanswered request lying with the target, so a second one
            // is refused rather than replacing it.
            player.sendMessage(ChatUtils.error("You already have a pending request with this nation!"));
        } else {
            // The configured expiry is in seconds. With the default 300 the request lasts 300 *
            // 1000 = 300000 ms, five minutes from now.
            long expiryTime = System.currentTimeMillis() +
                (plugin.getConfig().getLong("relationships.request_expiry", 300L) * 1000L);

            targetNation.addRelationRequest(playerNation.getName(), expiryTime);
            // Which relation each request asked for is held only in this executor, keyed by
            // [requester, asked]. The request itself, with its expiry, is stored on the asked
            // nation and saved.
            requestedRelations.put(List.of(playerNation, targetNation), relation);
            nationManager.saveNationData();

            player.sendMessage(ChatUtils.success("Sent " + relationType + " relationship request to " + targetNation.getName() + "!"));

            // Notify target nation's leader town leader if online
            notifyTownLeader(targetNation.getLeader(), ChatUtils.info(playerNation.getName() + " wants to be " + relationType + " with your nation!"));
            notifyTownLeader(targetNation.getLeader(), ChatUtils.info("Use /nation relation " + playerNation.getName() + " " + relationType + " to accept."));
        }
    }

    private void handleRename(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatUtils.error("Usage: /nation rename <newName>"));
            return;
        }

        Nation nation = getLedNation(player);
        if (nation == null) {
            return;
        }

        String newName = args[1];
        // Checked before anything is removed, so a taken name leaves the nation untouched.
        if (nationManager.getNation(newName) != null) {
            player.sendMessage(ChatUtils.error("A nation with that name already exists!"));
            return;
        }

        // Delete old nation entry and create new one with same data
        String oldName = nation.getName();
        // These copies are taken before the loop and deleteNation, so this nation's own relations
        // and incoming requests can be put back once it is re-added under the new name.
        Map<String, Nation.NationRelation> relations = new HashMap<>(nation.getRelations());
        Map<String, Long> requests = new HashMap<>(nation.getPendingRelationRequests());
        for (Nation other : nationManager.getAllNations()) {
            // Other nations' relation and request maps are keyed by the lower-cased name, so the
            // old entry is taken out under that key and re-added under the new name. Each other
            // nation keeps its relation and its pending request from this nation.
            Nation.NationRelation relation = other.getRelations().remove(oldName.toLowerCase());
            if (relation != null) {
                other.setRelation(newName, relation);
            }
            Long expiry = other.getPendingRelationRequests().remove(oldName.toLowerCase());
            if (expiry != null) {
                other.addRelationRequest(newName, expiry);
            }
        }
        nationManager.deleteNation(oldName);
        // The same Nation object is kept and only renamed, so leader, officers and members carry
        // over.
        nation.setName(newName);
        nation.getRelations().putAll(relations);
        nation.getPendingRelationRequests().putAll(requests);
        // Invites sent under the old name stay usable: the invited town can accept them with
        // /nation join and the new name.
        for (Set<String> invites : pendingInvites.values()) {
            if (invites.remove(oldName)) {
                invites.add(newName);
            }
        }
        nationManager.addNation(nation);
        nationManager.saveNationData();

        player.sendMessage(ChatUtils.success("Successfully renamed your nation from " + oldName + " to " + newName));
    }

    private void sendHelpMessage(Player player) {
        ChatUtils.startMessageBuffer();
        player.sendMessage(ChatUtils.headerSeparator());
        player.sendMessage(ChatUtils.arrow(ChatUtils.title("Nation Commands")));
        player.sendMessage(ChatUtils.separator());

        player.sendMessage(ChatUtils.highlight("Basic Commands:"));
        player.sendMessage(ChatUtils.formatCommand("/nation create <name>", "Create a new nation led by your town"));
        player.sendMessage(ChatUtils.formatCommand("/nation delete", "Delete your nation"));
        player.sendMessage(ChatUtils.formatCommand("/nation info [nation]", "View nation information"));
        player.sendMessage(ChatUtils.formatCommand("/nation list", "List all nations"));
        player.sendMessage("");

        player.sendMessage(ChatUtils.highlight("Member Management:"));
        player.sendMessage(ChatUtils.formatCommand("/nation invite <town>", "Invite a town to your nation"));
        player.sendMessage(ChatUtils.formatCommand("/nation join <nation>", "Join a nation that invited your town"));
        player.sendMessage(ChatUtils.formatCommand("/nation leave", "Leave your current nation"));
        player.sendMessage(ChatUtils.formatCommand("/nation kick <town>", "Kick a town from your nation"));
        player.sendMessage("");

        player.sendMessage(ChatUtils.highlight("Leadership Commands:"));
        player.sendMessage(ChatUtils.formatCommand("/nation promote <town>", "Promote a member town to officer"));
        player.sendMessage(ChatUtils.formatCommand("/nation demote <town>", "Demote an officer town to member"));
        player.sendMessage(ChatUtils.formatCommand("/nation relation <nation> <neutral|ally|enemy>", "Set nation relations"));
        player.sendMessage(ChatUtils.formatCommand("/nation rename <newName>", "Rename your nation"));

        player.sendMessage(ChatUtils.footerSeparator());
    }
}
