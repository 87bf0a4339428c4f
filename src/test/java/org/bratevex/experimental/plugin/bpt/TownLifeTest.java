/*
 * Drives town life through scripted host commands: the map sidebar, two-sided relations, town PvP
 * rules, bank and upkeep, income collection, spawn teleport, player info and power growth. Tests
 * build towns with twoTowns or inline commands, then assert on three things: the text that run
 * returns, the live Town objects from the town manager, and the JSON files in the data folder. A
 * test that needs other settings first calls restart with a YAML fragment, so its setup commands
 * run under that config.
 */
package org.bratevex.experimental.plugin.bpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.model.Town.TownRelation;
import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** Jobs 7-11, 15, 17, 18: map, relations, PvP, bank and upkeep, income, spawn, player info and power. */
class TownLifeTest extends HostTest {

    /**
     * Reads through the live town manager, so it returns null once a town is deleted, which the
     * assertNull checks rely on.
     */
    private Town town(String name) {
        return plugin().getTownManager().getTown(name);
    }

    /** alice leads Oak in territory 1 (spawn), bob leads Pine in territory 2. */
    private void twoTowns() {
        // bob must move before creating, because creating while standing in territory 1 is refused
        // since Oak already owns it.
        run("join alice", "alice /town create Oak", "join bob", "move bob -20 64 8", "bob /town create Pine");
    }

    /** The sidebar's middle row (the player's chunk row), colour codes kept. */
    private String centreRow(String player) {
        // The entry whose score is 7 is the row the comment above calls the middle one, and
        // orElseThrow makes a missing sidebar fail the test instead of yielding null.
        return host.getServer().getPlayer(player).getScoreboard().getObjective().getScores().entrySet().stream()
                .filter(e -> e.getValue() == 7).findFirst().orElseThrow().getKey();
    }

    @Test
    void mapShowsOwnersByRelationAndFollowsThePlayer() {
        twoTowns();
        assertContains(run("alice /town minimap"), "Map opened.");
        assertContains(run("show alice"), "sidebar: Territory Map");
        // Pine's core and chunk in yellow (neutral), alice at the centre, Oak's other chunk in green
        assertContains(centreRow("alice"), "§e╫§e▓§f┼§2▒");
        run("move alice 20 64 8");
        // The row is drawn again around alice's new spot, so different chunks now sit left of the
        // centre marker, which shows that the map follows the player.
        assertContains(centreRow("alice"), "§e▓§a╫§f┼");
        // bob's enemy call answers alice's enemy request, so both sides turn enemy. home then
        // sends alice back to 0 64 0, and 110 ticks outlast the 5-second countdown of 100 ticks,
        // so the row is read from her first spot with Pine now in red.
        run("alice /town relation Pine enemy", "bob /town relation Oak enemy", "alice /town home", "tick 110");
        assertContains(run("show alice"), "alice at 0 64 0");
        assertContains(centreRow("alice"), "§c╫§c▓§f┼§2▒");
        assertContains(run("alice /town map"), "Map closed.");
        // Once the map is closed, moving does not bring the sidebar back.
        assertFalse(run("move alice 40 64 8", "show alice").contains("sidebar:"));
    }

    @Test
    void allyNeedsBothLeadersAndNeutralIsImmediate() throws Exception {
        twoTowns();
        String out = run("alice /town relation Pine ally");
        assertContains(out, "[alice] [BPT] ✔ Sent ally relationship request to Pine!");
        assertContains(out, "[bob] [BPT] ℹ Oak wants to be ally with your town!");
        // A request on its own changes neither side, and a repeated request is refused instead of
        // renewed.
        assertEquals(TownRelation.NEUTRAL, town("Oak").getRelation("Pine"));
        assertEquals(TownRelation.NEUTRAL, town("Pine").getRelation("Oak"));
        assertContains(run("alice /town relation Pine ally"), "You already have a pending request with this town!");
        // answering with another relation is a request of its own, not an acceptance
        assertContains(run("bob /town relation Oak enemy"), "Sent enemy relationship request to Oak!");
        assertEquals(TownRelation.NEUTRAL, town("Pine").getRelation("Oak"));

        // Only the same relation sent back by the other leader counts as acceptance. It sets both
        // sides at once and is saved at once, keyed by the lower-cased town name in towns.json.
        out = run("bob /town relation Oak ally");
        assertContains(out, "[bob] [BPT] ✔ You have accepted the ally relationship with Oak!");
        assertContains(out, "[alice] [BPT] ✔ Pine has accepted your ally relationship request!");
        assertEquals(TownRelation.ALLY, town("Oak").getRelation("Pine"));
        assertEquals(TownRelation.ALLY, town("Pine").getRelation("Oak"));
        assertContains(read("towns.json"), "\"oak\": \"ALLY\"");

        // Neutral needs no acceptance: one leader's call resets both sides and tells the other
        // leader.
        out = run("bob /town relation Oak neutral");
        assertContains(out, "Relationship with Oak set to neutral!");
        assertContains(out, "[alice] [BPT] ℹ Pine has set their relationship with your town to neutral.");
        assertEquals(TownRelation.NEUTRAL, town("Oak").getRelation("Pine"));
        assertEquals(TownRelation.NEUTRAL, town("Pine").getRelation("Oak"));
    }

