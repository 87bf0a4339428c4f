/*
 * Builds every manager of the plugin when the server enables it. It then binds commands, event
 * listeners, a repeating penalty-healing task and optional placeholders to those shared instances.
 * On shutdown it cleans up displays and saves each data store. The instance itself is the hub:
 * most managers and listeners receive it and can reach their peers through its getters, so each
 * field holds the single shared copy of that manager. Construction finishes before commands and
 * listeners are registered, since those receive the already built managers.
 */
package org.bratevex.experimental.plugin.bpt;

import org.bukkit.plugin.java.JavaPlugin;
import org.bratevex.experimental.plugin.bpt.command.TownGUICommand;
import org.bratevex.experimental.plugin.bpt.gui.TownMembersGUI;
import org.bratevex.experimental.plugin.bpt.gui.TownRelationsGUI;
import org.bratevex.experimental.plugin.bpt.listener.ChatInputListener;
import org.bratevex.experimental.plugin.bpt.listener.MinimapListener;
import org.bratevex.experimental.plugin.bpt.listener.PlayerPowerListener;
import org.bratevex.experimental.plugin.bpt.listener.PortProtectionListener;
import org.bratevex.experimental.plugin.bpt.listener.PvPProtectionListener;
import org.bratevex.experimental.plugin.bpt.listener.TownGUIListener;
import org.bratevex.experimental.plugin.bpt.listener.TownIncomeListener;
import org.bratevex.experimental.plugin.bpt.listener.TownMembersGUIListener;
import org.bratevex.experimental.plugin.bpt.listener.TownProtectionListener;
import org.bratevex.experimental.plugin.bpt.listener.TownRelationsGUIListener;
import org.bratevex.experimental.plugin.bpt.manager.AdminCommandManager;
import org.bratevex.experimental.plugin.bpt.manager.AdminTabCompleter;
import org.bratevex.experimental.plugin.bpt.manager.ChatInputHandler;
import org.bratevex.experimental.plugin.bpt.manager.MinimapManager;
import org.bratevex.experimental.plugin.bpt.manager.NationCommandManager;
import org.bratevex.experimental.plugin.bpt.manager.NationDataManager;
import org.bratevex.experimental.plugin.bpt.manager.NationManager;
import org.bratevex.experimental.plugin.bpt.manager.NationTabCompleter;
import org.bratevex.experimental.plugin.bpt.manager.PlayerCommandManager;
import org.bratevex.experimental.plugin.bpt.manager.PlayerDataManager;
import org.bratevex.experimental.plugin.bpt.manager.PlotCommandManager;
import org.bratevex.experimental.plugin.bpt.manager.PlotManager;
import org.bratevex.experimental.plugin.bpt.manager.PlotTabCompleter;
import org.bratevex.experimental.plugin.bpt.manager.PortManager;
import org.bratevex.experimental.plugin.bpt.manager.PortRegionManager;
import org.bratevex.experimental.plugin.bpt.manager.TerritoryCommandManager;
import org.bratevex.experimental.plugin.bpt.manager.TerritoryManager;
import org.bratevex.experimental.plugin.bpt.manager.TownCommandManager;
import org.bratevex.experimental.plugin.bpt.manager.TownDataManager;
import org.bratevex.experimental.plugin.bpt.manager.TownGUIManager;
import org.bratevex.experimental.plugin.bpt.manager.TownIncomeManager;
import org.bratevex.experimental.plugin.bpt.manager.TownManager;
import org.bratevex.experimental.plugin.bpt.manager.TownTabCompleter;
import org.bratevex.experimental.plugin.bpt.manager.TownUpkeepManager;
import org.bratevex.experimental.plugin.bpt.manager.WarManager;
import org.bratevex.experimental.plugin.bpt.placeholders.TownPlaceholders;
import org.bratevex.experimental.plugin.bpt.task.PenaltyHealingTask;
import org.bratevex.experimental.plugin.bpt.utils.FileUtils;

/**
 * Bukkit calls onEnable and onDisable on this JavaPlugin subclass.
 */
public class BurlanProTowny extends JavaPlugin {

