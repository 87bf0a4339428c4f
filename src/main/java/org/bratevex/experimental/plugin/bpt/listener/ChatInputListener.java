package org.bratevex.experimental.plugin.bpt.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;

/**
 * Routes chat lines to pending chat prompts and drops those prompts when the player quits.
 */
public class ChatInputListener implements Listener {
    
    private final BurlanProTowny plugin;
    
    public ChatInputListener(BurlanProTowny plugin) {
        this.plugin = plugin;
    }
    
    /**
     * HIGHEST runs after every other priority except MONITOR, so this cancel has the last say over
     * whether the line reaches public chat.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        
        // Only process if the player is waiting for input
        if (plugin.getChatInputHandler().isWaitingForInput(player.getUniqueId())) {
            // A message the handler does not accept is left alone and still goes to public chat.
            boolean handled = plugin.getChatInputHandler().processInput(player, event.getMessage());
            
            if (handled) {
                // Cancel the event to prevent the message from being sent to public chat
                event.setCancelled(true);
            }
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clear any pending chat inputs when a player leaves
        plugin.getChatInputHandler().clearInput(event.getPlayer().getUniqueId());
    }
}
