/* Stand-in for PlaceholderAPI's expansion class (no registry serves it): only what TownPlaceholders uses. */
package me.clip.placeholderapi.expansion;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new HashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /**
     * Unlike PlaceholderAPI, which hands the expansion to its own expansion manager, this stores
     * it in a static map that request reads.
     */
    public boolean register() {
        if (!canRegister()) {
            return false;
        }
        REGISTERED.put(getIdentifier().toLowerCase(), this);
        return true;
    }

    /** What PlaceholderAPI gives for %identifier_params%, or null when no expansion answers. */
    public static String request(Player player, String placeholder) {
        String text = placeholder.replace("%", "");
        int split = text.indexOf('_');
        PlaceholderExpansion expansion = split < 0 ? null : REGISTERED.get(text.substring(0, split).toLowerCase());
        return expansion == null ? null : expansion.onPlaceholderRequest(player, text.substring(split + 1));
    }
}