    @Test
    void relationRequestsExpireAndEnemyNeedsAdminWhenDisallowed() throws Exception {
        // request_expiry 0 makes requests expire at once, and allow_enemy_relations false keeps
        // enemy for ops. bob joins with op, so only his enemy request is sent.
        restart("relationships:\n  request_expiry: 0\n  allow_enemy_relations: false\n");
        run("join alice", "alice /town create Oak", "join bob op", "move bob -20 64 8", "bob /town create Pine");
        assertContains(run("alice /town relation Pine enemy"), "Only admins can set enemy relations!");
        // The refused request leaves nothing pending on Pine's side.
        assertFalse(town("Pine").hasRelationRequest("Oak"));
        assertContains(run("bob /town relation Oak enemy"), "Sent enemy relationship request to Oak!");

        run("alice /town relation Pine ally");
        // The sleep lets wall-clock time pass beyond the zero expiry.
        Thread.sleep(5);
        // the request has expired: bob's answer is a new request, not an acceptance
        assertContains(run("bob /town relation Oak ally"), "Sent ally relationship request to Oak!");
        assertEquals(TownRelation.NEUTRAL, town("Oak").getRelation("Pine"));
        assertEquals(TownRelation.NEUTRAL, town("Pine").getRelation("Oak"));
    }

    @Test
    void pvpOffCancelsOutsidersHitsInTerritoryWithCooldown() throws Exception {
        run("join alice", "alice /town create Oak", "join carol");
        // Before PvP is turned off, carol, who is in no town, can hurt alice inside Oak's
        // territory.
        assertContains(run("hit carol alice"), "[host] damage dealt");
        assertContains(run("alice /town pvp off"), "PvP has been disabled for your town!");
        assertFalse(town("Oak").isPvpEnabled());
        assertContains(run("hit carol alice"), "[host] damage cancelled");
        assertContains(read("towns.json"), "\"pvpEnabled\": false");
        // No zero toggle_cooldown is set here, so the second toggle comes too soon and PvP stays
        // off.
        assertContains(run("alice /town pvp on"), "before toggling PvP again!");
        assertFalse(town("Oak").isPvpEnabled());
    }

    @Test
    void pvpRulesForMembersWildernessAndUnownedTerritory() throws Exception {
        // A zero cooldown lets this test toggle PvP twice.
        restart("pvp:\n  toggle_cooldown: 0\n");
        run("join alice", "alice /town create Oak", "join bob", "alice /town invite bob", "bob /town join Oak",
                "join carol", "alice /town pvp off");
        assertContains(run("bob /town pvp on"), "Only the town leader and officers can toggle PvP!");
        // With PvP off, members of the same town can still hit each other, and only the outsider's
        // hit is cancelled.
        assertContains(run("hit bob alice"), "damage dealt");
        assertContains(run("hit carol alice"), "damage cancelled");
        run("move alice 200 64 200");
        // At 200 64 200, outside any territory, Oak's setting no longer shields alice.
        assertContains(run("hit carol alice"), "damage dealt");
        run("move alice -20 64 8");
        // Even in territory 2, which no town owns here, carol's hit is cancelled while bob's still
        // lands.
        assertContains(run("hit carol alice"), "damage cancelled");
        assertContains(run("hit bob alice"), "damage dealt");
        // Asking for the current state again is refused without a change.
        assertContains(run("alice /town pvp off"), "PvP is already disabled");
        assertContains(run("alice /town pvp on"), "PvP has been enabled for your town!");
        assertTrue(town("Oak").isPvpEnabled());
    }

