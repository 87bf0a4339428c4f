/*
 * Charges every town a periodic upkeep in an item currency taken from its balance, and moves that
 * currency between a leader's or officer's inventory and the town balance. A task repeating every
 * 20 ticks adds one to a counter. When the counter reaches the configured interval in seconds, it
 * collects upkeep, resets the counter and saves the collection time to a JSON file in the data
 * folder. At startup the saved time seeds the counter, so time elapsed across restarts counts
 * toward the next collection. The constructor loads the timer before starting the task, so the
 * seed is in place before the first tick.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

public class TownUpkeepManager {
    private final BurlanProTowny plugin;
    /**
     * Seconds counted since the last collection, one per task run.
     */
    private int counter;
    private final Material currency;
    private final File timerFile;
    private final Gson gson;
    private long lastCollectionTime;

    public TownUpkeepManager(BurlanProTowny plugin) {
        this.plugin = plugin;
        this.counter = 0;
        // Material.valueOf needs the exact constant name and throws IllegalArgumentException
        // otherwise, so a bad configured name stops construction.
        this.currency = Material.valueOf(plugin.getConfig().getString("upkeep.currency.material", "EMERALD"));
        this.timerFile = new File(plugin.getDataFolder(), "upkeep_timer.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        
        loadTimer();
        startUpkeepTask();
    }

    private void loadTimer() {
        // On first run the current time is stored, so the first collection comes a full interval
        // later.
        if (!timerFile.exists()) {
            lastCollectionTime = System.currentTimeMillis();
            saveTimer();
            return;
        }

        try (Reader reader = new FileReader(timerFile)) {
            TimerData data = gson.fromJson(reader, TimerData.class);
            if (data != null) {
                this.lastCollectionTime = data.lastCollectionTime;
                // Calculate how many seconds have passed since last collection
                long currentTime = System.currentTimeMillis();
                // Example: a last collection 3,600,000 ms ago gives 3600 seconds. With an 86400
                // interval, the next collection comes 82800 seconds later.
                long secondsPassed = (currentTime - lastCollectionTime) / 1000;
                // The cap keeps a long downtime to a single collection on the first tick, because
                // the counter then reaches the interval plus one.
                counter = (int) Math.min(secondsPassed, plugin.getConfig().getInt("upkeep.interval", 86400));
            } else {
                // Gson returns null for an empty file. The counter stays 0, restarting a full
                // interval.
                lastCollectionTime = System.currentTimeMillis();
            }
        } catch (IOException e) {
            // After a read failure the counter also stays 0, so a whole interval must pass before
            // collecting.
            plugin.getLogger().severe("Failed to load upkeep timer: " + e.getMessage());
            lastCollectionTime = System.currentTimeMillis();
        }
    }

    private void saveTimer() {
        // The folder is created first so that FileWriter does not fail on a missing directory.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        try (Writer writer = new FileWriter(timerFile)) {
            TimerData data = new TimerData();
            data.lastCollectionTime = lastCollectionTime;
            gson.toJson(data, writer);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save upkeep timer: " + e.getMessage());
        }
    }

    /**
     * Gson maps this field by name, giving a file of the form {"lastCollectionTime": millis}.
     */
    private static class TimerData {
        long lastCollectionTime;
    }

    private void startUpkeepTask() {
        // When upkeep is disabled, no task runs, though the constructor still loads or creates the
        // timer file.
        if (!plugin.getConfig().getBoolean("upkeep.enabled", true)) {
            return;
        }

        long tickInterval = 20L; // Check every second

        // The interval is re-read from config on every run, so a changed value applies to the
        // running count.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            counter++;
            
            int interval = plugin.getConfig().getInt("upkeep.interval", 86400);
            if (counter >= interval) {
                // Collection happens before the reset and timestamp, and the timestamp is saved at
                // once so a restart resumes from this collection.
                collectUpkeep();
                counter = 0;
                lastCollectionTime = System.currentTimeMillis();
                saveTimer();
            }
        }, tickInterval, tickInterval);
    }

    private void collectUpkeep() {
        double multiplier = plugin.getConfig().getDouble("upkeep.multiplier", 0.1);
        boolean deleteTownOnFailure = plugin.getConfig().getBoolean("upkeep.delete_town_on_failure", true);

        for (Town town : plugin.getTownManager().getAllTowns()) {
            // Example: calculateUpkeep of 25 with a multiplier of 0.1 gives 2.5. Math.ceil turns
            // it into 3 items, so any fraction is rounded up.
            double upkeepCost = town.calculateUpkeep() * multiplier;
            int requiredAmount = (int) Math.ceil(upkeepCost);

            // The balance is compared with the rounded amount, so a town holding exactly 3 pays in
            // the example above.
            if (town.getBalance() >= requiredAmount) {
                town.removeBalance(requiredAmount);
                // Town data is saved after each town that pays.
                plugin.getTownManager().saveTownData();
                
                String message = ChatUtils.info(
                    "Your town has paid " + requiredAmount + " " + currency.name() + 
                    " in upkeep. Remaining balance: " + town.getBalance()
                );
                notifyTownMembers(town, message);
            } else {
                if (deleteTownOnFailure) {
                    // Members are told before deletion, while the town's leader and officers can
                    // still be read.
                    String message = ChatUtils.error("Your town has been deleted due to insufficient funds for upkeep!");
                    notifyTownMembers(town, message);
                    plugin.getTownManager().deleteTown(town.getName());
                } else {
                    String message = ChatUtils.error(
                        "Your town could not pay the upkeep of " + requiredAmount + " " + currency.name() + "!"
                    );
                    notifyTownMembers(town, message);
                }
            }
        }
    }

    /**
     * Only the leader and officers are messaged, and only those online at that moment. Other
     * members and offline players receive nothing.
     */
    private void notifyTownMembers(Town town, String message) {
        // Only notify leader if online
        Player leader = Bukkit.getPlayer(town.getLeader());
        if (leader != null && leader.isOnline()) {
            leader.sendMessage(message);
        }

        // Only notify officers if they're online
        for (String officer : town.getOfficers()) {
            Player officerPlayer = Bukkit.getPlayer(officer);
            if (officerPlayer != null && officerPlayer.isOnline()) {
                officerPlayer.sendMessage(message);
            }
        }
    }

    /**
     * Returns false for a non-positive amount, a player with no town, a sender who is neither
     * leader nor officer, or too few currency items. On success the items are taken before the
     * balance is credited and saved.
     */
    public boolean deposit(Player player, int amount) {
        if (amount <= 0) return false;
        
        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) return false;
        
        if (!town.getLeader().equals(player.getName()) && 
            !town.getOfficers().contains(player.getName())) {
            return false;
        }

        ItemStack currencyItem = new ItemStack(currency);
        // containsAtLeast counts matching items across all stacks, using a one-item stack as the
        // pattern. Its amount is set to the full count only afterwards, for removal.
        if (!player.getInventory().containsAtLeast(currencyItem, amount)) {
            return false;
        }

        currencyItem.setAmount(amount);
        player.getInventory().removeItem(currencyItem);
        town.addBalance(amount);
        plugin.getTownManager().saveTownData();
        return true;
    }

    public boolean withdraw(Player player, int amount) {
        if (amount <= 0) return false;
        
        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) return false;
        
        if (!town.getLeader().equals(player.getName()) && 
            !town.getOfficers().contains(player.getName())) {
            return false;
        }

        // When removeBalance reports false, the method returns before any items are given.
        if (!town.removeBalance(amount)) {
            return false;
        }

        ItemStack currencyItem = new ItemStack(currency, amount);
        // addItem returns the stacks that did not fit. Example: withdrawing 100 with 36 left over
        // removes the 64 that were added and refunds all 100 to the town.
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(currencyItem);
        if (!leftover.isEmpty()) {
            // If inventory is full, take back what was added and refund the town
            int notAdded = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
            if (amount > notAdded) {
                player.getInventory().removeItem(new ItemStack(currency, amount - notAdded));
            }
            town.addBalance(amount);
            return false;
        }
        
        // Town data is saved only when every item reached the inventory.
        plugin.getTownManager().saveTownData();
        return true;
    }
}
