/*
 * Suggests completions for the admin command tree, gated by the bpt.admin permission. The number
 * of typed words and the lowercased earlier words pick a candidate list, and each candidate is
 * kept only if it starts with the lowercased last word. Fixed keyword lists cover subcommands,
 * port actions, relation types and pvp toggles. Town names come from the TownManager, player names
 * from the online players, and nation names from a NationManager that is fetched from the town
 * manager's plugin on first use and then cached. Any combination that is not recognised yields an
 * empty, mutable list.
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
import org.bratevex.experimental.plugin.bpt.model.Nation;
import org.bratevex.experimental.plugin.bpt.model.Town;

/**
 * TabCompleter for administrative commands
 */
public class AdminTabCompleter implements TabCompleter {
    /**
     * Supplies town names for completion and is also the route to the plugin from which the nation
     * manager is fetched.
     */
    private final TownManager townManager;
    /**
     * Stays null until the first nation-name completion, when getNationManager fills it.
     */
    private NationManager nationManager; // Lazy loaded
    /**
     * Matching uses startsWith against lowercased input, so these entries must stay lowercase or
     * they would never match.
     */
    private final List<String> mainCommands = Arrays.asList("war", "town", "nation");
    private final List<String> warCommands = Arrays.asList("enable", "disable");
    /**
     * Offered as the second word after "town"; port, pvp and setrelation each have deeper
     * completions further down.
     */
    private final List<String> townCommands = Arrays.asList("create", "delete", "claim", "unclaim", "addmember",
            "removemember", "setleader", "promote", "demote", "setrelation", "pvp", "port");
    /**
     * Offered only as the third word of "town port".
     */
    private final List<String> portCommands = Arrays.asList("requestlist", "accept", "deny", "delete");
    private final List<String> nationCommands = Arrays.asList("create", "delete", "addtown", "removetown",
            "setleader", "promote", "demote", "setrelation");
    /**
     * Offered as the fifth word of setrelation, under both town and nation.
     */
    private final List<String> relationTypes = Arrays.asList("neutral", "ally", "enemy");
    private final List<String> pvpOptions = Arrays.asList("on", "off");

    public AdminTabCompleter(TownManager townManager) {
        this.townManager = townManager;
    }

