/*
 * Supplies tab-completion suggestions for the town command, based on how many arguments have been
 * typed. The first argument is matched against a fixed subcommand list. The second depends on the
 * subcommand and draws from town names, online players, the sender's town members, or small fixed
 * option lists. The third covers port teleport targets and relation types. Each match is a prefix
 * test against the lowercased input, and senders that are not players get an empty list.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.model.Nation;
import org.bratevex.experimental.plugin.bpt.model.Port;
import org.bratevex.experimental.plugin.bpt.model.Town;

public class TownTabCompleter implements TabCompleter {
    private final TownManager townManager;
    /**
     * Filtering keeps stream order, so suggestions appear in the order of this list.
     */
    private final List<String> commands = Arrays.asList(
        "create", "delete", "invite", "join", "leave", "promote", "demote",
        "info", "list", "map", "minimap", "claim", "unclaim", "kick",
        "relation", "pvp", "income", "deposit", "withdraw", "rename",
        "setleader", "annex", "port", "setspawn", "spawn", "home"
    );

    private final List<String> relationTypes = Arrays.asList("neutral", "ally", "enemy");
    private final List<String> pvpOptions = Arrays.asList("on", "off");
    private final List<String> portCommands = Arrays.asList("create", "tp");

    public TownTabCompleter(TownManager townManager) {
        this.townManager = townManager;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Many branches look up the sender's own name or town, so console and other non-player
        // senders get the empty, still-mutable list.
        if (!(sender instanceof Player player)) {
            return completions;
        }

        if (args.length == 1) {
            // First argument - subcommands
            String input = args[0].toLowerCase();
            // Example: typing "De" becomes "de" and matches "delete", "demote" and "deposit".
            completions.addAll(commands.stream()
                .filter(cmd -> cmd.startsWith(input))
                .collect(Collectors.toList()));
        } 
        else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            String input = args[1].toLowerCase();

            switch (subCommand) {
                // This branch replaces the list rather than appending to it. If the player has no
                // town, "relation" lists every town, including none excluded.
                case "join", "info", "relation" -> {
                    // Show towns; the relation command leaves out the player's own town
                    Town playerTown = townManager.getPlayerTown(player.getName());
                    completions = townManager.getAllTowns().stream()
                        .map(Town::getName)
                        .filter(town -> {
                            // The own-town exclusion compares names exactly, while the prefix test
                            // below uses the lowercased name.
                            if (subCommand.equals("relation") && playerTown != null) {
                                return !town.equals(playerTown.getName()) && town.toLowerCase().startsWith(input);
                            }
                            return town.toLowerCase().startsWith(input);
                        })
                        .collect(Collectors.toList());
                }
                // Each online player whose name matches costs one getPlayerTown lookup to drop
                // those who already belong to a town.
                case "invite" -> {
                    // Suggest online players who don't have towns
                    completions.addAll(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .filter(name -> townManager.getPlayerTown(name) == null)
                        .collect(Collectors.toList()));
                }

                case "promote", "demote", "kick", "setleader" -> {
                    // The test below depends on && binding tighter than ||, so it reads as leader
                    // OR (officer AND kick). A player without a town gets no suggestions here.
                    Town town = townManager.getPlayerTown(player.getName());
                    // Leaders get all of these; officers only get kick
                    if (town != null && (town.getLeader().equals(player.getName()) || 
                            town.getOfficers().contains(player.getName()) && subCommand.equals("kick"))) {
                        // For kick, the leader is never offered, and officers are offered only
                        // when the sender is the leader, so an officer sees only plain members.
                        // Promote offers members not already officers, and demote offers the
                        // current officer list.
                        if (subCommand.equals("promote")) {
                            // Members who can be promoted
                            completions.addAll(town.getMembers().stream()
                                .filter(member -> !town.getOfficers().contains(member))
                                .filter(member -> member.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        } else if (subCommand.equals("demote")) {
                            // Officers who can be demoted
                            completions.addAll(town.getOfficers().stream()
                                .filter(officer -> officer.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        } else if (subCommand.equals("kick")) {
                            // Members who can be kicked
                            completions.addAll(town.getMembers().stream()
                                .filter(member -> !member.equals(town.getLeader()))
                                .filter(member -> !town.getOfficers().contains(member) || 
                                    town.getLeader().equals(player.getName()))
                                .filter(member -> member.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        } else if (subCommand.equals("setleader")) {
                            // Members who can become leader
                            completions.addAll(town.getMembers().stream()
                                .filter(member -> !member.equals(town.getLeader()))
                                .filter(member -> member.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        }
                    }
                }

                // Fixed on/off choices, matched by prefix.
                case "pvp" -> completions = pvpOptions.stream()
                        .filter(option -> option.startsWith(input))
                        .collect(Collectors.toList());

                // The second word of "port" picks the port action. Its third argument is handled
                // in the three-argument branch.
                case "port" -> {
                    completions = portCommands.stream()
                        .filter(cmd -> cmd.startsWith(input))
                        .collect(Collectors.toList());
                }
            }
        }
        else if (args.length == 3) {
            String subCommand = args[0].toLowerCase();
            String portCommand = args[1].toLowerCase();
            String input = args[2].toLowerCase();

            // Teleport targets are ports of the player's own town, its allies and its nation's
            // members. Collecting the town names in a Set lists a town that is both an ally and a
            // nation member only once.
            if (subCommand.equals("port") && portCommand.equals("tp")) {
                Town playerTown = townManager.getPlayerTown(player.getName());
                // A player without a town gets no port suggestions.
                if (playerTown != null) {
                    Set<String> allowedTowns = new HashSet<>();
                    allowedTowns.add(playerTown.getName()); // Include own town
                    
                    // Add allied towns
                    playerTown.getRelations().forEach((townName, relation) -> {
                        // The relation map can name towns that getTown no longer finds. Those are
                        // skipped, and the name stored is the one read from the town object.
                        if (relation == Town.TownRelation.ALLY && townManager.getTown(townName) != null) {
                            allowedTowns.add(townManager.getTown(townName).getName());
                        }
                    });

                    // Add nation towns if player is in a nation
                    Nation playerNation = townManager.getPlugin().getNationManager().getTownNation(playerTown.getName());
                    if (playerNation != null) {
                        // The nation's member names are added as town names, so their ports are
                        // looked up like any other allowed town.
                        allowedTowns.addAll(playerNation.getMembers());
                    }

                    // Get all ports from allowed towns
                    completions.addAll(allowedTowns.stream()
                        .flatMap(townName -> townManager.getPlugin().getPortManager().getTownPorts(townName).stream())
                        .map(Port::getName)
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .collect(Collectors.toList()));
                }
            }

            // This check stands apart from the port branch. It overwrites the list with relation
            // types whatever the second argument is, for example "relation Foo al" gives "ally".
            if (subCommand.equals("relation")) {
                completions = relationTypes.stream()
                    .filter(type -> type.startsWith(input))
                    .collect(Collectors.toList());
            }
        }

        // The list may be empty, which offers no suggestions.
        return completions;
    }
}
