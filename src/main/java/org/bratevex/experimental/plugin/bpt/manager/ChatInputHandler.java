/*
 * Collects one free-text chat reply per player for multi-step town actions. Each setup method
 * checks its preconditions, sends prompts, then registers a callback keyed by the player's UUID.
 * Chat messages passed to processInput remove that entry first, treat "cancel" as an abort, and
 * otherwise queue the callback on the server main thread with the reply. Most callbacks either act
 * through a manager or dispatch a "town ..." command as the player. The relation flow chains two
 * registrations, town name and then relation type, which works only because the entry is removed
 * before the callback runs.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bratevex.experimental.plugin.bpt.model.Territory;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

/**
 * Handles chat input for various commands
 */
public class ChatInputHandler {
    private final BurlanProTowny plugin;
    /**
     * Holds at most one request per player, because registering again overwrites the earlier
     * callback.
     */
    private final Map<UUID, PendingInput> pendingInputs = new HashMap<>();

    public ChatInputHandler(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    /**
     * Class to track player's pending input requests
     */
    private static class PendingInput {
        /**
         * Exposed through getInputType only; processInput uses just the callback.
         */
        private final InputType inputType;
        private final Consumer<String> callback;

        public PendingInput(InputType inputType, Consumer<String> callback) {
            this.inputType = inputType;
            this.callback = callback;
        }

        public InputType getInputType() {
            return inputType;
        }

        public Consumer<String> getCallback() {
            return callback;
        }
    }

    /**
     * Different types of input requests
     */
    public enum InputType {
        TOWN_CREATE,
        TOWN_JOIN,
        TOWN_RENAME,
        TOWN_DEPOSIT,
        TOWN_WITHDRAW,
        TOWN_RELATION_TOWN,
        TOWN_RELATION_TYPE
    }

    /**
     * Register a player for chat input
     */
    public void registerInput(Player player, InputType inputType, Consumer<String> callback) {
        // Replaces any request already pending for this player without notice.
        pendingInputs.put(player.getUniqueId(), new PendingInput(inputType, callback));
    }

    /**
     * Check if a player is waiting for chat input
     */
    public boolean isWaitingForInput(UUID playerUUID) {
        return pendingInputs.containsKey(playerUUID);
    }

    /**
     * Get the input type a player is waiting for
     */
    public InputType getInputType(UUID playerUUID) {
        PendingInput input = pendingInputs.get(playerUUID);
        // Returns null when the player has nothing pending.
        return input != null ? input.getInputType() : null;
    }

    /**
     * Process chat input from a player
     * @return true if the input was processed, false otherwise
     */
    public boolean processInput(Player player, String message) {
        UUID playerUUID = player.getUniqueId();

        if (!pendingInputs.containsKey(playerUUID)) {
            return false;
        }

        // The callback is read before the entry is removed, and removal happens before the
        // callback runs. This order lets a callback register a follow-up request, as
        // setupTownRelation does, without that request being wiped afterwards.
        Consumer<String> callback = pendingInputs.get(playerUUID).getCallback();

        // Clear the pending input
        clearInput(playerUUID);

        // Cancel handling
        if (message.equalsIgnoreCase("cancel")) {
            // "cancel" in any letter case drops the request without running the callback; the
            // entry is already gone, so the player's chat is no longer captured.
            player.sendMessage(ChatUtils.info("Action cancelled."));
            return true;
        }

        // Process the input on the main thread
        Bukkit.getScheduler().runTask(plugin, () -> callback.accept(message));
        // True means the message was consumed; the callback's own outcome is not known here.
        return true;
    }

    /**
     * Clear a pending input request
     */
    public void clearInput(UUID playerUUID) {
        pendingInputs.remove(playerUUID);
    }

    /**
     * Setup town creation via chat
     */
    public void setupTownCreation(Player player) {
        // The player's chunk X and Z form the key for the territory lookup.
        ChunkLocation playerChunk = new ChunkLocation(
                player.getLocation().getChunk().getX(),
                player.getLocation().getChunk().getZ()
        );
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(playerChunk);

        // The player must stand inside a known territory.
        if (!territory.isPresent()) {
            player.sendMessage(ChatUtils.error("You must be standing in a territory to create a town!"));
            return;
        }

        // Check if territory is already owned
        for (Town existingTown : plugin.getTownManager().getAllTowns()) {
            // Scans every town, so any existing owner of this territory blocks creation.
            if (existingTown.ownsTerritory(territory.get().getId())) {
                player.sendMessage(ChatUtils.error("This territory is already claimed by another town!"));
                return;
            }
        }

        player.sendMessage(ChatUtils.info("Please enter a name for your town in chat:"));
        player.sendMessage(ChatUtils.info("Type 'cancel' to cancel town creation."));

        // The territory checks above are not repeated when the name arrives; creation then depends
        // only on what createTown decides for that name and player.
        registerInput(player, InputType.TOWN_CREATE, townName -> {
            // Create the town
            boolean success = plugin.getTownManager().createTown(townName, player);
            if (success) {
                player.sendMessage(ChatUtils.success("Town " + townName + " created successfully!"));
            } else {
                player.sendMessage(ChatUtils.error("Failed to create town! The name may already be taken."));
            }
        });
    }

    /**
     * Setup town joining via chat
     */
    public void setupTownJoin(Player player) {
        // Check if player is already in a town
        if (plugin.getTownManager().getPlayerTown(player.getName()) != null) {
            // A player already in a town gets no prompt and no pending request.
            player.sendMessage(ChatUtils.error("You are already in a town!"));
            return;
        }

        // Get a list of available towns
        StringBuilder townList = new StringBuilder(ChatUtils.info("Available towns:") + "\n");
        // The list is sent as one multi-line message; with no towns, only the header is shown.
        for (Town town : plugin.getTownManager().getAllTowns()) {
            townList.append(ChatUtils.bullet(ChatColor.YELLOW + town.getName())).append("\n");
        }
        player.sendMessage(townList.toString());
        player.sendMessage(ChatUtils.info("Enter the name of the town you want to join:"));
        player.sendMessage(ChatUtils.info("Type 'cancel' to cancel."));

        // The callback checks only that the name resolves to a town. It then dispatches "town join
        // <name>" as if the player typed it, so the joining rules are those of that command.
        registerInput(player, InputType.TOWN_JOIN, townName -> {
            // Find the town
            Town town = plugin.getTownManager().getTown(townName);
            if (town == null) {
                player.sendMessage(ChatUtils.error("Town not found!"));
                return;
            }

            // Join the town
            player.performCommand("town join " + townName);
        });
    }

    /**
     * Setup town rename via chat
     */
    public void setupTownRename(Player player) {
        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(ChatUtils.error("You are not in a town!"));
            return;
        }

        // Leadership is checked by exact player-name equality.
        if (!town.getLeader().equals(player.getName())) {
            player.sendMessage(ChatUtils.error("Only the town leader can rename the town!"));
            return;
        }

        player.sendMessage(ChatUtils.info("Enter a new name for your town:"));
        player.sendMessage(ChatUtils.info("Type 'cancel' to cancel."));

        // The typed text is passed verbatim as the rest of the command line.
        registerInput(player, InputType.TOWN_RENAME, newName -> {
            // Rename the town
            player.performCommand("town rename " + newName);
        });
    }

