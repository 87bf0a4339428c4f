/*
 * Copies the plugin's map data files into a dynmap web folder next to the plugin's own data
 * folder, so the map web page can serve them. Each copy checks that the source exists, creates the
 * target folder when needed, overwrites any earlier copy and logs the outcome. Every failure is
 * reported through the boolean result and the log instead of an exception.
 */
package org.bratevex.experimental.plugin.bpt.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bratevex.experimental.plugin.bpt.BurlanProTowny;

public class FileUtils {
    private final BurlanProTowny plugin;

    public FileUtils(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    public boolean copyToDynmapWeb(String sourceFileName, String targetFileName, String subDirectory) {
        File sourceFile = new File(plugin.getDataFolder(), sourceFileName);
        if (!sourceFile.exists()) {
            plugin.getLogger().warning("Source file not found: " + sourceFileName);
            return false;
        }

        // Create dynmap web directory if it doesn't exist
        File dynmapDir = new File(plugin.getDataFolder().getParentFile(), "dynmap/web");
        if (subDirectory != null && !subDirectory.isEmpty()) {
            dynmapDir = new File(dynmapDir, subDirectory);
        }
        // mkdirs returns false when the folders cannot be made, so the copy is abandoned instead
        // of failing later on a missing path.
        if (!dynmapDir.exists() && !dynmapDir.mkdirs()) {
            plugin.getLogger().warning("Failed to create dynmap directory: " + dynmapDir.getAbsolutePath());
            return false;
        }

        File targetFile = new File(dynmapDir, targetFileName);
        try {
            // REPLACE_EXISTING lets each upload overwrite the previous copy instead of throwing
            // because the file already exists.
            Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("Successfully copied " + sourceFileName + " to dynmap web directory");
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to copy file to dynmap web directory: " + e.getMessage());
            return false;
        }
    }

    public boolean uploadMapDataToDynmap() {
        // Both copies run before their results are combined, so towns.json is still attempted when
        // world.json fails, and only two successes return true.
        boolean worldSuccess = copyToDynmapWeb("world.json", "world.json", "burlan");
        boolean townsSuccess = copyToDynmapWeb("towns.json", "towns.json", "burlan");
        return worldSuccess && townsSuccess;
    }
}