    @Test
    void forcedPvpRefusesToggleAndOnlySparesOwnMembers() throws Exception {
        restart("pvp:\n  force_enabled: true\n");
        run("join alice", "alice /town create Oak", "join bob", "alice /town invite bob", "bob /town join Oak",
                "join carol", "move alice 200 64 200");
        assertContains(run("alice /town pvp off"), "PvP is forcefully enabled for all towns on this server!");
        assertTrue(town("Oak").isPvpEnabled());
        // With PvP forced on, a hit between members of one town is cancelled, while the outsider's
        // hit lands even in the wilderness.
        assertContains(run("hit bob alice"), "damage cancelled");
        assertContains(run("hit carol alice"), "damage dealt");
    }

    @Test
    void bankMovesCurrencyAndUpkeepIsPaidOrTheTownDeleted() throws Exception {
        // With multiplier 2 and only territory 1, which costs 1, one upkeep payment is 2 emeralds,
        // and an interval of 2 falls due within tick 40.
        restart("upkeep:\n  interval: 2\n  multiplier: 2\n");
        run("join alice", "alice /town create Oak", "give alice EMERALD 5");
        assertContains(run("alice /town deposit 4"), "Successfully deposited 4 to town bank!");
        assertContains(run("alice /town withdraw 1"), "Successfully withdrew 1 from town bank!");
        // 5 given, 4 deposited and 1 withdrawn leaves a bank of 3 and 2 emeralds in the inventory.
        assertEquals(3, town("Oak").getBalance());
        assertContains(run("show alice"), "inventory: 2 EMERALD");
        // The saved timer text lets the test check that a collection rewrites the file.
        String timer = read("upkeep_timer.json");

        // The bank of 3 pays 2 and keeps 1.
        assertContains(run("tick 40"), "Your town has paid 2 EMERALD in upkeep. Remaining balance: 1");
        assertEquals(1, town("Oak").getBalance());
        assertNotEquals(timer, read("upkeep_timer.json"));
        // A balance of 1 cannot cover 2, so without delete_town_on_failure set the town is deleted
        // and dropped from towns.json.
        assertContains(run("tick 40"), "Your town has been deleted due to insufficient funds for upkeep!");
        assertNull(town("Oak"));
        assertFalse(read("towns.json").contains("Oak"));
    }

    @Test
    void bankRefusalsAndUpkeepFailureWithoutDeletion() throws Exception {
        // delete_town_on_failure false keeps a town that cannot pay.
        restart("upkeep:\n  interval: 1\n  multiplier: 2\n  delete_town_on_failure: false\n");
        run("join alice", "alice /town create Oak", "give alice EMERALD 1", "alice /town deposit 1");
        // Withdrawing more than the balance fails, and so does depositing from an empty inventory,
        // and neither changes the balance of 1.
        assertContains(run("alice /town withdraw 2"), "Failed to withdraw!");
        assertContains(run("alice /town deposit 1"), "Failed to deposit!");
        assertEquals(1, town("Oak").getBalance());
        assertFalse(run("show alice").contains("EMERALD"));

        // A balance of 1 is short of 2, so nothing is taken.
        assertContains(run("tick 20"), "Your town could not pay the upkeep of 2 EMERALD!");
        assertEquals(1, town("Oak").getBalance());
        assertContains(read("towns.json"), "Oak");

        // an upkeep that fell due while the server was off is collected first
        Files.writeString(dataFolder().resolve("upkeep_timer.json"),
                "{\"lastCollectionTime\": " + (System.currentTimeMillis() - 150_000) + "}");
        // tick 20 alone is far short of an interval of 100, so the failure message can only come
        // from the timestamp stored 150 000 ms in the past.
        restart("upkeep:\n  interval: 100\n  multiplier: 2\n  delete_town_on_failure: false\n");
        assertContains(run("join alice", "tick 20"), "Your town could not pay the upkeep of 2 EMERALD!");
    }

    @Test
    void incomePilesUpAndIsCollectedFromTheWindow() throws Exception {
        restart("income:\n  interval: 1\n");
        run("join alice", "alice /town create Oak");
        // After tick 40 with an interval of 1, the stored pile holds 32 WHEAT, the resource of
        // territory 1.
        assertContains(run("tick 40"), "[alice] [BPT] ℹ Your town has generated new resources!");
        assertContains(read("income.json"), "\"WHEAT\": 32");

        run("alice /town income");
        String shown = run("show alice");
        assertContains(shown, "window: Oak Income");
        assertContains(shown, "0: 32 WHEAT \"WHEAT\"");
        // Clicking slot 0 moves the pile into the inventory and removes it from the window and
        // from income.json.
        run("click alice 0");
        shown = run("show alice");
        assertContains(shown, "inventory: 32 WHEAT");
        assertFalse(shown.contains("0: 32 WHEAT"));
        assertFalse(read("income.json").contains("WHEAT"));
    }