    /**
     * Setup town deposit via chat
     */
    public void setupTownDeposit(Player player) {
        Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
        if (playerTown == null) {
            player.sendMessage(ChatUtils.error("You are not in a town!"));
            return;
        }

        // Both the leader and officers may deposit.
        if (!playerTown.getLeader().equals(player.getName()) && !playerTown.getOfficers().contains(player.getName())) {
            player.sendMessage(ChatUtils.error("Only town leaders and officers can deposit funds!"));
            return;
        }

        player.sendMessage(ChatUtils.info("How much would you like to deposit?"));
        player.sendMessage(ChatUtils.bullet("Type a number to deposit that amount"));
        player.sendMessage(ChatUtils.bullet("Type 'cancel' to cancel"));

        // Only whole numbers are accepted. Inputs such as "12.5", "abc", or a value beyond int
        // range all throw NumberFormatException and get the "valid number" error.
        registerInput(player, InputType.TOWN_DEPOSIT, response -> {
            try {
                int amount = Integer.parseInt(response);

                if (amount <= 0) {
                    player.sendMessage(ChatUtils.error("Amount must be greater than 0."));
                    return;
                }

                // Deposit the amount
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (plugin.getTownUpkeepManager().deposit(player, amount)) {
                        player.sendMessage(ChatUtils.success("Successfully deposited " + amount + " into the town bank."));
                    } else {
                        player.sendMessage(ChatUtils.error("Failed to deposit. Make sure you have enough items and permissions."));
                    }
                });
            } catch (NumberFormatException e) {
                player.sendMessage(ChatUtils.error("Please enter a valid number."));
            }
        });
    }

    /**
     * Setup town withdraw via chat
     */
    public void setupTownWithdraw(Player player) {
        Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
        if (playerTown == null) {
            player.sendMessage(ChatUtils.error("You are not in a town!"));
            return;
        }

        player.sendMessage(ChatUtils.info("How much would you like to withdraw?"));
        // The balance is shown as of prompt time and is re-read when the reply arrives.
        player.sendMessage(ChatUtils.info("Current balance: " + playerTown.getBalance()));
        player.sendMessage(ChatUtils.bullet("Type a number to withdraw that amount"));
        player.sendMessage(ChatUtils.bullet("Type 'cancel' to cancel"));

        registerInput(player, InputType.TOWN_WITHDRAW, response -> {
            try {
                int amount = Integer.parseInt(response);

                if (amount <= 0) {
                    player.sendMessage(ChatUtils.error("Amount must be greater than 0."));
                    return;
                }

                // The balance is checked against the town captured at setup, read at reply time.
                // For example, with a balance of 100, a reply of 150 is rejected before anything
                // is scheduled.
                if (amount > playerTown.getBalance()) {
                    player.sendMessage(ChatUtils.error("Your town only has " + playerTown.getBalance() + " in the bank."));
                    return;
                }

                // Withdraw the amount
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Whether the withdrawal succeeds is decided by the upkeep manager; the
                    // message only reports its boolean.
                    if (plugin.getTownUpkeepManager().withdraw(player, amount)) {
                        player.sendMessage(ChatUtils.success("Successfully withdrew " + amount + " from the town bank."));
                    } else {
                        player.sendMessage(ChatUtils.error("Failed to withdraw. Make sure you have enough space in your inventory."));
                    }
                });
            } catch (NumberFormatException e) {
                player.sendMessage(ChatUtils.error("Please enter a valid number."));
            }
        });
    }

    /**
     * Setup town relation setting via chat
     */
    public void setupTownRelation(Player player) {
        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(ChatUtils.error("You are not in a town!"));
            return;
        }

        if (!town.getLeader().equals(player.getName()) && !town.getOfficers().contains(player.getName())) {
            player.sendMessage(ChatUtils.error("Only town leaders and officers can manage relations!"));
            return;
        }

        // Get a list of available towns
        StringBuilder townList = new StringBuilder(ChatUtils.info("Available towns:") + "\n");
        for (Town otherTown : plugin.getTownManager().getAllTowns()) {
            // The player's own town is omitted by exact name comparison.
            if (!otherTown.getName().equals(town.getName())) {
                townList.append(ChatUtils.bullet(ChatColor.YELLOW + otherTown.getName())).append("\n");
            }
        }
        player.sendMessage(townList.toString());
        player.sendMessage(ChatUtils.info("Enter the name of the town you want to set relations with:"));
        player.sendMessage(ChatUtils.info("Type 'cancel' to cancel."));

        // The first reply resolves the target town, then registers a second request for the
        // relation type on the same player.
        registerInput(player, InputType.TOWN_RELATION_TOWN, targetTownName -> {
            // Find the target town
            Town targetTown = plugin.getTownManager().getTown(targetTownName);
            if (targetTown == null) {
                player.sendMessage(ChatUtils.error("Town not found!"));
                return;
            }

            // Guards against the player typing their own town's name, even though it was left out
            // of the list.
            if (targetTown.getName().equals(town.getName())) {
                player.sendMessage(ChatUtils.error("You cannot set relations with your own town!"));
                return;
            }

            player.sendMessage(ChatUtils.info("Enter the type of relation (neutral, ally, enemy):"));
            player.sendMessage(ChatUtils.info("Type 'cancel' to cancel."));

            // The type is validated case-insensitively but passed on as typed, so "Ally" reaches
            // "town relation <name> Ally" unchanged, along with the target name exactly as
            // entered.
            registerInput(player, InputType.TOWN_RELATION_TYPE, relationType -> {
                // Validate relation type
                if (!relationType.equalsIgnoreCase("neutral") &&
                    !relationType.equalsIgnoreCase("ally") &&
                    !relationType.equalsIgnoreCase("enemy")) {
                    player.sendMessage(ChatUtils.error("Invalid relation type! Must be neutral, ally, or enemy."));
                    return;
                }

                // Set the relation
                player.performCommand("town relation " + targetTownName + " " + relationType);
            });
        });
    }
}
