/*
 * Draws a 15-by-15 chunk map around a player into a scoreboard sidebar and keeps track, by player
 * name, of who has it open. toggleMap opens or closes it, while updateMap, updateTerritory and
 * updateTerritories redraw it only for players already in the open set. Every redraw goes through
 * displayMapOnScoreboard, which builds a new scoreboard each time. Each cell is coloured by the
 * town that owns the chunk's territory and by that town's relation to the viewer's town. Unowned
 * territories get grey shades from getAsciiForTerritory, chosen so that touching territories tend
 * to differ and cached per territory id for the life of this object.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bratevex.experimental.plugin.bpt.model.Territory;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

/**
 * Manages the minimap display and updates using Scoreboard
 */
public class MinimapManager {
    private final TownManager townManager;
    private final TerritoryManager territoryManager;
    /**
     * Names of players whose sidebar currently shows the map; a name is added only after a
     * successful draw and removed only by toggleMap or cleanup.
     */
    private final Set<String> playersWithMapOpen;
    private final ScoreboardManager scoreboardManager;

    private static final String SOLID = "█";      // Full block
    private static final String MEDIUM_SHADE = "▒";     // Medium shade
    private static final String DARK_SHADE = "▓";     // Dark shade
    private static final String CORE_SYMBOL = "╫"; // Vertical line and horizontal line cross
    private static final String PLAYER_SYMBOL = "┼"; // Simple cross for player position
    /**
     * A radius of 7 gives 2 * 7 + 1 = 15 chunks each way, so 15 sidebar rows of 15 symbols, with
     * the player's chunk in the middle.
     */
    private static final int MAP_SIZE = 7;        // Display radius in chunks around the player

    // Default patterns
    private static final List<String> ASCII_PATTERNS = Arrays.asList(
        ChatColor.GRAY + MEDIUM_SHADE,
        ChatColor.DARK_GRAY + MEDIUM_SHADE,
        ChatColor.GRAY + DARK_SHADE,
        ChatColor.DARK_GRAY + DARK_SHADE,
        ChatColor.GRAY + SOLID,
        ChatColor.DARK_GRAY + SOLID
    );

    // Green patterns (own town)
    private static final List<String> GREEN_PATTERNS = Arrays.asList(
        ChatColor.GREEN + MEDIUM_SHADE,
        ChatColor.DARK_GREEN + MEDIUM_SHADE,
        ChatColor.GREEN + DARK_SHADE,
        ChatColor.DARK_GREEN + DARK_SHADE,
        ChatColor.GREEN + SOLID,
        ChatColor.DARK_GREEN + SOLID
    );

    // Yellow patterns (neutral)
    private static final List<String> YELLOW_PATTERNS = Arrays.asList(
        ChatColor.YELLOW + MEDIUM_SHADE,
        ChatColor.GOLD + MEDIUM_SHADE,
        ChatColor.YELLOW + DARK_SHADE,
        ChatColor.GOLD + DARK_SHADE,
        ChatColor.YELLOW + SOLID,
        ChatColor.GOLD + SOLID
    );

    // Red patterns (enemy)
    private static final List<String> RED_PATTERNS = Arrays.asList(
        ChatColor.RED + MEDIUM_SHADE,
        ChatColor.DARK_RED + MEDIUM_SHADE,
        ChatColor.RED + DARK_SHADE,
        ChatColor.DARK_RED + DARK_SHADE,
        ChatColor.RED + SOLID,
        ChatColor.DARK_RED + SOLID
    );

    // Blue patterns (ally)
    private static final List<String> BLUE_PATTERNS = Arrays.asList(
        ChatColor.BLUE + MEDIUM_SHADE,
        ChatColor.DARK_BLUE + MEDIUM_SHADE,
        ChatColor.BLUE + DARK_SHADE,
        ChatColor.DARK_BLUE + DARK_SHADE,
        ChatColor.BLUE + SOLID,
        ChatColor.DARK_BLUE + SOLID
    );

    // Purple patterns (captured)
    private static final List<String> PURPLE_PATTERNS = Arrays.asList(
        ChatColor.LIGHT_PURPLE + MEDIUM_SHADE,
        ChatColor.DARK_PURPLE + MEDIUM_SHADE,
        ChatColor.LIGHT_PURPLE + DARK_SHADE,
        ChatColor.DARK_PURPLE + DARK_SHADE,
        ChatColor.LIGHT_PURPLE + SOLID,
        ChatColor.DARK_PURPLE + SOLID
    );

    /**
     * Cache from territory id to the grey shade chosen for it; once set, an id keeps its shade,
     * and these entries are what later choices for neighbours avoid. Nothing in this class removes
     * entries, so cleanup leaves it intact.
     */
    private final Map<Integer, String> territoryToAscii;

