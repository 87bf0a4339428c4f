/*
 * Resolves PlaceholderAPI placeholders of the form %burlan_...% into town names, relation labels,
 * member counts, power values and leader names. Each request is matched in turn against a fixed
 * key or a key prefix, and the rest of a prefixed key is used as the town name. Town data is
 * looked up through the plugin's town manager on every request, so results reflect the current
 * state with no caching. Relation text carries legacy § colour codes: gold for the player's own
 * town, green for allies, red for enemies, white otherwise, and grey when nothing is known.
 */
package org.bratevex.experimental.plugin.bpt.placeholders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Town;

public class TownPlaceholders extends PlaceholderExpansion {
    
    private final BurlanProTowny plugin;

    public TownPlaceholders(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean persist() {
        return true; // This is required or else PlaceholderAPI will unregister the Expansion on reload
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String getAuthor() {
        // getAuthors() returns a list, so its toString gives the bracketed form, for example
        // "[Alice, Bob]".
        return plugin.getDescription().getAuthors().toString();
    }

    @Override
    public String getIdentifier() {
        // This becomes the placeholder prefix, so the key "player_townname" is reached through
        // %burlan_player_townname%.
        return "burlan";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        // Without a player, every key returns an empty string, including the town_* keys that only
        // need a town name.
        if (player == null) {
            return "";
        }

        // %burlan_player_townname%
        if (identifier.equals("player_townname")) {
            Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
            // The name comes from the town the requesting player belongs to, looked up by the
            // player's name.
            return playerTown != null ? playerTown.getName() : "No Town";
        }

        // %burlan_player_townnamerelation%
        if (identifier.equals("player_townnamerelation")) {
            Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
            if (playerTown == null) {
                return "§7No Town";
            }

            // Get the viewer's town
            Town viewerTown = plugin.getTownManager().getPlayerTown(player.getName());
            if (viewerTown == null) {
                // If viewer is not in a town, show target's town in neutral color
                return "§7" + playerTown.getName();
            }

            // If viewer is in the same town
            if (viewerTown.getName().equals(playerTown.getName())) {
                return "§6" + playerTown.getName();
            }

            // Get relation-based color
            Town.TownRelation relation = viewerTown.getRelation(playerTown.getName());
            // Any relation other than ALLY or ENEMY falls to the default and is shown in white.
            return switch (relation) {
                case ALLY -> "§a" + playerTown.getName();
                case ENEMY -> "§c" + playerTown.getName();
                default -> "§f" + playerTown.getName();
            };
        }

        // %burlan_town_relation_[townname]%
        if (identifier.startsWith("town_relation_")) {
            // The town name is everything after the prefix, so "town_relation_Oakvale" looks up
            // "Oakvale"; the name may itself contain underscores.
            String targetTownName = identifier.substring("town_relation_".length());
            Town targetTown = plugin.getTownManager().getTown(targetTownName);
            if (targetTown == null) {
                return "§7Unknown";
            }

            Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
            if (playerTown == null) {
                return "§7Neutral";
            }

            // Towns are compared by name rather than by object identity.
            if (playerTown.getName().equals(targetTown.getName())) {
                return "§6Own Town";
            }

            Town.TownRelation relation = playerTown.getRelation(targetTown.getName());
            return switch (relation) {
                case ALLY -> "§aAlly";
                case ENEMY -> "§cEnemy";
                default -> "§fNeutral";
            };
        }

        // %burlan_town_members_[townname]%
        if (identifier.startsWith("town_members_")) {
            String targetTownName = identifier.substring("town_members_".length());
            Town targetTown = plugin.getTownManager().getTown(targetTownName);
            if (targetTown == null) {
                // An unknown town reports zero members instead of an error text, so numeric
                // displays stay numeric.
                return "0";
            }
            return String.valueOf(targetTown.getMembers().size());
        }

        // %burlan_town_power_[townname]%
        if (identifier.startsWith("town_power_")) {
            String targetTownName = identifier.substring("town_power_".length());
            Town targetTown = plugin.getTownManager().getTown(targetTownName);
            if (targetTown == null) {
                return "0";
            }
            // The power is rounded to one decimal place, so 12.345 shows as "12.3". String.format
            // uses the default locale, so the decimal separator can be a comma.
            return String.format("%.1f", targetTown.getPower());
        }

        // %burlan_town_leader_[townname]%
        if (identifier.startsWith("town_leader_")) {
            String targetTownName = identifier.substring("town_leader_".length());
            Town targetTown = plugin.getTownManager().getTown(targetTownName);
            if (targetTown == null) {
                return "None";
            }
            return targetTown.getLeader();
        }

        // PlaceholderAPI treats null as an unrecognised placeholder and leaves the original text
        // in place.
        return null;
    }

    private String getRelationColor(Town playerTown, Town targetTown) {
        if (playerTown.getName().equals(targetTown.getName())) {
            return "§6"; // Gold for own town
        }

        Town.TownRelation relation = playerTown.getRelation(targetTown.getName());
        return switch (relation) {
            case ALLY -> "§a"; // Green for allies
            case ENEMY -> "§c"; // Red for enemies
            default -> "§f"; // White for neutral
        };
    }

    private String getRelationName(Town playerTown, Town targetTown) {
        if (playerTown.getName().equals(targetTown.getName())) {
            return "Own Town";
        }

        Town.TownRelation relation = playerTown.getRelation(targetTown.getName());
        return switch (relation) {
            case ALLY -> "Ally";
            case ENEMY -> "Enemy";
            default -> "Neutral";
        };
    }
}
