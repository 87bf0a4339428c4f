/*
 * Each test scripts a small world through the console host: players join, move and run commands
 * via run, and the test checks the echoed chat, block types reported by the host, the saved
 * ports.json and plots.json, and the plugin's manager state. Towns are founded first, by twoTowns
 * or inline commands, because ports, plots, war flags and block protection all depend on which
 * town owns the ground a player stands on. Some tests first restart the host with a YAML snippet
 * that changes one setting before any towns exist.
 */
package org.bratevex.experimental.plugin.bpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** Ports, plots, war flags and block protection, driven through the console host. */
class WorldTest extends HostTest {

    /** alice leads Oak in territory 1 (spawn), bob leads Elm in territory 4 (east) or 2 (west). */
    private void twoTowns(boolean bobEast) {
        // bob is moved before his create command so Elm is founded away from Oak's spawn
        // territory; the port tests use the east side and the war and protection tests the west
        // side.
        run("join alice", "join bob", "alice /town create Oak",
                bobEast ? "move bob 40 64 8" : "move bob -20 64 8", "bob /town create Elm");
    }

    /**
     * The host answers "block x y z" with a line naming the block type, and the check is a
     * substring match on that line.
     */
    private void assertBlock(String type, int x, int y, int z) {
        assertContains(run("block " + x + " " + y + " " + z), "[host] " + type);
    }

    /**
     * Always looks the plot up inside Oak, so it only serves plots that alice's town owns; the
     * returned list is compared with List.equals elsewhere, so chunk order matters.
     */
    private List<ChunkLocation> plotChunks(String plot) {
        int town = plugin().getTownManager().getTown("Oak").getId();
        return plugin().getPlotManager().getPlotByName(plot, town).get().getChunks();
    }

    @Test
    void portIsRequestedApprovedUsedAndDeleted() throws Exception {
        // The op admin is joined before the towns so that it is online to receive the approval
        // notice when alice submits her request.
        run("join admin op");
        twoTowns(true);
        // Both players stand where their towns may place a port, so the later refusals come from
        // the pending-request rule rather than from position.
        run("move alice 8 64 36", "move bob 31 64 33");
        String out = run("alice /town port create Harbor");
        assertContains(out, "[alice] [BPT] ✔ Port request submitted! Waiting for admin approval.");
        assertContains(out, "[admin] [BPT] ℹ Town Oak has requested to create a port named Harbor in region 1");
        run("bob /town port create Dock");
        // a waiting request counts toward the town's one port
        assertContains(run("alice /town port create Ferry"), "Failed to create port!");
        assertContains(run("alice /town port tp Harbor"), "Port not found!");
        // A pending request builds nothing yet: the beacon spot five blocks above alice's feet is
        // still air.
        assertBlock("AIR", 8, 69, 36);
        out = run("admin /bop town port requestlist");
        assertContains(out, "Port: Harbor - Town: Oak - Region: 1");
        assertContains(out, "Port: Dock - Town: Elm");

        out = run("admin /bop town port accept Harbor");
        assertContains(out, "[admin] [BPT] ✔ Port request accepted!");
        assertContains(out, "[alice] [BPT] ✔ Your port request for Harbor has been accepted!");
        // On approval a column is built above where alice stood: bedrock from y 64 up to y 68,
        // with the beacon on top at y 69.
        assertBlock("BEDROCK", 8, 64, 36);
        assertBlock("BEDROCK", 8, 68, 36);
        assertBlock("BEACON", 8, 69, 36);
        // The console may deny too; a denied request leaves bob's spot unbuilt, and bob can
        // request again.
        assertContains(run("console /bop town port deny Dock"), "Successfully denied port request for Dock");
        assertBlock("AIR", 31, 69, 33);
        run("bob /town port create Dock", "console /bop town port accept Dock");
        assertContains(read("ports.json"), "\"Dock\"");

        // to an ally's port, after the countdown
        run("console /bop town setrelation Oak Elm ally");
        // The teleport is delayed; tick 120 is six seconds at twenty ticks a second, past the
        // five-second countdown, and alice lands at y 65, one block above bob's standing spot.
        assertContains(run("alice /town port tp Dock"), "Teleporting to Dock in 5 seconds");
        out = run("tick 120", "show alice");
        assertContains(out, "[alice] [BPT] ✔ Welcome to Dock!");
        assertContains(out, "alice at 31 65 33");
        // moving cancels
        run("alice /town port tp Harbor", "move alice 25 65 33");
        out = run("tick 120", "show alice");
        assertContains(out, "Teleport cancelled - you moved!");
        assertFalse(out.contains("Welcome to Harbor"), out);
        assertContains(out, "alice at 25 65 33");
        // so does a change of world (a respawn, a portal)
        run("move alice 31 65 33", "alice /town port tp Harbor");
        // Same coordinates but another world, so only the world change can trigger the
        // cancellation.
        host.getServer().getPlayer("alice").setLocation(new Location(new World("world_nether"), 31, 65, 33));
        assertContains(run("tick 120"), "Teleport cancelled - you moved!");

        // The break is cancelled, not just reported, so the beacon is still there afterwards.
        out = run("break alice 8 69 36");
        assertContains(out, "Port beacons cannot be broken!");
        assertContains(out, "[host] break cancelled");
        assertBlock("BEACON", 8, 69, 36);

        // Deleting removes the whole column, both the beacon and the bedrock base, and drops the
        // port from ports.json.
        assertContains(run("admin /bop town port delete Harbor"), "Successfully deleted port Harbor");
        assertBlock("AIR", 8, 69, 36);
        assertBlock("AIR", 8, 64, 36);
        assertFalse(read("ports.json").contains("Harbor"));
    }

