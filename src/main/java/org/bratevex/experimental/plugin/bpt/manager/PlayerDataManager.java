/*
 * Keeps each player's playtime and power in memory, keyed by username, and persists them with Gson
 * to player_data.json in the plugin's data folder. The file is read once at construction and
 * rewritten in full after every change. Power builds up from playtime: when the counter reaches a
 * multiple of the configured interval, the configured amount is added.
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
import java.util.Map;

import org.bratevex.experimental.plugin.bpt.BurlanProTowny;

public class PlayerDataManager {
    private final BurlanProTowny plugin;
    private final File dataFile;
    private final Gson gson;
    /**
     * The in-memory store of all players; loadData replaces its contents and saveData writes the
     * whole map out.
     */
    private Map<String, PlayerData> playerData;

    /**
     * Gson fills these private fields by reflection, and since there are no setters, only the
     * enclosing manager changes them.
     */
    public static class PlayerData {
        private long playtime = 0; // in minutes
        private double power = 0; // player's power

        public long getPlaytime() {
            return playtime;
        }

        public double getPower() {
            return power;
        }
    }

    /**
     * Shape of the JSON file: a version string and the player map. The version is written on save
     * but ignored on load.
     */
    private static class PlayerDataFile {
        String version;
        Map<String, PlayerData> players;
    }

    public PlayerDataManager(BurlanProTowny plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "player_data.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.playerData = new HashMap<>();
        // The map is created before loading because loadData fills it in place.
        loadData();
    }

    public void loadData() {
        // A missing file is created at once, holding an empty player map.
        if (!dataFile.exists()) {
            saveData();
            return;
        }

        try (Reader reader = new FileReader(dataFile)) {
            PlayerDataFile data = gson.fromJson(reader, PlayerDataFile.class);
            // The map is cleared only after the file parses, so a failed read keeps the current
            // data; a file with no players section leaves the map empty.
            playerData.clear();
            if (data != null && data.players != null) {
                playerData.putAll(data.players);
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load player data: " + e.getMessage());
        }
    }

    public void saveData() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        try (Writer writer = new FileWriter(dataFile)) {
            PlayerDataFile data = new PlayerDataFile();
            data.version = "1.0";
            data.players = playerData;
            gson.toJson(data, writer);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save player data: " + e.getMessage());
        }
    }

    public PlayerData getPlayerData(String username) {
        // Stores a new zeroed record for an unseen name, so every mutating method can act on any
        // username.
        return playerData.computeIfAbsent(username, k -> new PlayerData());
    }

    public void updatePlaytime(String username) {
        PlayerData data = getPlayerData(username);
        // Each call counts one more minute. Example: with an interval of 60, going from 119 to 120
        // gives 120 % 60 = 0, so the gain amount, 1.0 by default, is added.
        data.playtime++;

        // Check if it's time to gain power based on config interval
        long gainInterval = plugin.getConfig().getLong("power.player.gain_interval", 60);
        if (data.playtime % gainInterval == 0) {
            double gainAmount = plugin.getConfig().getDouble("power.player.gain_amount", 1.0);
            data.power += gainAmount;
        }

        saveData();
    }

    public void resetPower(String username) {
        PlayerData data = getPlayerData(username);
        data.power = 0;
        saveData();
    }

    public void addPower(String username, double amount) {
        PlayerData data = getPlayerData(username);
        data.power += amount;
        saveData();
    }

    public double getPower(String username) {
        // getOrDefault returns a throwaway record, so reading an unknown name gives 0 without
        // adding it to the map, unlike getPlayerData.
        return playerData.getOrDefault(username, new PlayerData()).power;
    }

    public long getPlaytime(String username) {
        return playerData.getOrDefault(username, new PlayerData()).playtime;
    }
}
