/*
 * Keeps every nation in memory, keyed by lower-cased name, and mirrors the whole map to
 * nations.json in the plugin's data folder through Gson, using the private NationData and
 * NationJson shapes as the file format. The constructor loads at once. addNation and removeNation
 * rewrite the full file after each change, while edits made directly to Nation objects reach disk
 * only on the next saveData. If reading the file fails, saving is switched off so the unread file
 * is not overwritten.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Nation;

public class NationDataManager {
    private final BurlanProTowny plugin;
    private final File dataFile;
    private final Gson gson;
    /**
     * Keys are lower-case names; getNations hands out this same map, so changes made through that
     * reference are what saveData writes.
     */
    private Map<String, Nation> nations;
    /**
     * Set only by loadData on an IOException and never cleared here, so saving stays off for the
     * rest of this object's life.
     */
    private boolean loadFailed; // the data file could not be read, so it must not be saved over

    public NationDataManager(BurlanProTowny plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "nations.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.nations = new HashMap<>();
        loadData();
    }

    public void loadData() {
        // On first run there is no file; saving the empty map creates one holding version "1.0"
        // and an empty nations list.
        if (!dataFile.exists()) {
            saveData();
            return;
        }

        try (Reader reader = new FileReader(dataFile)) {
            NationData data = gson.fromJson(reader, NationData.class);
            // The map is cleared only after the file has been parsed, so a read that fails before
            // this point keeps the nations already in memory.
            nations.clear();

            if (data != null && data.nations != null) {
                for (NationJson nationJson : data.nations) {
                    Nation nation = new Nation(nationJson.id, nationJson.name, nationJson.leader);

                    // Add members
                    for (String member : nationJson.members) {
                        nation.addMember(member);
                    }

                    // Add officers
                    for (String officer : nationJson.officers) {
                        nation.addOfficer(officer);
                    }

                    // Add relations
                    if (nationJson.relations != null) {
                        for (Map.Entry<String, String> entry : nationJson.relations.entrySet()) {
                            // Stored relation strings must be names of NationRelation constants;
                            // valueOf rejects anything else.
                            nation.setRelation(entry.getKey(), Nation.NationRelation.valueOf(entry.getValue()));
                        }
                    }

                    // Add pending relation requests
                    if (nationJson.pendingRelationRequests != null) {
                        for (Map.Entry<String, Long> entry : nationJson.pendingRelationRequests.entrySet()) {
                            nation.addRelationRequest(entry.getKey(), entry.getValue());
                        }
                    }

                    // Names are lower-cased for the key, so lookups ignore case, and of two
                    // nations whose names differ only in case, only the one read last is kept.
                    nations.put(nation.getName().toLowerCase(), nation);
                }
            }
        } catch (IOException e) {
            loadFailed = true;
            plugin.getLogger().severe("Failed to load nation data: " + e.getMessage());
        }
    }

    public void saveData() {
        // After a failed load nothing is written, including the saves triggered by addNation and
        // removeNation.
        if (loadFailed) {
            return;
        }
        if (!plugin.getDataFolder().exists()) {
            // FileWriter cannot create a file inside a missing folder, so the folder is made
            // first.
            plugin.getDataFolder().mkdirs();
        }

        // The file is rebuilt from the in-memory map each time, replacing its previous contents.
        try (Writer writer = new FileWriter(dataFile)) {
            NationData data = new NationData();
            data.version = "1.0";
            data.nations = new ArrayList<>();

            for (Nation nation : nations.values()) {
                NationJson nationJson = new NationJson();
                nationJson.id = nation.getId();
                nationJson.name = nation.getName();
                nationJson.leader = nation.getLeader();
                nationJson.members = new ArrayList<>(nation.getMembers());
                nationJson.officers = new ArrayList<>(nation.getOfficers());

                // Convert relations to string format
                nationJson.relations = new HashMap<>();
                for (Map.Entry<String, Nation.NationRelation> entry : nation.getRelations().entrySet()) {
                    // Relations are written as enum names, the form that loadData turns back into
                    // enums with valueOf.
                    nationJson.relations.put(entry.getKey(), entry.getValue().name());
                }

                // Convert pending requests
                nationJson.pendingRelationRequests = new HashMap<>(nation.getPendingRelationRequests());

                data.nations.add(nationJson);
            }

            gson.toJson(data, writer);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save nation data: " + e.getMessage());
        }
    }

    public Map<String, Nation> getNations() {
        return nations;
    }

    /**
     * Adding a nation under a lower-cased name that already exists replaces the old one; in either
     * case the whole file is saved.
     */
    public void addNation(Nation nation) {
        nations.put(nation.getName().toLowerCase(), nation);
        saveData();
    }

    public void removeNation(String name) {
        nations.remove(name.toLowerCase());
        saveData();
    }

    public Nation getNation(String name) {
        return nations.get(name.toLowerCase());
    }

    // JSON data structure
    private static class NationData {
        String version;
        List<NationJson> nations;
    }

    private static class NationJson {
        int id;
        String name;
        String leader;
        List<String> members;
        List<String> officers;
        Map<String, String> relations; // Convert enum to string for JSON
        Map<String, Long> pendingRelationRequests;
    }
}