    @Test
    void portCreationAndTeleportRefusals() throws Exception {
        // With approval turned off, creation happens at once, so refusals and the one-port limit
        // can be checked without an admin.
        restart("ports:\n  require_admin_approval: false\n");
        twoTowns(true);
        // carol's town Ash is founded south, giving a third town with no relation to the port
        // owners.
        run("join carol", "move carol 8 64 -20", "carol /town create Ash");
        assertContains(run("alice /town port create Harbor"), "You must be standing in a port region");
        // carol's spot at z 44 is refused by the distance rule, not the region rule.
        assertContains(run("move carol 8 64 44", "carol /town port create Far"), "Port must be within 16.0 blocks");
        assertContains(run("move alice 8 64 36", "alice /town port create Harbor"), "Port created successfully!");
        assertBlock("BEACON", 8, 69, 36);
        // Even an approved port counts as the town's single port.
        assertContains(run("alice /town port create Second"), "Failed to create port!");
        run("move bob 31 64 33", "bob /town port create Dock");

        // carol now stands at z 44, far from both ports, so the proximity check refuses before any
        // relation check.
        assertContains(run("carol /town port tp Harbor"), "You must be within 5 blocks of any port");
        // No relation was set between Oak and Elm in this test, so the port is refused and no
        // countdown starts.
        String out = run("alice /town port tp Dock");
        assertContains(out, "You cannot use this port! Your town must be allied or in the same nation.");
        assertFalse(out.contains("Teleporting"), out);
        // same nation is enough
        run("console /bop nation create North Oak", "console /bop nation addtown North Elm");
        assertContains(run("alice /town port tp Dock"), "Teleporting to Dock");
    }

    @Test
    void plotIsCreatedSharedExtendedShownAndDeleted() throws Exception {
        // bob becomes an Oak member, which is not enough to build in a plot he isn't listed on.
        run("join alice", "join bob", "alice /town create Oak", "alice /town invite bob", "bob /town join Oak");
        assertContains(run("alice /plot create Home"), "[alice] [BPT] ✔ Plot 'Home' created successfully!");
        run("place alice STONE 2 64 2");
        assertBlock("STONE", 2, 64, 2);
        String out = run("break bob 2 64 2");
        assertContains(out, "You don't have permission to build in plot 'Home'!");
        assertContains(out, "break cancelled");
        assertBlock("STONE", 2, 64, 2);

        assertContains(run("alice /plot permission bob allow"), "Player bob has been granted access to this plot!");
        assertContains(read("plots.json"), "bob");
        assertFalse(run("break bob 2 64 2").contains("cancelled"));
        assertBlock("AIR", 2, 64, 2);

        // x 20 lies in chunk 1 (20 divided by 16, rounded down) and z 2 in chunk 0, so the
        // extension adds chunk (1, 0) after the original (0, 0).
        assertContains(run("move alice 20 64 2", "alice /poland extend Home"), "Successfully extended plot 'Home'!");
        assertEquals(List.of(new ChunkLocation(0, 0), new ChunkLocation(1, 0)), plotChunks("Home"));
        assertContains(run("alice /plot visualize Home"), "Visualizing plot 'Home'!");
        assertEquals(192, host.getServer().getWorlds().get(0).getParticleCount());
        // dextend removes the chunk alice stands in, still (1, 0).
        assertContains(run("alice /plot dextend Home"), "Successfully removed chunk from plot 'Home'!");
        assertEquals(List.of(new ChunkLocation(0, 0)), plotChunks("Home"));

        assertContains(run("alice /plot delete Home"), "Successfully deleted plot 'Home'!");
        assertFalse(read("plots.json").contains("Home"));
        assertTrue(plugin().getPlotManager().getPlots().isEmpty());
    }

