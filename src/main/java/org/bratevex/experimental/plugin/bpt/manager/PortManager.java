/*
 * Keeps a town's ports in two name-keyed maps, one for approved ports and one for pending
 * requests, and saves both to ports.json in the plugin data folder. A request either waits for an
 * operator to accept or deny it, or is approved at once when the config turns approval off.
 * Approval builds a five-block bedrock pillar with a beacon on top at the port location. A
 * per-town list of approved ports sits beside the approved map and is updated with it on approve,
 * rename and delete. Each change saves the whole file right away, and loading rebuilds all three
 * maps and reapplies the beacon metadata.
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
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Port;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

public class PortManager {
    private final BurlanProTowny plugin;
    private final File dataFile;
    private final Gson gson;
    /**
     * Keys are the lowercased port name, so lookups ignore case; this map holds approved ports
     * only.
     */
    private final Map<String, Port> ports; // name -> port
    /**
     * Keyed by the exact town name, so this map is case-sensitive; it holds approved ports only,
     * and a town with none has no entry.
     */
    private final Map<String, List<Port>> townPorts; // town -> list of ports
    /**
     * Requests waiting for approval, keyed by lowercased name; createPortRequest checks both this
     * map and ports so a name is used once across the two.
     */
    private final Map<String, Port> pendingRequests; // portName -> port

    public PortManager(BurlanProTowny plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "ports.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.ports = new HashMap<>();
        this.townPorts = new HashMap<>();
        this.pendingRequests = new HashMap<>();
        
        // loadData reads the server's first world for every stored port, so at least one world
        // must be loaded when the file lists ports.
        loadData();
    }

    public void loadData() {
        // A missing file is created by saving the empty maps, so later loads find it.
        if (!dataFile.exists()) {
            saveData();
            return;
        }

        try (Reader reader = new FileReader(dataFile)) {
            PortData data = gson.fromJson(reader, PortData.class);
            // The maps are cleared only after parsing succeeds, so calling loadData again replaces
            // the contents instead of adding to them.
            ports.clear();
            townPorts.clear();
            pendingRequests.clear();
            
            if (data != null && data.ports != null) {
                for (PortJson portJson : data.ports) {
                    // Create port with main world since location is required
                    World world = plugin.getServer().getWorlds().get(0);
                    // Only x, y and z are stored, so every port is rebuilt in the server's first
                    // world.
                    Location location = new Location(world, portJson.x, portJson.y, portJson.z);
                    Port port = new Port(portJson.name, portJson.regionId, 
                                       portJson.ownerTown, location);
                    // The approved flag decides which map the port goes back into; a pending port
                    // gets no townPorts entry and no metadata.
                    if (portJson.approved) {
                        port.setApproved(true);
                        ports.put(port.getName().toLowerCase(), port);
                        townPorts.computeIfAbsent(port.getOwnerTown(), k -> new ArrayList<>())
                                .add(port);
                        
                        // Setup beacon metadata
                        Block beaconBlock = location.clone().add(0, 5, 0).getBlock();
                        // FixedMetadataValue lives in memory only, so the tag is set again after
                        // each load, but only if a beacon still sits five blocks above the port
                        // location.
                        if (beaconBlock.getType() == Material.BEACON) {
                            beaconBlock.setMetadata("unbreakable", 
                                new FixedMetadataValue(plugin, true));
                        }
                    } else {
                        pendingRequests.put(port.getName().toLowerCase(), port);
                    }
                }
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load port data: " + e.getMessage());
        }
    }

    public void saveData() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        
        try (Writer writer = new FileWriter(dataFile)) {
            PortData data = new PortData();
            // This is written to the file, but loadData never reads it back.
            data.version = "1.0";
            data.ports = new ArrayList<>();
            
            // Save both approved and pending ports
            for (Port port : ports.values()) {
                // Approved ports are written first and pending ones after, both in the same
                // PortJson shape; the approved flag tells them apart on load.
                PortJson portJson = new PortJson();
                portJson.name = port.getName();
                portJson.regionId = port.getRegionId();
                portJson.ownerTown = port.getOwnerTown();
                portJson.approved = port.isApproved();
                portJson.x = port.getLocation().getX();
                portJson.y = port.getLocation().getY();
                portJson.z = port.getLocation().getZ();
                data.ports.add(portJson);
            }
            
            for (Port port : pendingRequests.values()) {
                PortJson portJson = new PortJson();
                portJson.name = port.getName();
                portJson.regionId = port.getRegionId();
                portJson.ownerTown = port.getOwnerTown();
                portJson.approved = port.isApproved();
                portJson.x = port.getLocation().getX();
                portJson.y = port.getLocation().getY();
                portJson.z = port.getLocation().getZ();
                data.ports.add(portJson);
            }
            
            gson.toJson(data, writer);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save port data: " + e.getMessage());
        }
    }

    /**
     * Returns false if the name is already used in either map or the town is at its limit;
     * otherwise it records the port as pending or approved and saves.
     */
    public boolean createPortRequest(String portName, int regionId, String townName, Location location) {
        // Check if port name is already in use
        if (ports.containsKey(portName.toLowerCase()) || 
            pendingRequests.containsKey(portName.toLowerCase())) {
            return false;
        }
        
        // Check max ports per town, counting its requests still waiting for approval
        int maxPorts = plugin.getConfig().getInt("ports.max_per_town", 1);
        // For example, with max_per_town set to 2, one approved port and one pending request give
        // 1 + 1 = 2 >= 2, so a third request is refused.
        long pendingPorts = pendingRequests.values().stream().filter(p -> p.getOwnerTown().equals(townName)).count();
        if (getTownPorts(townName).size() + pendingPorts >= maxPorts) {
            return false;
        }
        
        Port port = new Port(portName, regionId, townName, location);
        
        // Approval is required by default; in that case the port is only queued, and no blocks are
        // placed until acceptPortRequest runs.
        if (plugin.getConfig().getBoolean("ports.require_admin_approval", true)) {
            pendingRequests.put(portName.toLowerCase(), port);
            if (plugin.getConfig().getBoolean("ports.notifications.send_to_ops", true)) {
                String notification = ChatUtils.info(String.format(
                    "Town %s has requested to create a port named %s in region %d. " +
                    "Use /bop town port accept/deny %s to handle this request.",
                    townName, portName, regionId, portName));
                    
                // Only operators who are online get the message, but the request itself stays in
                // pendingRequests and is saved.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.isOp()) {
                        player.sendMessage(notification);
                    }
                }
            }
        } else {
            // With no approval needed, the port goes through the same steps as acceptPortRequest:
            // the approved flag, both maps and the structure.
            port.setApproved(true);
            ports.put(portName.toLowerCase(), port);
            townPorts.computeIfAbsent(townName, k -> new ArrayList<>()).add(port);
            createPortStructure(port);
        }
        
        saveData();
        return true;
    }

    public boolean acceptPortRequest(String portName) {
        // Removing from pending first means a name that was never requested, or was already
        // handled, returns false and changes nothing.
        Port port = pendingRequests.remove(portName.toLowerCase());
        if (port == null) {
            return false;
        }
        
        port.setApproved(true);
        ports.put(portName.toLowerCase(), port);
        townPorts.computeIfAbsent(port.getOwnerTown(), k -> new ArrayList<>()).add(port);
        createPortStructure(port);
        
        saveData();
        return true;
    }

    public boolean denyPortRequest(String portName) {
        // A denied request is dropped outright; nothing was built for it, so nothing has to be
        // cleared.
        Port port = pendingRequests.remove(portName.toLowerCase());
        if (port == null) {
            return false;
        }
        
        saveData();
        return true;
    }

    /**
     * Block offsets 0 to 4 above the port location become bedrock and offset 5 becomes the beacon,
     * whatever was there before; isPortBeacon and removePortStructure rely on this layout.
     */
    private void createPortStructure(Port port) {
        Location loc = port.getLocation();
        
        // Create bedrock pillar
        for (int y = 0; y < 5; y++) {
            Block block = loc.clone().add(0, y, 0).getBlock();
            block.setType(Material.BEDROCK);
        }
        
        // Place beacon and make it unbreakable
        Block beaconBlock = loc.clone().add(0, 5, 0).getBlock();
        beaconBlock.setType(Material.BEACON);
        beaconBlock.setMetadata("unbreakable", 
            new FixedMetadataValue(plugin, true));
    }

    public List<Port> getPendingRequests() {
        // Returns a copy, so callers can loop over it while accepting or denying requests.
        return new ArrayList<>(pendingRequests.values());
    }

    public Port getPort(String name) {
        return ports.get(name.toLowerCase());
    }

    public List<Port> getTownPorts(String townName) {
        // For a town with no ports this returns a new empty list that is not stored, so adding to
        // it registers nothing.
        return townPorts.getOrDefault(townName, new ArrayList<>());
    }

    /**
     * Moves the town's list to the new key, then sets the new owner on every approved and pending
     * port, so later per-town counts and deletes still find them.
     */
    public void renameTownPorts(String oldName, String newName) {
        if (townPorts.containsKey(oldName)) {
            townPorts.put(newName, townPorts.remove(oldName));
        }
        Stream.concat(ports.values().stream(), pendingRequests.values().stream())
            .filter(port -> port.getOwnerTown().equals(oldName))
            .forEach(port -> port.setOwnerTown(newName));
        saveData();
    }

    /**
     * Sets offset 5 and offsets 0 to 4 to air, the same blocks createPortStructure placed,
     * whatever they hold now.
     */
    public void removePortStructure(Port port) {
        Location loc = port.getLocation();
        // Remove beacon
        Block beaconBlock = loc.clone().add(0, 5, 0).getBlock();
        beaconBlock.setType(Material.AIR);
        
        // Clear the bedrock pillar
        for (int y = 0; y <= 4; y++) {
            loc.clone().add(0, y, 0).getBlock().setType(Material.AIR);
        }
    }

    /**
     * Only approved ports are looked up here; a name that exists only as a pending request returns
     * false. Those are removed by denyPortRequest or deleteTownPorts.
     */
    public boolean deletePort(String portName) {
        Port port = ports.remove(portName.toLowerCase());
        if (port == null) return false;
    
        List<Port> townPortList = townPorts.get(port.getOwnerTown());
        if (townPortList != null) {
            townPortList.remove(port);
            // Dropping the empty list keeps townPorts free of towns that have no ports.
            if (townPortList.isEmpty()) {
                townPorts.remove(port.getOwnerTown());
            }
        }
    
        // Clear the port structure
        removePortStructure(port);
        
        // Remove from pending if it was pending
        pendingRequests.remove(portName.toLowerCase());
        
        // Save changes to disk
        saveData();
        
        return true;
    }
    
    public void deleteTownPorts(String townName) {
        List<Port> portsToDelete = townPorts.getOrDefault(townName, new ArrayList<>());
        // Loops over a copy because deletePort removes entries from this same list while the loop
        // runs.
        for (Port port : new ArrayList<>(portsToDelete)) {
            deletePort(port.getName());
        }
        // Pending requests for the town are removed in one pass; it saves again only if any were
        // removed, since each deletePort call has already saved.
        if (pendingRequests.values().removeIf(port -> port.getOwnerTown().equals(townName))) {
            saveData();
        }
    }
    
    public boolean isPortBeacon(Block block) {
        if (block.getType() != Material.BEACON) return false;
        
        // Check if this beacon belongs to any port
        Location beaconLoc = block.getLocation();
        // Compares the block's location with each approved port's location raised by five blocks,
        // so a beacon elsewhere, or one for a pending port, gives false.
        return ports.values().stream()
            .anyMatch(port -> port.getLocation().clone().add(0, 5, 0).equals(beaconLoc));
    }

    /**
     * Shape of ports.json: a version string and one flat list holding both approved and pending
     * ports.
     */
    private static class PortData {
        String version;
        List<PortJson> ports;
    }

    private static class PortJson {
        String name;
        int regionId;
        String ownerTown;
        boolean approved;
        /**
         * Holds only coordinates; the world is not stored.
         */
        double x, y, z;
    }
}
