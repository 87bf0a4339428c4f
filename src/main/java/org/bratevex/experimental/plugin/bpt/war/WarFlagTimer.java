/*
 * Runs a countdown for one territory capture at a flag location, shown as a boss bar to players
 * near the flag and announced in chat. The constructor reads the capture time and display range
 * from config, builds the bar and registers the instance in a static map keyed by the flag
 * location. start must then be called to broadcast the start and schedule a once-per-second task.
 * The task either ends in completeCapture, which gives the territory to the capturing town, or is
 * stopped through cancel or removeTimer; both paths stop the task, clear the bar and drop the map
 * entry.
 */
package org.bratevex.experimental.plugin.bpt.war;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

public class WarFlagTimer {
    private final BurlanProTowny plugin;
    private final Location flagLocation;
    private final Town capturingTown;
    private final Town defendingTown;
    private final int territoryId;
    private final BossBar bossBar;
    private final int captureTime; // in seconds
    private final int displayRange; // in blocks
    private int timeLeft;
    private BukkitRunnable timerTask;
    /**
     * Shared by all instances; an entry is added in the constructor even if start is never called,
     * and a new timer at an equal location replaces the earlier entry.
     */
    private static final Map<Location, WarFlagTimer> activeTimers = new HashMap<>();
    
    public WarFlagTimer(BurlanProTowny plugin, Location flagLocation, Town capturingTown, Town defendingTown, int territoryId) {
        this.plugin = plugin;
        this.flagLocation = flagLocation;
        this.capturingTown = capturingTown;
        this.defendingTown = defendingTown;
        this.territoryId = territoryId;
        // With the default of 300 seconds the title shows 5:00 (300 / 60 = 5, 300 % 60 = 0).
        this.captureTime = plugin.getConfig().getInt("war.flags.capture_time", 300);
        this.displayRange = plugin.getConfig().getInt("war.flags.display_range", 50);
        this.timeLeft = captureTime;
        
        // Create a new boss bar with detailed information
        String bossBarTitle = String.format(
            "§c%s §6is capturing territory §e#%d §6at §e(X: %d, Z: %d) §6from §c%s §6- §e%d:%02d §6remaining",
            capturingTown.getName(), territoryId,
            flagLocation.getBlockX(), flagLocation.getBlockZ(),
            defendingTown.getName(),
            timeLeft / 60, timeLeft % 60
        );
        // The bar has no viewers yet; the scheduled task adds and removes players each second.
        this.bossBar = Bukkit.createBossBar(bossBarTitle, BarColor.RED, BarStyle.SEGMENTED_20);
        
        // Add to active timers
        activeTimers.put(flagLocation, this);
    }
    
    public void start() {
        // Broadcast initial message
        String startMessage = String.format(
            "%s\n" + ChatUtils.arrow(ChatUtils.title("Territory Capture Started")) + "\n"
                + ChatUtils.separator() + "\n"
                + ChatUtils.bullet("§6Attacking Town: §c%s") + "\n"
                + ChatUtils.bullet("§6Defending Town: §c%s") + "\n"
                + ChatUtils.bullet("§6Territory: §e#%d") + "\n"
                + ChatUtils.bullet("§6Location: §e(X: %d, Z: %d)") + "\n"
                + ChatUtils.bullet("§6Capture Time: §e%d:%02d minutes") + "\n"
                + ChatUtils.bullet("§6Status: §aCapture in progress") + "\n%s",
            ChatUtils.headerSeparator(),
            capturingTown.getName(),
            defendingTown.getName(),
            territoryId,
            flagLocation.getBlockX(), flagLocation.getBlockZ(),
            captureTime / 60, captureTime % 60,
            ChatUtils.footerSeparator()
        );
        // Sent to every online player, not only those within display range.
        Bukkit.broadcastMessage(startMessage);
        
        // Start the timer
        timerTask = new BukkitRunnable() {
            @Override
            public void run() {
                // timeLeft is checked before it is decremented, so with captureTime 300 the runs
                // at 300 down to 1 update the bar and the run at 0, about 300 seconds after start,
                // completes the capture.
                if (timeLeft <= 0) {
                    // Capture successful
                    completeCapture();
                    return;
                }
                
                // Update boss bar
                double progress = timeLeft / (double) captureTime;
                bossBar.setProgress(progress);
                
                // Update boss bar title with detailed information
                String title = String.format(
                    "§c%s §6is capturing territory §e#%d §6at §e(X: %d, Z: %d) §6from §c%s §6- §e%d:%02d §6remaining",
                    capturingTown.getName(), territoryId,
                    flagLocation.getBlockX(), flagLocation.getBlockZ(),
                    defendingTown.getName(),
                    timeLeft / 60, timeLeft % 60
                );
                bossBar.setTitle(title);
                
                // Broadcast countdown updates at fixed remaining times
                if (timeLeft == 180 || timeLeft == 120 || timeLeft == 60 || timeLeft == 30 || timeLeft == 10) {
                    String updateMessage = String.format(
                        "§c§l[WAR] §r§6Territory §e#%d §6capture by §c%s §6will complete in §e%d:%02d§6!",
                        territoryId,
                        capturingTown.getName(),
                        timeLeft / 60, timeLeft % 60
                    );
                    Bukkit.broadcastMessage(updateMessage);
                }
                
                // Show the boss bar only to players in range
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // The world is compared first because Location.distance throws when the two
                    // locations are in different worlds.
                    if (player.getWorld().equals(flagLocation.getWorld())
                            && player.getLocation().distance(flagLocation) <= displayRange) {
                        // Rechecked each second, so players who walk out of range or change world
                        // lose the bar on the next run.
                        bossBar.addPlayer(player);
                    } else {
                        bossBar.removePlayer(player);
                    }
                }
                
                timeLeft--;
            }
        };
        
