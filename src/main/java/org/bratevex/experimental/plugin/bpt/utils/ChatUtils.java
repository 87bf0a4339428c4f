/*
 * Builds prefixed, coloured chat lines and box-drawing separators whose width adapts to the
 * messages produced so far. Every prefixed or bulleted formatter records its result in a static
 * buffer and widens the shared currentMaxLength. The separator methods then size themselves from
 * that width. startMessageBuffer resets the width to 30, so calling it before a group of lines and
 * building the separators after them gives borders sized to that group. The state is static and
 * shared by every caller.
 */
package org.bratevex.experimental.plugin.bpt.utils;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChatUtils {
    private static final String PREFIX = ChatColor.GOLD + "[" + ChatColor.BOLD + "BPT" + ChatColor.RESET + ChatColor.GOLD + "] " + ChatColor.RESET;
    private static final String SEPARATOR_CHAR = "━";
    private static final String SUCCESS_SYMBOL = ChatColor.GREEN + "✔ ";
    private static final String INFO_SYMBOL = ChatColor.YELLOW + "ℹ ";
    private static final String ERROR_SYMBOL = ChatColor.RED + "✖ ";
    private static final String BULLET = ChatColor.GOLD + "• ";
    private static final String SUB_BULLET = ChatColor.YELLOW + "◦ ";
    private static final String ARROW = ChatColor.GOLD + "» ";
    /**
     * Widest visible text seen since the last reset, in display columns. It only grows until
     * startMessageBuffer runs.
     */
    private static int currentMaxLength = 30; // Default length
    private static final List<String> messageBuffer = new ArrayList<>();

    /**
     * Starts a new message buffer for a group of related messages
     */
    public static void startMessageBuffer() {
        messageBuffer.clear();
        currentMaxLength = 30; // Reset to default length
    }

    /**
     * Adds a message to the buffer and updates the maximum length
     */
    public static void addToBuffer(String message) {
        messageBuffer.add(message);
        // Update max length based on the message content (excluding prefix)
        currentMaxLength = Math.max(currentMaxLength, getVisualLength(stripPrefix(message)));
    }

    private static String stripPrefix(String message) {
        // Only exact occurrences of the decoration constants are removed, together with their
        // colour codes, so a symbol typed by hand inside the message text remains and is counted.
        return message.replace(PREFIX, "")
                     .replace(SUCCESS_SYMBOL, "")
                     .replace(INFO_SYMBOL, "")
                     .replace(ERROR_SYMBOL, "")
                     .replace(BULLET, "")
                     .replace(SUB_BULLET, "")
                     .replace(ARROW, "");
    }

    private static int getVisualLength(String message) {
        // Remove color codes for length calculation
        String stripped = ChatColor.stripColor(message);
        // Count special symbols as 2 characters
        int length = 0;
        for (char c : stripped.toCharArray()) {
            // Each of these six symbols counts as two columns and every other character as one, so
            // "» Go" has a length of 5.
            if (c == '✔' || c == 'ℹ' || c == '✖' || c == '•' || c == '◦' || c == '»') {
                length += 2;
            } else {
                length += 1;
            }
        }
        return length;
    }

    private static String createSeparator(boolean isHeader, boolean isFooter) {
        // Use currentMaxLength instead of calculating from this message
        int length = currentMaxLength + 4; // Add some padding
        StringBuilder separator = new StringBuilder();
        
        if (isHeader) {
            separator.append(ChatColor.GOLD).append("┏");
            for (int i = 0; i < length; i++) {
                separator.append(SEPARATOR_CHAR);
            }
            separator.append("┓");
        } else if (isFooter) {
            separator.append(ChatColor.GOLD).append("┗");
            for (int i = 0; i < length; i++) {
                separator.append(SEPARATOR_CHAR);
            }
            separator.append("┛");
        } else {
            separator.append(ChatColor.YELLOW);
            for (int i = 0; i < length + 2; i++) {
                separator.append(SEPARATOR_CHAR);
            }
        }
        
        return separator.toString();
    }
    /**
     * The exact line that is sent is also buffered, so the width accounts for messages sent
     * directly to a sender.
     */
    public static void success(CommandSender target, String message) {
        addToBuffer(PREFIX + SUCCESS_SYMBOL + ChatColor.GREEN + message);
        target.sendMessage(PREFIX + SUCCESS_SYMBOL + ChatColor.GREEN + message);
    }

    public static void info(CommandSender target, String message) {
        addToBuffer(PREFIX + INFO_SYMBOL + ChatColor.GOLD + message);
        target.sendMessage(PREFIX + INFO_SYMBOL + ChatColor.GOLD + message);
    }

    public static void error(CommandSender target, String message) {
        addToBuffer(PREFIX + ERROR_SYMBOL + ChatColor.RED + message);
        target.sendMessage(PREFIX + ERROR_SYMBOL + ChatColor.RED + message);
    }

    public static void main(CommandSender target, String message) {
        addToBuffer(PREFIX + message);
        target.sendMessage(PREFIX + message);
    }

    public static String success(String message) {
        String result = PREFIX + SUCCESS_SYMBOL + ChatColor.GREEN + message;
        addToBuffer(result);
        return result;
    }

    public static String info(String message) {
        String result = PREFIX + INFO_SYMBOL + ChatColor.GOLD + message;
        addToBuffer(result);
        return result;
    }

    public static String error(String message) {
        String result = PREFIX + ERROR_SYMBOL + ChatColor.RED + message;
        addToBuffer(result);
        return result;
    }

    public static String main(String message) {
        String result = PREFIX + message;
        addToBuffer(result);
        return result;
    }

    public static String bullet(String message) {
        String result = BULLET + message;
        addToBuffer(result);
        return result;
    }

    public static String subBullet(String message) {
        String result = SUB_BULLET + message;
        addToBuffer(result);
        return result;
    }

    public static String arrow(String message) {
        String result = ARROW + message;
        addToBuffer(result);
        return result;
    }

    public static String separator() {
        return createSeparator(false, false);
    }

    public static String headerSeparator() {
        return createSeparator(true, false);
    }

    public static String footerSeparator() {
        return createSeparator(false, true);
    }

    public static String highlight(String message) {
        return ChatColor.GOLD + message + ChatColor.RESET;
    }

    public static String title(String message) {
        return ChatColor.BOLD + message + ChatColor.RESET;
    }

    public static String formatCommand(String command, String description) {
        // Going through bullet means command lines are buffered and widen the separators too.
        return bullet(ChatColor.YELLOW + command + ChatColor.GRAY + " - " + description);
    }

    /**
     * Creates a warning message (yellow color)
     */
    public static String warning(String message) {
        // Unlike the other formatters this adds no prefix or symbol and is not buffered, so
        // warnings never change the separator width.
        return ChatColor.YELLOW + message;
    }

    /**
     * Sends a warning message to a player
     */
    public static void warning(Player player, String message) {
        player.sendMessage(warning(message));
    }
}