    @Test
    void spawnIsSetInOwnTerritoryAndHomeTeleportsAfterCountdown() throws Exception {
        run("join alice", "alice /town create Oak", "move alice 20 64 20");
        assertContains(run("alice /town setspawn"), "Town spawn point set!");
        run("move alice 200 64 200");
        // Outside the territory the spawn is refused, and the x of 20 set earlier stays.
        assertContains(run("alice /town setspawn"), "You must be in your town's territory to set the spawn point!");
        assertEquals(20, town("Oak").getSpawnLocation().getBlockX());

        assertContains(run("alice /town home"), "Teleporting in 5 seconds. Don't move!");
        // The 5-second countdown is 100 ticks, so tick 110 is past it.
        assertContains(run("tick 110"), "Welcome home!");
        assertContains(run("show alice"), "alice at 20 64 20");
        // The spawn is saved with its coordinates as decimal numbers.
        assertContains(read("towns.json"), "\"x\": 20.0");
    }

    @Test
    void homeIsCancelledByMoving() {
        // spawn starts a teleport countdown, and the 10-block move made before any tick runs
        // cancels it.
        run("join alice", "alice /town create Oak", "move alice 30 64 30", "alice /town spawn", "move alice 40 64 30");
        assertContains(run("tick 40"), "Teleport cancelled - you moved!");
        // The extra ticks show that no teleport happens later.
        assertContains(run("tick 100", "show alice"), "alice at 40 64 30");
        // so does a change of world (a respawn, a portal)
        run("alice /town spawn");
        // Setting the location directly to the same coordinates in another world must still count
        // as moving.
        host.getServer().getPlayer("alice").setLocation(new Location(new World("world_nether"), 40, 64, 30));
        assertContains(run("tick 40"), "Teleport cancelled - you moved!");
    }

    @Test
    void playerInfoShowsPowerPlaytimeTownAndGain() {
        // tick 1200 is one minute at 20 ticks a second, so the output shows 1 minute of playtime,
        // no power yet and 59 minutes until the hourly gain.
        run("join alice", "alice /town create Oak", "join bob", "tick 1200");
        String out = run("bob /player alice");
        assertContains(out, "Player Information: alice");
        assertContains(out, "Power: 0.0");
        assertContains(out, "Total: 0 hours, 1 minutes");
        assertContains(out, "Member of: Oak");
        assertContains(out, "Role: Leader");
        assertContains(out, "Rate: 1.0 power every 60 minutes");
        assertContains(out, "Next gain in: 59 minutes");
        // With no name the command describes the sender, and bob, who is in no town, gets no
        // membership line.
        out = run("bob /player");
        assertContains(out, "Player Information: bob");
        assertFalse(out.contains("Member of"));
    }

    @Test
    void powerGrowsOnlineIntoTheTownAndPenaltiesHeal() throws Exception {
        // gain_interval 1 lets one minute of playtime grant player power, and healing interval 1
        // takes 0.5 off the penalty each time.
        restart("power:\n  player:\n    gain_interval: 1\n  town:\n    unclaim_penalty:\n      healing:\n"
                + "        interval: 1\n        amount: 0.5\n");
        // Claiming and unclaiming territory 2, which costs 2, leaves a penalty of half that, 1.0,
        // while power stays at the initial 10.
        run("join alice", "alice /town create Oak", "move alice -20 64 8", "alice /town claim", "alice /town unclaim");
        Town oak = town("Oak");
        assertEquals(1.0, oak.getPowerPenalty());
        assertEquals(10.0, oak.getPower());
        Thread.sleep(1100); // the town's gain is measured in wall-clock time since joining

        // One minute online gives alice playtime 1 and at least 1 power. Town power rises from 10
        // to 11, and healing lowers the penalty from 1.0 to 0.5.
        run("tick 1200");
        assertEquals(1, plugin().getPlayerDataManager().getPlaytime("alice"));
        assertTrue(plugin().getPlayerDataManager().getPower("alice") >= 1.0);
        assertEquals(11.0, oak.getPower());
        assertEquals(0.5, oak.getPowerPenalty());
        assertContains(read("player_data.json"), "\"playtime\": 1");

        run("quit alice", "tick 1200");
        assertEquals(0.5, oak.getPowerPenalty()); // no member online: no healing
    }
}