        // A delay of 0 makes the first update happen immediately; 20 ticks is one second at the
        // normal server tick rate.
        timerTask.runTaskTimer(plugin, 0L, 20L); // Run every second
    }
    
    /**
     * Always broadcasts a failure message, even when start was never called and timerTask is still
     * null.
     */
    public void cancel() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        
        // Broadcast cancellation message
        String cancelMessage = String.format(
            "%s\n" + ChatUtils.arrow(ChatUtils.title("Territory Capture Failed")) + "\n"
                + ChatUtils.separator() + "\n"
                + ChatUtils.bullet("§6Territory: §e#%d") + "\n"
                + ChatUtils.bullet("§6Location: §e(X: %d, Z: %d)") + "\n"
                + ChatUtils.bullet("§6Attacker: §c%s") + "\n"
                + ChatUtils.bullet("§6Defender: §c%s") + "\n"
                + ChatUtils.bullet("§6Status: §cCapture cancelled") + "\n%s",
            ChatUtils.headerSeparator(),
            territoryId,
            flagLocation.getBlockX(), flagLocation.getBlockZ(),
            capturingTown.getName(), defendingTown.getName(),
            ChatUtils.footerSeparator()
        );
        Bukkit.broadcastMessage(cancelMessage);
        
        bossBar.removeAll();
        activeTimers.remove(flagLocation);
    }
    
    /**
     * Called from inside the task's run, after timeLeft has reached zero.
     */
    private void completeCapture() {
        // Add territory to capturing town
        capturingTown.addCapturedTerritory(territoryId);
        
        // Broadcast success message
        String captureMessage = String.format(
            "%s\n" + ChatUtils.arrow(ChatUtils.title("Territory Captured")) + "\n"
                + ChatUtils.separator() + "\n"
                + ChatUtils.bullet("§6Territory: §e#%d") + "\n"
                + ChatUtils.bullet("§6Location: §e(X: %d, Z: %d)") + "\n"
                + ChatUtils.bullet("§6Captured By: §c%s") + "\n"
                + ChatUtils.bullet("§6Captured From: §c%s") + "\n"
                + ChatUtils.bullet("§6Status: §aCapture successful") + "\n%s",
            ChatUtils.headerSeparator(),
            territoryId,
            flagLocation.getBlockX(), flagLocation.getBlockZ(),
            capturingTown.getName(), defendingTown.getName(),
            ChatUtils.footerSeparator()
        );
        Bukkit.broadcastMessage(captureMessage);
        
        // Clean up without announcing a failed capture
        if (timerTask != null) {
            timerTask.cancel();
        }
        bossBar.removeAll();
        activeTimers.remove(flagLocation);
    }
    
    /**
     * Returns null when no timer is registered; the lookup uses Location equality, so the caller
     * must pass a location equal to the one given at construction.
     */
    public static WarFlagTimer getTimer(Location location) {
        return activeTimers.get(location);
    }
    
    /**
     * Goes through cancel, so a registered timer also triggers the failure broadcast; an unknown
     * location does nothing.
     */
    public static void removeTimer(Location location) {
        WarFlagTimer timer = activeTimers.get(location);
        if (timer != null) {
            timer.cancel();
        }
    }
}