    /**
     * Only stores collaborators and fetches the server's scoreboard manager; nothing is drawn
     * until toggleMap is called.
     */
    public MinimapManager(TownManager townManager, TerritoryManager territoryManager) {
        this.townManager = townManager;
        this.territoryManager = territoryManager;
        this.playersWithMapOpen = new HashSet<>();
        this.territoryToAscii = new HashMap<>();
        this.scoreboardManager = Bukkit.getScoreboardManager();
    }

    private Set<String> getNeighborPatterns(Territory territory, World world, Optional<Town> playerTown) {
        Set<String> neighborPatterns = new HashSet<>();

        // Get patterns from neighboring territories
        for (int neighborId : territory.getNeighbors()) {
            Optional<Territory> neighborTerritory = territoryManager.getTerritoryById(neighborId);
            if (neighborTerritory.isPresent()) {
                String pattern = getBasePatternForTerritory(neighborId, world, playerTown);
                neighborPatterns.add(pattern);
            }
        }

        return neighborPatterns;
    }

    private String getBasePatternForTerritory(int territoryId, World world, Optional<Town> playerTown) {
        Optional<Territory> territory = territoryManager.getTerritoryById(territoryId);
        if (!territory.isPresent()) {
            return ChatColor.DARK_GRAY + SOLID;
        }

        // Check if territory is owned by a town
        Town owningTown = null;
        boolean isOwnTerritory = false;

        for (Town town : townManager.getAllTowns()) {
            if (town.ownsTerritory(territoryId)) {
                owningTown = town;
                if (playerTown.isPresent() && town.getName().equals(playerTown.get().getName())) {
                    isOwnTerritory = true;
                }
                break; // Found the owning town, no need to check other towns
            }
        }

        if (owningTown == null) {
            return ChatColor.GRAY + SOLID; // Unowned territory
        }

        if (isOwnTerritory) {
            return ChatColor.GREEN + SOLID; // Own territory
        }

        // Check relations with owning town
        if (playerTown.isPresent()) {
            Town.TownRelation relation = playerTown.get().getRelation(owningTown.getName());
            switch (relation) {
                case ENEMY:
                    return ChatColor.RED + SOLID; // Enemy territory
                case ALLY:
                    return ChatColor.BLUE + SOLID; // Allied territory
                default:
                    return ChatColor.YELLOW + SOLID; // Neutral territory
            }
        }

        // If no player town, check if it's neutral
        return ChatColor.YELLOW + SOLID;
    }

