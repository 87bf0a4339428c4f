package org.bratevex.experimental.plugin.bpt.listener;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Town;

/**
 * Awards power to players and their towns for time online. Each session start is tracked by player
 * name.
 */
public class PlayerPowerListener implements Listener {
    private final BurlanProTowny plugin;
    private final Map<String, Long> playerJoinTimes;
    private int taskId;
    
    public PlayerPowerListener(BurlanProTowny plugin) {
        this.plugin = plugin;
        this.playerJoinTimes = new HashMap<>();
        // Players already online when the plug-in is enabled count from now
        for (Player player : Bukkit.getOnlinePlayers()) {
            // These players are seeded here because their join events have already fired.
            playerJoinTimes.put(player.getName(), System.currentTimeMillis());
        }
        // The repeating task starts in the constructor, so cleanup() has to run on disable to
        // cancel it.
        startPowerUpdateTask();
    }
    
    private void startPowerUpdateTask() {
        // Update player power every minute (1200 ticks)
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            long currentTime = System.currentTimeMillis();
            double gainAmount = plugin.getConfig().getDouble("power.player.gain_amount", 1.0);
            // The config value is in seconds, so the default of 60 becomes 60000 ms. The task runs
            // every 1200 ticks and grants at most one gain per run for each player, however many
            // intervals have passed.
            long gainInterval = plugin.getConfig().getLong("power.player.gain_interval", 60) * 1000;
            
            for (Player player : Bukkit.getOnlinePlayers()) {
                String playerName = player.getName();
                Long joinTime = playerJoinTimes.get(playerName);
                
                if (joinTime != null) {
                    long playedTime = currentTime - joinTime;
                    
                    // Update player's total playtime
                    plugin.getPlayerDataManager().updatePlaytime(playerName);
                    
                    // Check if they've played long enough for a power gain
                    if (playedTime >= gainInterval) {
                        // Player and town power both rise by the same amount, and town data is
                        // saved once for each player who gains.
                        plugin.getPlayerDataManager().addPower(playerName, gainAmount);
                        
                        // Update player power in town
                        Town town = plugin.getTownManager().getPlayerTown(playerName);
                        if (town != null) {
                            town.addPower(gainAmount);
                            plugin.getTownManager().saveTownData();
                        }
                        
                        // Reset the join time for next gain
                        playerJoinTimes.put(playerName, currentTime);
                    }
                }
            }
        }, 1200L, 1200L); // Run every minute
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Record the join time when the player joins
        playerJoinTimes.put(event.getPlayer().getName(), System.currentTimeMillis());
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        String playerName = event.getPlayer().getName();
        // remove() ends the session, so a quit with no recorded start awards nothing.
        Long joinTime = playerJoinTimes.remove(playerName);
        
        if (joinTime != null) {
            // Calculate final playtime and award any remaining power
            long currentTime = System.currentTimeMillis();
            // Integer division truncates, so 119999 ms gives 1.
            long playedMinutes = (currentTime - joinTime) / 60000; // Convert to minutes
            
            // Update player's total playtime
            plugin.getPlayerDataManager().updatePlaytime(playerName);
            
            // Check if they've played long enough since last gain for additional power
            long gainInterval = plugin.getConfig().getLong("power.player.gain_interval", 60);
            if (playedMinutes >= gainInterval) {
                double gainAmount = plugin.getConfig().getDouble("power.player.gain_amount", 1.0);
                // Only whole intervals count. With an interval of 60, a value of 150 gives 2
                // gains.
                long powerGains = playedMinutes / gainInterval;
                double totalGain = gainAmount * powerGains;
                
                // Add the final power gain
                plugin.getPlayerDataManager().addPower(playerName, totalGain);
                
                // Update player power in town
                Town town = plugin.getTownManager().getPlayerTown(playerName);
                if (town != null) {
                    town.addPower(totalGain);
                    plugin.getTownManager().saveTownData();
                }
            }
        }
    }
    
    public void cleanup() {
        // Stops the repeating task started in the constructor and forgets all session starts.
        Bukkit.getScheduler().cancelTask(taskId);
        playerJoinTimes.clear();
    }
}