    /**
     * Fields stay null until onEnable assigns them; some have no getter and are reached only from
     * this class, such as townDataManager and nationDataManager, which onDisable saves.
     */
    private TerritoryManager territoryManager;
    private TownDataManager townDataManager;
    private TownManager townManager;
    private TownCommandManager townCommandManager;
    private TownTabCompleter townTabCompleter;
    private MinimapManager minimapManager;
    private PlayerDataManager playerDataManager;
    private PlayerPowerListener playerPowerListener; // Store reference to PlayerPowerListener
    private PlayerCommandManager playerCommandManager;
    private AdminCommandManager adminCommandManager;
    private AdminTabCompleter adminTabCompleter;
    private TerritoryCommandManager territoryCommandManager;
    private NationManager nationManager;
    private NationDataManager nationDataManager;
    private NationCommandManager nationCommandManager;
    private NationTabCompleter nationTabCompleter;
    private TownIncomeManager townIncomeManager;
    private TownUpkeepManager townUpkeepManager;
    private WarManager warManager;
    private PortRegionManager portRegionManager;
    private PortManager portManager;
    private PlotManager plotManager;
    private PlotCommandManager plotCommandManager;
    private PlotTabCompleter plotTabCompleter;
    private TownGUIManager townGUIManager;
    private ChatInputHandler chatInputHandler;
    private TownMembersGUI townMembersGUI;
    private TownRelationsGUI townRelationsGUI;
    private FileUtils fileUtils;

    /**
     * Steps run in a fixed order: default config, then managers, then town power calculation,
     * scheduling, commands, listeners, placeholders and a map upload; saveDefaultConfig comes
     * first so config.yml exists before any manager or the interval below reads settings.
     */
    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();

        // Initialize managers
        fileUtils = new FileUtils(this);
        // Constructors given only the plugin can look up other managers through the getters, which
        // return null until the matching field is assigned, so moving a line earlier can hand a
        // constructor a null peer.
        territoryManager = new TerritoryManager(this);
        portRegionManager = new PortRegionManager(this);
        portManager = new PortManager(this);
        townDataManager = new TownDataManager(this);
        playerDataManager = new PlayerDataManager(this);
        // townManager takes the townDataManager built two lines up, and minimapManager next takes
        // both townManager and territoryManager, so these must stay after their inputs.
        townManager = new TownManager(this, townDataManager);
        minimapManager = new MinimapManager(townManager, territoryManager);
        townCommandManager = new TownCommandManager(this, townManager);
        townTabCompleter = new TownTabCompleter(townManager);
        playerCommandManager = new PlayerCommandManager(this);
        warManager = new WarManager(this);
        // warManager is built on the line before because the admin command executor receives it
        // directly.
        adminCommandManager = new AdminCommandManager(this, townManager, warManager);
        adminTabCompleter = new AdminTabCompleter(townManager);
        territoryCommandManager = new TerritoryCommandManager(this, townManager);
        plotManager = new PlotManager(this);
        plotCommandManager = new PlotCommandManager(this);
        plotTabCompleter = new PlotTabCompleter(this);
        nationDataManager = new NationDataManager(this);
        // nationManager wraps the nationDataManager created just before, the same object onDisable
        // later saves.
        nationManager = new NationManager(this, nationDataManager);
        nationCommandManager = new NationCommandManager(this, nationManager);
        nationTabCompleter = new NationTabCompleter(nationManager);
        townIncomeManager = new TownIncomeManager(this);
        townUpkeepManager = new TownUpkeepManager(this);
        townGUIManager = new TownGUIManager(this);
        chatInputHandler = new ChatInputHandler(this);
        townMembersGUI = new TownMembersGUI(this);
        townRelationsGUI = new TownRelationsGUI(this);

        // Calculate power for all existing towns
        townDataManager.calculateTownPowers();

        // Schedule penalty healing task
        long healInterval = getConfig().getLong("power.town.unclaim_penalty.healing.interval", 60) * 20 * 60;
        // The config value is in minutes and becomes server ticks at 20 per second: the default 60
        // gives 60 * 20 * 60 = 72000 ticks, used both as the first delay and as the period, so the
        // first heal runs one interval after enable rather than at once. One PenaltyHealingTask
        // object serves every run.
        getServer().getScheduler().runTaskTimer(this, new PenaltyHealingTask(this), healInterval, healInterval);

        // Register commands
        getCommand("town").setExecutor(townCommandManager);
        // getCommand returns null for a name not declared in plugin.yml, so each name bound here
        // must be declared there or this call throws a NullPointerException.
        getCommand("town").setTabCompleter(townTabCompleter);
        getCommand("player").setExecutor(playerCommandManager);
        getCommand("burlanop").setExecutor(adminCommandManager);
        getCommand("burlanop").setTabCompleter(adminTabCompleter);
        // bop and burlanop share the same executor and completer objects, so both names behave
        // identically and share any state those objects keep.
        getCommand("bop").setExecutor(adminCommandManager);
        getCommand("bop").setTabCompleter(adminTabCompleter);
        getCommand("territory").setExecutor(territoryCommandManager);
        getCommand("terr").setExecutor(territoryCommandManager);
        getCommand("nation").setExecutor(nationCommandManager);
        getCommand("nation").setTabCompleter(nationTabCompleter);
        getCommand("n").setExecutor(nationCommandManager); // Alias for nation command
        getCommand("n").setTabCompleter(nationTabCompleter);
        getCommand("plot").setExecutor(plotCommandManager);
        getCommand("plot").setTabCompleter(plotTabCompleter);
        getCommand("poland").setExecutor(plotCommandManager); // Alias for plot command
        getCommand("poland").setTabCompleter(plotTabCompleter);
        // This executor is created inline and not stored, so nothing else in the plugin holds a
        // reference to it.
        getCommand("tgui").setExecutor(new TownGUICommand(this));

