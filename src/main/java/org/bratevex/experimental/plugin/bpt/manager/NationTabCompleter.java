/*
 * Supplies tab-completion suggestions for the nation command, choosing candidates by how many
 * arguments have been typed. The first argument is matched against a fixed subcommand list. The
 * second argument offers nation names or town names, depending on the subcommand and on the rank
 * the sender's town holds in its nation. The third argument offers relation types, but only for
 * "relation". Non-player senders get an empty list, and the class only reads from NationManager
 * and, through the plugin, from the town manager.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.model.Nation;
import org.bratevex.experimental.plugin.bpt.model.Town;

public class NationTabCompleter implements TabCompleter {
    private final NationManager nationManager;
    /**
     * Subcommands offered for the first argument; they are stored in lowercase so a prefix test
     * against the lowercased input is enough.
     */
    private final List<String> commands = Arrays.asList(
        "create", "delete", "invite", "join", "leave", "promote", "demote",
        "info", "list", "kick", "relation", "rename"
    );
    /**
     * Offered only as the third argument of "relation".
     */
    private final List<String> relationTypes = Arrays.asList(
        "neutral", "ally", "enemy"
    );

    public NationTabCompleter(NationManager nationManager) {
        this.nationManager = nationManager;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // One list is filled and returned by every branch; it stays empty for "create", for
        // unknown subcommands and when more than three arguments are typed.
        List<String> completions = new ArrayList<>();
        
        // A sender that is not a player has no town to look up, so it gets no suggestions at all.
        if (!(sender instanceof Player player)) {
            return completions;
        }

        // This is looked up once for all branches and is null when the player belongs to no town,
        // so each branch that uses it checks it first.
        Town playerTown = nationManager.getPlugin().getTownManager().getPlayerTown(player.getName());
        
        if (args.length == 1) {
            // Complete subcommands
            String input = args[0].toLowerCase();
            // Example: the input "De" is lowercased to "de" and yields "delete" and "demote".
            completions.addAll(commands.stream()
                .filter(cmd -> cmd.startsWith(input))
                .collect(Collectors.toList()));
        } else if (args.length == 2) {
            // Complete subcommand arguments
            String subCommand = args[0].toLowerCase();
            // Matching ignores case because the input is lowercased here and each candidate is
            // lowercased inside its filter, while suggestions keep their stored case.
            String input = args[1].toLowerCase();
            
            switch (subCommand) {
                case "join":
                case "info":
                case "relation":
                    // Complete nation names
                    Nation playerNation = playerTown != null ? 
                        nationManager.getTownNation(playerTown.getName()) : null;
                    
                    // Every nation name matching the prefix is offered; for "relation" the
                    // sender's own nation is dropped, so with an own nation "Avalon" and input "a"
                    // only the other nations starting with "a" appear.
                    completions.addAll(nationManager.getAllNations().stream()
                        .map(Nation::getName)
                        .filter(name -> {
                            // playerNation is null when the sender has no town or the town has no
                            // nation, and then only the prefix test applies.
                            if (subCommand.equals("relation") && playerNation != null) {
                                // Don't suggest player's own nation for relation command
                                return !name.equals(playerNation.getName()) && 
                                       name.toLowerCase().startsWith(input);
                            }
                            return name.toLowerCase().startsWith(input);
                        })
                        .collect(Collectors.toList()));
                    break;
                    
                case "invite": {
                    // Complete town names for invite
                    if (playerTown != null) {
                        Nation nation = nationManager.getTownNation(playerTown.getName());
                        // Leader and officers are compared with the town's name, so nation ranks
                        // belong to towns. Only a leading or officer town gets suggestions, and
                        // only towns that are not yet in any nation are offered.
                        if (nation != null && (nation.getLeader().equals(playerTown.getName()) || 
                            nation.getOfficers().contains(playerTown.getName()))) {
                            completions.addAll(nationManager.getPlugin().getTownManager()
                                .getAllTowns().stream()
                                .map(Town::getName)
                                .filter(name -> nationManager.getTownNation(name) == null)
                                .filter(name -> name.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        }
                    }
                    break;
                }
                    
                case "promote":
                case "demote":
                case "kick": {
                    // Complete town names for promote/demote/kick
                    if (playerTown != null) {
                        Nation nation = nationManager.getTownNation(playerTown.getName());
                        // Unlike invite, these three subcommands suggest nothing unless the
                        // sender's town is the nation leader.
                        if (nation != null && nation.getLeader().equals(playerTown.getName())) {
                            // Promote offers members that are not officers, demote offers the
                            // officers, and kick offers every member except the leader town.
                            if (subCommand.equals("promote")) {
                                // Suggest non-officer members
                                completions.addAll(nation.getMembers().stream()
                                    .filter(member -> !nation.getOfficers().contains(member))
                                    .filter(member -> member.toLowerCase().startsWith(input))
                                    .collect(Collectors.toList()));
                            } else if (subCommand.equals("demote")) {
                                // Suggest officers
                                completions.addAll(nation.getOfficers().stream()
                                    .filter(officer -> officer.toLowerCase().startsWith(input))
                                    .collect(Collectors.toList()));
                            } else if (subCommand.equals("kick")) {
                                // Suggest all members except leader
                                completions.addAll(nation.getMembers().stream()
                                    .filter(member -> !member.equals(nation.getLeader()))
                                    .filter(member -> member.toLowerCase().startsWith(input))
                                    .collect(Collectors.toList()));
                            }
                        }
                    }
                    break;
                }
                    
                // No name is suggested for a new nation; subcommands with no case here also leave
                // the list empty.
                case "create":
                    // No suggestions for nation name
                    break;
            }
        } else if (args.length == 3) {
            // Complete third argument
            String subCommand = args[0].toLowerCase();
            String input = args[2].toLowerCase();
            
            // Only "relation" takes a third argument, completed from the relation types by prefix.
            if (subCommand.equals("relation")) {
                completions.addAll(relationTypes.stream()
                    .filter(type -> type.startsWith(input))
                    .collect(Collectors.toList()));
            }
        }
        
        return completions;
    }
}