    @Test
    void plotStaysInsideTerritoryAndConnected() {
        run("join alice", "alice /town create Oak");
        // x -20 falls in chunk -2, outside Oak's territory, so no plot is stored.
        assertContains(run("move alice -20 64 2", "alice /plot create Out"), "You can only create plots in your town's territory!");
        assertTrue(plugin().getPlotManager().getPlots().isEmpty());
        run("move alice 2 64 2", "alice /plot create Home");
        // Chunk (1, 1) only touches (0, 0) at a corner, which does not count as adjacent.
        assertContains(run("move alice 20 64 20", "alice /plot extend Home"), "The new chunk must be adjacent to the existing plot!");
        // Going through (1, 0) first makes (1, 1) share an edge with the plot, giving three
        // chunks.
        run("move alice 20 64 2", "alice /plot extend Home", "move alice 20 64 20", "alice /plot extend Home");
        assertEquals(3, plotChunks("Home").size());
        assertContains(run("move alice -20 64 20", "alice /plot extend Home"), "You can only extend plots in your town's territory!");

        // Without (1, 0), chunks (0, 0) and (1, 1) would only meet at a corner, so removal is
        // refused and all three chunks stay.
        String out = run("move alice 20 64 2", "alice /plot dextend Home");
        assertContains(out, "Cannot remove this chunk as it would split the plot into disconnected pieces!");
        assertTrue(plotChunks("Home").contains(new ChunkLocation(1, 0)));
        assertEquals(3, plotChunks("Home").size());
    }

    @Test
    void warFlagCapturesTerritoryUnlessItsWoolIsBroken() throws Exception {
        // A short capture time, so that tick 80 in the second attempt is enough to complete the
        // capture.
        restart("war:\n  flags:\n    capture_time: 3\n");
        // bob's town lies west, so 5, 5 is in Oak's spawn territory, the one Elm attacks.
        twoTowns(false);
        run("console /bop town setrelation Oak Elm enemy");
        String out = run("console /bop war enable");
        assertContains(out, "[WAR] War has been enabled by an administrator!");
        assertContains(out, "[console] [BPT] ✔ War has been enabled.");

        // Placing the fence in enemy land raises white wool and a torch above it.
        out = run("place bob OAK_FENCE 5 64 5");
        assertContains(out, "War Flag Placed");
        assertContains(out, "Elm is capturing Territory #1 from Oak at 5, 5");
        assertContains(out, "Territory Capture Started");
        assertBlock("OAK_FENCE", 5, 64, 5);
        assertBlock("WHITE_WOOL", 5, 65, 5);
        assertBlock("TORCH", 5, 66, 5);
        out = run("tick 30", "show alice");
        assertContains(out, "boss bar: Elm is capturing territory #1 at (X: 5, Z: 5) from Oak - 0:02 remaining (67%)");
        // Splitting on "boss bar" and subtracting one counts its occurrences, so alice must see
        // exactly one bar.
        assertEquals(1, out.split("boss bar").length - 1, out);

        // Breaking only the wool tears down the whole flag, fence and torch included.
        out = run("break alice 5 65 5");
        assertContains(out, "Territory Capture Failed");
        assertContains(out, "War Flag Destroyed");
        assertBlock("AIR", 5, 64, 5);
        assertBlock("AIR", 5, 66, 5);
        // where the torch stood is a plain block again
        assertFalse(run("place alice STONE 5 66 5", "break alice 5 66 5").contains("cancelled"));
        assertBlock("AIR", 5, 66, 5);
        // Well past the capture time, there is neither a bar nor a capture, so the failed capture
        // left no running timer.
        out = run("tick 100", "show alice");
        assertFalse(out.contains("boss bar"), out);
        assertFalse(out.contains("Territory Captured"), out);
        assertFalse(plugin().getTownManager().getTown("Elm").hasCapturedTerritory(1));

        assertContains(run("place bob OAK_FENCE 5 64 5"), "Territory Capture Started");
        out = run("tick 80", "show bob");
        assertContains(out, "Territory Captured");
        assertContains(out, "Captured By: Elm");
        assertFalse(out.contains("boss bar"), out);
        assertTrue(plugin().getTownManager().getTown("Elm").hasCapturedTerritory(1));
        // the capturing town may now build there
        assertFalse(run("place bob STONE 9 64 9").contains("cancelled"));
        assertBlock("STONE", 9, 64, 9);

        assertContains(run("console /bop war disable"), "War has been disabled.");
        assertFalse(plugin().getWarManager().isWarEnabled());
    }