        // Register events
        playerPowerListener = new PlayerPowerListener(this);
        getServer().getPluginManager().registerEvents(new MinimapListener(this, minimapManager), this);
        // Keeping the registered instance in a field lets onDisable call cleanup on the very
        // object that handled events.
        getServer().getPluginManager().registerEvents(playerPowerListener, this); // Use stored instance
        getServer().getPluginManager().registerEvents(new TownProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new PvPProtectionListener(this), this);
        // The income listener receives the same townIncomeManager whose data onDisable saves.
        getServer().getPluginManager().registerEvents(new TownIncomeListener(this, townIncomeManager), this);
        getServer().getPluginManager().registerEvents(new PortProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new TownGUIListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatInputListener(this), this);
        getServer().getPluginManager().registerEvents(new TownMembersGUIListener(this), this);
        getServer().getPluginManager().registerEvents(new TownRelationsGUIListener(this), this);

        // PlaceholderAPI integration
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The lookup is by plugin name, so the placeholders are registered only when
            // PlaceholderAPI is loaded, and the plugin still enables without it.
            getLogger().info("PlaceholderAPI found! Registering town placeholders...");
            new TownPlaceholders(this).register();
        }

        // Upload initial map data to Dynmap
        if (fileUtils != null) {
            // fileUtils is assigned at the top of onEnable, and this upload runs after every
            // manager is built and town powers are calculated.
            fileUtils.uploadMapDataToDynmap();
        }

        getLogger().info("BurlanProTowny has been enabled!");
    }

    /**
     * Each step checks its field for null so shutdown proceeds even when onEnable threw before
     * reaching that assignment; display and listener cleanup run before the saves.
     */
    @Override
    public void onDisable() {
        // Clean up minimap displays
        if (minimapManager != null) {
            minimapManager.cleanup();
        }

        // Clean up player power listener
        if (playerPowerListener != null) {
            playerPowerListener.cleanup();
        }

        // Save town data
        if (townDataManager != null) {
            townDataManager.saveData();
        }

        // Save player data
        if (playerDataManager != null) {
            playerDataManager.saveData();
        }

        // Save nation data
        if (nationDataManager != null) {
            nationDataManager.saveData();
        }

        // Save town income data
        if (townIncomeManager != null) {
            townIncomeManager.saveIncomeData();
        }

        // Save port data
        if (portManager != null) {
            portManager.saveData();
        }

        // Save plot data
        if (plotManager != null) {
            plotManager.saveData();
        }

        // Upload final map data to Dynmap
        if (fileUtils != null) {
            // The final upload comes after all saves, mirroring the upload at enable time.
            fileUtils.uploadMapDataToDynmap();
        }

        getLogger().info("BurlanProTowny has been disabled!");
    }

    // Getter methods
    public TerritoryManager getTerritoryManager() {
        // Each getter returns the live field, which is null before onEnable has assigned it.
        return territoryManager;
    }

    public TownManager getTownManager() {
        return townManager;
    }

    public MinimapManager getMinimapManager() {
        return minimapManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public NationManager getNationManager() {
        return nationManager;
    }

    public TownIncomeManager getTownIncomeManager() {
        return townIncomeManager;
    }

    public TownUpkeepManager getTownUpkeepManager() {
        return townUpkeepManager;
    }

    public WarManager getWarManager() {
        return warManager;
    }

    public PortRegionManager getPortRegionManager() {
        return portRegionManager;
    }

    public PortManager getPortManager() {
        return portManager;
    }

    public PlotManager getPlotManager() {
        return plotManager;
    }

    public TownGUIManager getTownGUIManager() {
        return townGUIManager;
    }

    public ChatInputHandler getChatInputHandler() {
        return chatInputHandler;
    }

    public TownMembersGUI getTownMembersGUI() {
        return townMembersGUI;
    }

    public TownRelationsGUI getTownRelationsGUI() {
        return townRelationsGUI;
    }

    public FileUtils getFileUtils() {
        // Returns the FileUtils built first in onEnable, the same one used for both map uploads.
        return fileUtils;
    }
}