    /**
     * Gets the nation manager, lazily loading it from the plugin
     */
    private NationManager getNationManager() {
        // The lookup is cached once it returns non-null; if the plugin still returns null, it is
        // retried on the next call.
        if (nationManager == null) {
            nationManager = townManager.getPlugin().getNationManager();
        }
        return nationManager;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Check if player has permission
        if (!sender.hasPermission("bpt.admin")) {
            // Without bpt.admin, no suggestions are given at any level, not even the first word.
            return completions;
        }

        // First level commands
        if (args.length == 1) {
            // An empty last word matches every entry, because every string starts with "".
            String input = args[0].toLowerCase();
            completions.addAll(mainCommands.stream()
                    .filter(cmd -> cmd.startsWith(input))
                    .collect(Collectors.toList()));
        }
        // Second level command params
        else if (args.length == 2) {
            String mainCommand = args[0].toLowerCase();
            String input = args[1].toLowerCase();
            // An unknown first word matches no case, so the list stays empty.
            switch (mainCommand) {
                case "war":
                    completions.addAll(warCommands.stream()
                            .filter(cmd -> cmd.startsWith(input))
                            .collect(Collectors.toList()));
                    break;
                case "town":
                    completions.addAll(townCommands.stream()
                            .filter(cmd -> cmd.startsWith(input))
                            .collect(Collectors.toList()));
                    break;
                case "nation":
                    completions.addAll(nationCommands.stream()
                            .filter(cmd -> cmd.startsWith(input))
                            .collect(Collectors.toList()));
                    break;
            }
        }
        // Third level command params
        else if (args.length == 3) {
            String mainCommand = args[0].toLowerCase();
            String subCommand = args[1].toLowerCase();
            String input = args[2].toLowerCase();

            // Town commands
            if (mainCommand.equals("town")) {
                // Each of these subcommands takes a town name as its third word.
                switch (subCommand) {
                    case "delete":
                    case "claim":
                    case "unclaim":
                    case "addmember":
                    case "removemember":
                    case "setleader":
                    case "promote":
                    case "demote":
                    case "pvp":
                        // Get town names
                        completions.addAll(townManager.getAllTowns().stream()
                                .map(Town::getName)
                                .filter(name -> name.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        break;

                    case "setrelation":
                        // First arg of setrelation could be a town
                        completions.addAll(townManager.getAllTowns().stream()
                                .map(Town::getName)
                                .filter(name -> name.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        break;
                    case "port":
                        // For port, the third word is an action rather than a town name.
                        completions.addAll(portCommands.stream()
                                .filter(cmd -> cmd.startsWith(input))
                                .collect(Collectors.toList()));
                            break;
                }
            }
            // Nation commands
            else if (mainCommand.equals("nation")) {
                switch (subCommand) {
                    case "delete":
                    case "addtown":
                    case "removetown":
                    case "setleader":
                    case "promote":
                    case "demote":
                    case "setrelation":
                        // Complete with nation names
                        completions.addAll(getNationManager().getAllNations().stream()
                                .map(Nation::getName)
                                .filter(name -> name.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        break;
                }
            }
        }
        // Fourth level command params
        else if (args.length == 4) {
            String mainCommand = args[0].toLowerCase();
            String subCommand = args[1].toLowerCase();
            // The filter uses args[3]; args[2] is the town or nation name typed earlier.
            String input = args[3].toLowerCase();

            // Town commands with 4 args
            if (mainCommand.equals("town")) {
                switch (subCommand) {
                    case "addmember":
                    case "removemember":
                    case "setleader":
                    case "promote":
                    case "demote":
                        // Complete with online players
                        completions.addAll(Bukkit.getOnlinePlayers().stream()
                                .map(Player::getName)
                                .filter(name -> name.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        break;

                    case "setrelation":
                        // Second arg of setrelation where first was town name
                        completions.addAll(townManager.getAllTowns().stream()
                                .map(Town::getName)
                                .filter(name -> !name.equals(args[2])) // don't suggest same town
                                .filter(name -> name.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        break;
                    case "pvp":
                        completions.addAll(pvpOptions.stream()
                                .filter(opt -> opt.startsWith(input))
                                .collect(Collectors.toList()));
                        break;
                }
            }
            // Nation commands with 4 args
            else if (mainCommand.equals("nation")) {
                switch (subCommand) {
                    // The fourth word of nation create is completed with town names.
                    case "create":
                        completions.addAll(townManager.getAllTowns().stream()
                                .map(Town::getName)
                                .filter(name -> name.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        break;
                    case "addtown":
                        completions.addAll(townManager.getAllTowns().stream()
                                .map(Town::getName)
                                .filter(name -> name.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        break;
                    case "removetown":
                        completions.addAll(townManager.getAllTowns().stream()
                                .map(Town::getName)
                                .filter(name -> name.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        break;

                    case "setleader":
                    case "promote":
                    case "demote":
                        // Complete with town names
                        completions.addAll(townManager.getAllTowns().stream()
                                .map(Town::getName)
                                .filter(name -> name.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        break;

                    case "setrelation":
                        // Second arg of setrelation where first was nation name
                        completions.addAll(getNationManager().getAllNations().stream()
                                .map(Nation::getName)
                                .filter(name -> !name.equals(args[2])) // don't suggest same nation
                                .filter(name -> name.toLowerCase().startsWith(input))
                                .collect(Collectors.toList()));
                        break;
                }
            }
        }
        // Fifth level command params
        else if (args.length == 5) {
            String mainCommand = args[0].toLowerCase();
            String subCommand = args[1].toLowerCase();
            String input = args[4].toLowerCase();

            // Handle setrelation commands with 5 args
            if ((mainCommand.equals("town") || mainCommand.equals("nation"))
                    && subCommand.equals("setrelation")) {
                // Relation type
                completions.addAll(relationTypes.stream()
                        .filter(type -> type.startsWith(input))
                        .collect(Collectors.toList()));
            }
        }

        // Empty when no branch matched or nothing passed the prefix filter.
        return completions;
    }
}