    @Test
    void warFlagNeedsWarAnEnemyAndTheCoreChunk() throws Exception {
        // No restart, so war is off by default here.
        twoTowns(false);
        run("console /bop town setrelation Oak Elm enemy");
        // Without war the fence is not even placed; the block stays air.
        String out = run("place bob OAK_FENCE 5 64 5");
        assertFalse(out.contains("War Flag Placed"), out);
        assertBlock("AIR", 5, 64, 5);

        run("console /bop war enable", "console /bop town setrelation Oak Elm neutral");
        assertContains(run("place bob OAK_FENCE 5 64 5"), "You can only place war flags in enemy territory!");
        run("console /bop town setrelation Oak Elm enemy");
        // 20, 20 is in chunk (1, 1), still Oak land but not its core chunk.
        out = run("place bob OAK_FENCE 20 64 20");
        assertContains(out, "War flags can only be placed in the core chunk of enemy territory!");
        assertFalse(out.contains("War Flag Placed"), out);
        assertContains(run("place bob OAK_FENCE 5 64 -20"), "This territory is not owned by any town!");
        // Neither refused placement left wool above it.
        assertBlock("AIR", 5, 65, 5);
        assertBlock("AIR", 20, 65, 20);
    }

    @Test
    void strangerCannotBreakPlaceUseOrPowerInAnotherTown() {
        twoTowns(false);
        run("place alice STONE 5 64 5", "place alice STONE_BUTTON 6 64 6", "place alice STONE_PRESSURE_PLATE 7 64 7");
        assertBlock("STONE", 5, 64, 5);
        // Pressing the button gives current 15 to the host's redstone reading, so the later 0 for
        // bob shows a blocked use rather than an unpowered block.
        assertContains(run("use alice 6 64 6"), "[host] current 15");

        String out = run("break bob 5 64 5");
        assertContains(out, "[bob] [BPT] ✖ You cannot break blocks in another town's territory!");
        assertContains(out, "break cancelled");
        assertBlock("STONE", 5, 64, 5);
        // A placement goes through the use check, so a stranger's place reports "use cancelled".
        assertContains(run("place bob STONE 8 64 8"), "use cancelled");
        assertBlock("AIR", 8, 64, 8);
        out = run("use bob 6 64 6");
        assertContains(out, "use cancelled");
        assertFalse(out.contains("current"), out);
        // Hoe use is refused for bob but not for alice, the owner.
        assertContains(run("hold bob IRON_HOE", "use bob 5 64 5"), "use cancelled");
        assertFalse(run("hold alice IRON_HOE", "use alice 5 64 5").contains("cancelled"));
        // bob standing on alice's plate does not power it.
        assertContains(run("move bob 7 64 7", "redstone 7 64 7"), "[host] current 0");
        assertContains(run("move bob -20 64 8", "move alice 7 64 7", "redstone 7 64 7"), "[host] current 15");
        // x 7.7 still rounds down to block 7, so alice is on the plate.
        assertContains(run("move alice 7.7 64 7.7", "redstone 7 64 7"), "[host] current 15");
        // bob's own territory is his
        assertFalse(run("place bob STONE -20 64 8").contains("cancelled"));
        assertBlock("STONE", -20, 64, 8);
    }

    @Test
    void protectionForOwnerMemberAllyPlotMemberAndStranger() {
        twoTowns(false);
        run("join carol", "join dave", "alice /town invite carol", "carol /town join Oak",
                "alice /plot create Home", "alice /plot permission dave allow",
                "console /bop town setrelation Oak Elm ally",
                "place alice STONE_PRESSURE_PLATE 20 64 20");
        // chunk 0,0 is the plot Home, chunk 1,1 is plain Oak land
        assertFalse(run("break alice 2 64 2").contains("cancelled"));
        // 20, 21 is in chunk (1, 1), plain Oak land outside the plot.
        assertFalse(run("break alice 20 64 21").contains("cancelled"));
        // Town membership alone does not open the plot.
        assertContains(run("break carol 2 64 2"), "You don't have permission to build in plot 'Home'!");
        assertFalse(run("break carol 20 64 21").contains("cancelled"));
        // dave's plot permission covers the plot but not the town land around it.
        assertFalse(run("break dave 2 64 2").contains("cancelled"));
        assertContains(run("break dave 20 64 21"), "break cancelled");
        // Alliance does not grant building on either kind of land.
        assertContains(run("break bob 20 64 21"), "break cancelled");
        assertContains(run("break bob 2 64 2"), "break cancelled");

        // redstone: ally yes, stranger no
        assertContains(run("move bob 20 64 20", "redstone 20 64 20"), "[host] current 15");
        assertContains(run("move bob -20 64 8", "move dave 20 64 20", "redstone 20 64 20"), "[host] current 0");
    }
}
