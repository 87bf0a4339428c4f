/*
 * Starts the plugin on an empty data folder and checks that a default config and territory 1 exist
 * and that each listed command alias has an executor. It then creates a town and stops the host,
 * and checks that every JSON store is written along with the dynmap web export that names the new
 * town.
 */
package org.bratevex.experimental.plugin.bpt;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartStopTest extends HostTest {

    @Test
    void enablesOnEmptyFolderAndSavesOnStop() throws Exception {
        assertTrue(Files.exists(dataFolder().resolve("config.yml")));
        assertTrue(plugin().getTerritoryManager().getTerritoryById(1).isPresent());
        for (String command : new String[] {"town", "player", "burlanop", "bop", "territory", "terr", "nation", "n", "plot", "poland", "tgui"}) {
            // The alias is passed as the assertion message, so a failure names the alias that has
            // no executor.
            assertNotNull(host.getServer().getCommand(command).getExecutor(), command);
        }
        assertContains(run("join alice", "alice /town create Oak"), "Town created");
        host.stop();
        for (String file : new String[] {"towns.json", "player_data.json", "nations.json", "income.json", "ports.json", "plots.json"}) {
            assertTrue(Files.exists(dataFolder().resolve(file)), file);
        }
        assertContains(read("towns.json"), "Oak");
        assertContains(Files.readString(dir.resolve("plugins/dynmap/web/burlan/towns.json")), "Oak");
        assertTrue(Files.exists(dir.resolve("plugins/dynmap/web/burlan/world.json")));
    }
}