    /**
     * Picks the grey shade for an unowned territory. A cached shade is returned as is. Otherwise
     * each chunk of the territory, stored as an "x,z" string, is checked against its eight
     * surrounding chunks, and the cached shades of other territories found there are collected.
     * The first ASCII_PATTERNS entry not among them is chosen and cached, so list order sets
     * preference. Neighbours not yet drawn have no cached shade and place no limit, so the result
     * depends on the order in which territories are first met.
     */
    private String getAsciiForTerritory(int territoryId, World world, Optional<Town> playerTown) {
        if (territoryToAscii.containsKey(territoryId)) {
            return territoryToAscii.get(territoryId);
        }

        Optional<Territory> territory = territoryManager.getTerritoryById(territoryId);
        // An unknown id returns dark grey without caching, so it is looked up again on the next
        // call.
        if (!territory.isPresent()) {
            return ChatColor.DARK_GRAY + SOLID;
        }

        // Get neighbors and their patterns
        Set<String> usedAscii = new HashSet<>();
        for (String chunkStr : territory.get().getChunks()) {
            // Chunk strings must be "x,z" with integer parts; otherwise parseInt or the array
            // index throws, and displayMapOnScoreboard's catch turns that into the error message.
            String[] coords = chunkStr.split(",");
            int chunkX = Integer.parseInt(coords[0]);
            int chunkZ = Integer.parseInt(coords[1]);

            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Skipping the chunk itself leaves the eight surrounding offsets from (-1,-1)
                    // to (1,1).
                    if (dx == 0 && dz == 0) continue;

                    String neighborChunk = (chunkX + dx) + "," + (chunkZ + dz);
                    Optional<Territory> neighborTerritory = territoryManager.getTerritoryByChunk(neighborChunk);
                    // Other chunks of the same territory are ignored, so a territory never blocks
                    // its own shade.
                    if (neighborTerritory.isPresent() && neighborTerritory.get().getId() != territoryId) {
                        String neighborAscii = territoryToAscii.get(neighborTerritory.get().getId());
                        if (neighborAscii != null) {
                            usedAscii.add(neighborAscii);
                        }
                    }
                }
            }
        }

        String newAscii = null;
        for (String pattern : ASCII_PATTERNS) {
            if (!usedAscii.contains(pattern)) {
                newAscii = pattern;
                break;
            }
        }

        // All six shades are used around it, so the id picks one by remainder: id 14 gives 14 % 6
        // = 2, the grey dark shade.
        if (newAscii == null) {
            newAscii = ASCII_PATTERNS.get(territoryId % ASCII_PATTERNS.size());
        }

        territoryToAscii.put(territoryId, newAscii);
        return newAscii;
    }

    /**
     * Builds a new sidebar scoreboard holding the map, gives it to the player and returns true.
     * Any exception during the build is reported to the player in chat and returns false. Because
     * setScoreboard comes last, a failed build leaves the player's current scoreboard unchanged.
     */
    private boolean displayMapOnScoreboard(Player player) {
        try {
            int playerChunkX = player.getLocation().getChunk().getX();
            int playerChunkZ = player.getLocation().getChunk().getZ();

            // A new scoreboard on each draw lets the fixed objective name territoryMap be
            // registered again without clashing, and drops every row of the previous draw.
            Scoreboard scoreboard = scoreboardManager.getNewScoreboard();
            Objective objective = scoreboard.registerNewObjective("territoryMap", "dummy",
                ChatColor.GOLD + "Territory Map");
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);

            // Create line IDs using color codes and reset
            String[] lineIdArray = new String[MAP_SIZE * 2 + 1];
            for (int i = 0; i < lineIdArray.length; i++) {
                // Use colors and reset code to create unique identifiers
                ChatColor color = ChatColor.values()[i % ChatColor.values().length];
                lineIdArray[i] = color.toString() + ChatColor.RESET;
            }

            // Clear any existing entries
            scoreboard.getEntries().forEach(scoreboard::resetScores);

            // Get player's town for relation checking
            Optional<Town> playerTown = Optional.ofNullable(townManager.getPlayerTown(player.getName()));

            // Iterate through the grid from top to bottom
            for (int z = -MAP_SIZE; z <= MAP_SIZE; z++) {
                // z runs from negative to positive, and the row index z + 7 maps -7..7 onto 0..14.
                String lineId = lineIdArray[z + MAP_SIZE];
                StringBuilder lineContent = new StringBuilder();

                // Add each character in the line
                for (int x = -MAP_SIZE; x <= MAP_SIZE; x++) {
                    int chunkX = playerChunkX + x;
                    int chunkZ = playerChunkZ + z;
                    String chunkCoords = chunkX + "," + chunkZ;

                    Optional<Territory> territory = territoryManager.getTerritoryByChunk(chunkCoords);
                    String symbol;

                    // The centre cell is always the white player cross, even over a core chunk.
                    if (x == 0 && z == 0) {
                        symbol = ChatColor.WHITE + PLAYER_SYMBOL;
                    } else if (territory.isPresent()) {
                        Territory t = territory.get();
                        // The core chunk is matched by text, so this is true only when
                        // getCoreChunk().toString() gives the same "x,z" form as chunkCoords.
                        boolean isCoreChunk = chunkCoords.equals(t.getCoreChunk().toString());

                        if (isCoreChunk) {
                            // Core chunk, show with town color
                            Town owningTown = null;
                            // The owner is the first town in getAllTowns whose ownsTerritory
                            // accepts the id; non-core chunks repeat the same search.
                            for (Town town : townManager.getAllTowns()) {
                                if (town.ownsTerritory(t.getId())) {
                                    owningTown = town;
                                    break;
                                }
                            }

                            if (owningTown == null) {
                                symbol = ChatColor.GRAY + CORE_SYMBOL;
                            } else if (playerTown.isPresent() && owningTown.getName().equals(playerTown.get().getName())) {
                                symbol = ChatColor.GREEN + CORE_SYMBOL;
                            } else if (playerTown.isPresent()) {
                                Town.TownRelation relation = playerTown.get().getRelation(owningTown.getName());
                                switch (relation) {
                                    case ENEMY:
                                        symbol = ChatColor.RED + CORE_SYMBOL;
                                        break;
                                    case ALLY:
                                        symbol = ChatColor.BLUE + CORE_SYMBOL;
                                        break;
                                    default:
                                        symbol = ChatColor.YELLOW + CORE_SYMBOL;
                                        break;
                                }
                            } else {
                                symbol = ChatColor.YELLOW + CORE_SYMBOL;
                            }
                        } else {
                            // Check if territory is owned by a town
                            Town owningTown = null;
                            for (Town town : townManager.getAllTowns()) {
                                if (town.ownsTerritory(t.getId())) {
                                    owningTown = town;
                                    break;
                                }
                            }

                            // Owned chunks use the colour lists indexed by id modulo 6, so a
                            // territory keeps one shade; for example, an enemy territory with id 9
                            // gets index 3, dark red dark shade. A negative id gives a negative
                            // index, which throws and ends in the error message.
                            if (owningTown == null) {
                                // Unowned territory, show with ASCII pattern
                                symbol = getAsciiForTerritory(t.getId(), player.getWorld(), playerTown);
                            } else if (playerTown.isPresent() && owningTown.getName().equals(playerTown.get().getName())) {
                                // Own territory, show with green pattern
                                symbol = GREEN_PATTERNS.get(t.getId() % GREEN_PATTERNS.size());
                            } else if (playerTown.isPresent()) {
                                // Check if any town has captured this territory
                                boolean isCaptured = false;
                                Town capturingTown = null;

                                // Capture is checked only for territories owned by another town
                                // while the viewer has a town, and it takes precedence over the
                                // relation: a capture by any town turns the chunk purple.
                                for (Town town : townManager.getAllTowns()) {
                                    if (town.hasCapturedTerritory(t.getId())) {
                                        isCaptured = true;
                                        capturingTown = town;
                                        break;
                                    }
                                }

                                if (isCaptured) {
                                    // Show captured territory with purple pattern
                                    symbol = PURPLE_PATTERNS.get(t.getId() % PURPLE_PATTERNS.size());
                                } else {
                                    // Not captured, check relations
                                    Town.TownRelation relation = playerTown.get().getRelation(owningTown.getName());
                                    switch (relation) {
                                        case ENEMY:
                                            symbol = RED_PATTERNS.get(t.getId() % RED_PATTERNS.size());
                                            break;
                                        case ALLY:
                                            symbol = BLUE_PATTERNS.get(t.getId() % BLUE_PATTERNS.size());
                                            break;
                                        default:
                                            symbol = YELLOW_PATTERNS.get(t.getId() % YELLOW_PATTERNS.size());
                                            break;
                                    }
                                }
                            } else {
                                // No player town, show with neutral pattern
                                symbol = YELLOW_PATTERNS.get(t.getId() % YELLOW_PATTERNS.size());
                            }
                        }
                    } else {
                        // No territory, show as unowned
                        symbol = ChatColor.BLACK + SOLID;
                    }

                    lineContent.append(symbol);
                }

                // Add the line to the scoreboard
                objective.getScore(lineId + lineContent.toString()).setScore(MAP_SIZE - z);
            }

            // Apply the scoreboard to the player
            player.setScoreboard(scoreboard);
            return true;

        } catch (Exception e) {
            // Just show an error message
            ChatUtils.error(player, "An error occurred while displaying the map.");
            return false;
        }
    }

    /**
     * Toggle the map display for a player
     */
    public void toggleMap(Player player) {
        // Open state is keyed by player name, not by the Player object.
        if (playersWithMapOpen.contains(player.getName())) {
            // Close map - reset to the server's main scoreboard
            player.setScoreboard(scoreboardManager.getMainScoreboard());
            playersWithMapOpen.remove(player.getName());
            ChatUtils.success(player, "Map closed.");
        } else {
            // Open map
            if (!displayMapOnScoreboard(player)) {
                return;
            }
            playersWithMapOpen.add(player.getName());
            ChatUtils.success(player, "Map opened.");
        }
    }

    public void updateMap(Player player) {
        // Redraws only for players in the open set; a failed redraw leaves them marked open.
        if (playersWithMapOpen.contains(player.getName())) {
            displayMapOnScoreboard(player);
        }
    }

    public boolean hasMapOpen(Player player) {
        return playersWithMapOpen.contains(player.getName());
    }

    /**
     * Only forgets who has the map open; players keep the scoreboard they were given, and the
     * shade cache stays.
     */
    public void cleanup() {
        playersWithMapOpen.clear();
    }

    public void updateTerritory(int territoryId) {
        // Update the map for all players who have it open
        for (String playerName : playersWithMapOpen) {
            // getPlayer gives null for players who are not online; their names are skipped but
            // stay in the set, so their map is redrawn once they are found online again.
            Player player = Bukkit.getPlayer(playerName);
            if (player != null && player.isOnline()) {
                displayMapOnScoreboard(player);
            }
        }
    }

    /**
     * Redraws the whole map for every online player in the open set, as updateTerritory does.
     */
    public void updateTerritories(List<Integer> territoryIds) {
        // Update the map for all players who have it open
        for (String playerName : playersWithMapOpen) {
            Player player = Bukkit.getPlayer(playerName);
            if (player != null && player.isOnline()) {
                displayMapOnScoreboard(player);
            }
        }
    }
}
