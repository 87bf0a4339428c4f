/*
 * Covers the town lifecycle through scripted host commands: creation and deletion with its
 * cooldown, invitations and kicks, ranks, info and list output, claims and unclaims with their
 * power cost and penalty, renaming, annexing captured land, and territory info. The T2 to T5
 * constants are coordinate suffixes appended to move commands, so a test can stand a player in a
 * known territory. The expected power values follow one sum: an initial 10 plus each member's own
 * power. Claims use that power up, and an unclaim adds a penalty of half the territory's cost.
 */
package org.bratevex.experimental.plugin.bpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bratevex.experimental.plugin.bpt.model.Town;
import org.junit.jupiter.api.Test;

class TownTest extends HostTest {
    // Places to stand: territory 1 is at spawn; 2 west, 3 north, 4 east (cost 10), 5 corner-touching 1.
    static final String T2 = " -24 64 8", T3 = " 8 64 -24", T4 = " 40 64 8", T5 = " -24 64 -24";

    /**
     * Returns null once a town is deleted or renamed away, and several asserts rely on that.
     */
    Town town(String name) {
        return plugin().getTownManager().getTown(name);
    }

    @Test
    void createAndDeleteTown() throws Exception {
        // The power given to alice before she joins counts when she founds Oak, so 10 + 3 = 13.
        plugin().getPlayerDataManager().addPower("alice", 3);
        // bob founds Elm and the nation North so that Oak can join a nation and its deletion can
        // be checked against it.
        run("join alice", "join bob", "move bob" + T2, "bob /town create Elm", "bob /nation create North");
        assertContains(run("alice /town create Oak"), "[alice] [BPT] ✔ Town created successfully!");
        Town oak = town("Oak");
        assertEquals("alice", oak.getLeader());
        assertEquals(List.of("alice"), oak.getMembers());
        assertEquals(1, oak.getCoreTerritory());
        assertEquals(List.of(1), oak.getTerritories());
        assertEquals(13.0, oak.getPower()); // initial 10 + alice's 3
        assertEquals(64.0, oak.getSpawnLocation().getY());
        assertContains(read("towns.json"), "\"Oak\"");
        // The console adds Oak to North and accepts the port, and the port places a beacon five
        // blocks above alice's spot, which the deletion must clear.
        run("console /bop nation addtown North Oak", "move alice 8 64 33", "alice /town port create Ship",
                "console /bop town port accept Ship");
        assertContains(run("block 8 69 33"), "BEACON");
        assertTrue(plugin().getNationManager().getNation("North").getMembers().contains("Oak"));

        // Deletion cascades: the beacon becomes AIR, the port and the nation membership go, and
        // towns.json no longer holds Oak.
        String out = run("alice /town delete", "block 8 69 33");
        assertContains(out, "Town deleted successfully!");
        assertContains(out, "AIR");
        assertNull(town("Oak"));
        assertNull(plugin().getPortManager().getPort("Ship"));
        assertFalse(plugin().getNationManager().getNation("North").getMembers().contains("Oak"));
        assertFalse(read("towns.json").contains("\"Oak\""));
        // Founding again right after a deletion is blocked by a cooldown reported as 59 minutes.
        assertContains(run("move alice 0 64 0", "alice /town create Ash"), "You must wait 59 minutes");
        assertNull(town("Ash"));
    }

    @Test
    void creationRefusalsAndZeroCooldown() throws Exception {
        // A zero creation cooldown lets alice found Ash right after deleting Oak at the end.
        restart("town:\n  creation_cooldown: 0\n");
        run("join alice", "join bob", "alice /town create Oak");
        assertContains(run("alice /town create Ash"), "You are already in a town!");
        assertContains(run("bob /town create Elm"), "already exists"); // Oak owns this territory
        assertContains(run("move bob" + T2, "bob /town create oak"), "already exists"); // name taken
        assertContains(run("move bob 200 64 200", "bob /town create Elm"), "already exists"); // wilderness
        // None of the refusals made a town, so Oak is the only one.
        assertNull(town("Elm"));
        assertEquals(1, plugin().getTownManager().getAllTowns().size());
        assertContains(run("alice /town delete", "alice /town create Ash"), "Town created successfully!");
    }

    @Test
    void membershipInviteJoinKickLeave() throws Exception {
        // bob's 4 power is added when he joins (10 + 4 = 14) and removed when he is kicked (back
        // to 10).
        plugin().getPlayerDataManager().addPower("bob", 4);
        run("join alice", "join bob", "join carol", "alice /town create Oak");
        String out = run("alice /town invite bob");
        assertContains(out, "[bob] [BPT] ℹ You have been invited to join Oak. Use /town join Oak");
        assertContains(out, "[alice] [BPT] ℹ Invitation sent to bob");
        assertContains(run("bob /town join Oak"), "[bob] [BPT] ✔ You have joined the town!");
        assertEquals(List.of("alice", "bob"), town("Oak").getMembers());
        assertEquals(14.0, town("Oak").getPower());
        out = run("alice /town kick bob");
        assertContains(out, "[alice] [BPT] ✔ Successfully kicked bob from the town!");
        assertContains(out, "[bob] [BPT] ✖ You have been kicked from Oak!");
        assertEquals(10.0, town("Oak").getPower());
        run("alice /town invite carol", "carol /town join Oak");
        assertContains(run("carol /town leave"), "[carol] [BPT] ✔ You have left the town!");
        assertEquals(List.of("alice"), town("Oak").getMembers());
        // The leave is saved, so carol is gone from towns.json.
        assertFalse(read("towns.json").contains("carol"));
    }

    @Test
    void membershipRefusals() {
        run("join alice", "join bob", "join carol", "join dave", "alice /town create Oak");
        assertContains(run("bob /town join Oak"), "You have not been invited to join this town!");
        run("alice /town invite bob", "alice /town invite carol", "alice /town invite dave", "bob /town join Oak",
                "carol /town join Oak", "dave /town join Oak", "alice /town promote bob", "alice /town promote carol");
        assertContains(run("alice /town invite bob"), "That player is already in a town!");
        assertContains(run("alice /town leave"), "As the town leader, you must use /town delete");
        assertContains(run("bob /town kick carol"), "Officers cannot kick other officers!");
        assertContains(run("bob /town kick alice"), "You cannot kick the town leader!");
        assertContains(run("dave /town kick bob"), "You must be a town leader or officer");
        assertEquals(List.of("alice", "bob", "carol", "dave"), town("Oak").getMembers());
        // erin has power but is not a member, so a failed kick or console removal must leave the
        // town's power unchanged.
        plugin().getPlayerDataManager().addPower("erin", 5);
        double power = town("Oak").getPower();
        assertFalse(plugin().getTownManager().kickMember("Oak", "erin", "alice")); // not a member
        assertContains(run("console /bop town removemember Oak erin"), "Failed to remove member");
        assertEquals(power, town("Oak").getPower());
        assertContains(run("bob /town kick dave"), "Successfully kicked dave"); // an officer may kick a member
        assertContains(run("dave /town join Oak"), "You have not been invited"); // the used invitation is gone
    }

    @Test
    void ranksPromoteDemoteSetLeader() throws Exception {
        run("join alice", "join bob", "alice /town create Oak", "alice /town invite bob", "bob /town join Oak");
        assertContains(run("alice /town promote bob"), "[alice] [BPT] ✔ Player has been promoted to officer!");
        assertEquals(List.of("bob"), town("Oak").getOfficers());
        assertContains(run("alice /town demote bob"), "[alice] [BPT] ✔ Player has been demoted!");
        assertTrue(town("Oak").getOfficers().isEmpty());
        // setleader hands leadership to another member, and towns.json records the new leader.
        assertContains(run("alice /town setleader bob"), "Successfully transferred leadership to bob!");
        assertEquals("bob", town("Oak").getLeader());
        assertContains(read("towns.json"), "\"leader\": \"bob\"");
    }

    @Test
    void rankCommandsRefusedForNonLeadersAndBadTargets() {
        run("join alice", "join bob", "join carol", "alice /town create Oak", "alice /town invite bob",
                "bob /town join Oak", "alice /town promote bob");
        for (String command : new String[] {"promote alice", "demote bob", "setleader bob"}) {
            assertContains(run("bob /town " + command), "You are not the town leader!"); // even an officer
        }
        assertContains(run("alice /town promote alice"), "You cannot promote the town leader!");
        assertContains(run("alice /town demote alice"), "You cannot demote the town leader!");
        assertContains(run("alice /town promote bob"), "That player is already an officer!");
        assertContains(run("alice /town promote carol"), "That player is not in your town!");
        assertContains(run("alice /town setleader carol"), "That player is not a member of your town!");
        assertEquals("alice", town("Oak").getLeader());
        assertEquals(List.of("bob"), town("Oak").getOfficers());
        // The first demote succeeds, so the second finds bob no longer an officer.
        assertContains(run("alice /town demote bob", "alice /town demote bob"), "That player is not an officer!");
    }

    @Test
    void infoAndListInConfiguredCurrency() throws Exception {
        // A multiplier of 1.0 makes upkeep equal to the summed territory cost, here 1 + 2 = 3
        // DIAMOND.
        restart("upkeep:\n  multiplier: 1.0\n  currency:\n    material: DIAMOND\n");
        run("join alice", "join bob", "join carol", "join dave", "alice /town create Oak", "alice /town invite bob",
                "alice /town invite carol", "bob /town join Oak", "carol /town join Oak", "alice /town promote bob",
                "move alice" + T2, "alice /town claim", "move alice" + T5, "alice /town claim", "alice /town unclaim",
                "give alice DIAMOND 4", "alice /town deposit 4", "move dave" + T3, "dave /town create Elm");
        // dave, who belongs to another town, can still read Oak's info.
        String out = run("dave /town info Oak");
        assertContains(out, "Town Information: Oak");
        assertContains(out, "Leader: alice");
        assertContains(out, "Power: 3.0/9.0"); // territories 1 and 2 used; max 10 less the penalty
        assertContains(out, "Power Penalty: 1.0");
        assertContains(out, "Balance: 4 DIAMOND");
        assertContains(out, "Upkeep Cost: 3 DIAMOND");
        // Every output line is prefixed with the receiver in brackets, so each name listed follows
        // a newline and "[dave]".
        assertContains(out, "Officers (1)\n[dave] ◦ bob");
        assertContains(out, "Members (1)\n[dave] ◦ carol");
        // With no name, info shows the sender's own town.
        assertContains(run("carol /town info"), "Town Information: Oak");
        assertContains(run("dave /town info Nope"), "Town not found! Use /town list");
        out = run("alice /town list");
        assertContains(out, "Oak (3 members) Leader: alice | 1 officers");
        assertContains(out, "Elm (1 members) Leader: dave");
    }

    @Test
    void claimAndUnclaim() throws Exception {
        run("join alice", "alice /town create Oak", "move alice" + T2);
        // Territory 2 costs 2, so used power goes from 1 to 3.
        assertContains(run("alice /town claim"), "[alice] [BPT] ✔ Successfully claimed territory!");
        assertEquals(List.of(1, 2), town("Oak").getTerritories());
        assertEquals(3.0, town("Oak").getUsedPower());
        // Unclaiming frees that cost but leaves a penalty of half of it.
        assertContains(run("alice /town unclaim"), "[alice] [BPT] ✔ Successfully unclaimed territory!");
        assertEquals(List.of(1), town("Oak").getTerritories());
        assertEquals(1.0, town("Oak").getPowerPenalty()); // half the cost of 2
        assertContains(read("towns.json"), "\"powerPenalty\": 1.0");
    }

    @Test
    void claimNeedsUnownedAdjacentAffordableTerritory() {
        // bob's 1 power is what later makes territory 4 affordable.
        plugin().getPlayerDataManager().addPower("bob", 1);
        run("join alice", "join bob", "join carol", "alice /town create Oak", "move carol" + T3,
                "carol /town create Elm");
        assertContains(run("alice /town claim"), "Your town already owns this territory!");
        // 5 is not adjacent, 3 is Elm's, 4 costs 10 with 10 - 1 power available
        for (String place : new String[] {T5, T3, T4}) {
            assertContains(run("move alice" + place, "alice /town claim"), "Cannot claim this territory!");
        }
        assertEquals(List.of(1), town("Oak").getTerritories());
        run("alice /town invite bob", "bob /town join Oak"); // bob's power makes 4 affordable
        // bob is a plain member, so he may not claim even though his power made the claim
        // affordable.
        assertContains(run("bob /town claim"), "You must be a town leader or officer");
        // Power is now 10 + 1 = 11 against 1 used, leaving 10 free for a cost of 10.
        assertContains(run("alice /town claim"), "Successfully claimed territory!");
        assertEquals(List.of(1, 4), town("Oak").getTerritories());
    }

    @Test
    void unclaimRefusesCoreForeignAndCapturedTerritory() {
        run("join alice", "join bob", "alice /town create Oak", "move bob" + T3, "bob /town create Elm");
        assertContains(run("alice /town unclaim"), "You cannot unclaim your town's core territory!");
        assertContains(run("move alice" + T3, "alice /town unclaim"), "Your town doesn't own this territory!");
        run("move alice" + T2, "alice /town claim");
        town("Elm").addCapturedTerritory(2);
        // Once Elm has territory 2 marked as captured, the unclaim fails and adds no penalty.
        assertContains(run("alice /town unclaim"), "Failed to unclaim territory!");
        assertEquals(List.of(1, 2), town("Oak").getTerritories());
        assertEquals(0.0, town("Oak").getPowerPenalty());
    }

    @Test
    void renameCarriesTheTownOn() throws Exception {
        run("join alice", "join bob", "join carol", "alice /town create Oak", "alice /town invite bob",
                "bob /town join Oak", "move carol" + T2, "carol /town create Elm");
        // The alliance with Elm and the nation North let the rename be checked against both.
        run("console /bop town setrelation Oak Elm ally", "alice /nation create North");
        Town oak = town("Oak");
        assertContains(run("bob /town rename Pine"), "You are not the town leader!");
        // Name clashes ignore case: "elm" collides with Elm.
        assertContains(run("alice /town rename elm"), "A town with that name already exists!");
        assertContains(run("alice /town rename Pine"), "Successfully renamed your town from Oak to Pine");
        assertNull(town("Oak"));
        // The same Town object is stored under the new name instead of being replaced.
        assertSame(oak, town("Pine"));
        assertEquals("Pine", oak.getName());
        assertEquals(List.of("alice", "bob"), oak.getMembers());
        assertEquals(List.of(1), oak.getTerritories());
        assertContains(run("bob /town info"), "Town Information: Pine");
        assertContains(read("towns.json"), "\"Pine\"");
        assertFalse(read("towns.json").contains("\"Oak\""));
        // its nation and the other town's alliance carry on under the new name
        assertContains(run("alice /nation info"), "Member Towns (1): Pine");
        assertEquals(Town.TownRelation.ALLY, town("Elm").getRelation("Pine"));
    }

    @Test
    void annexCapturedTerritory() {
        run("join alice", "join bob", "alice /town create Oak", "move bob" + T2, "bob /town create Elm",
                "move alice" + T2);
        // Standing in Elm's territory is not enough: the territory must be in Oak's captured set.
        assertContains(run("alice /town annex"), "Your town must have captured this territory to annex it!");
        town("Oak").addCapturedTerritory(2); // as WarFlagTimer does when a capture completes
        // Annexing moves territory 2 from Elm to Oak and clears Oak's captured set.
        String out = run("alice /town annex");
        assertContains(out, "[alice] [BPT] ✔ Successfully annexed territory #2!");
        assertContains(out, "Oak has annexed Territory #2 from Elm");
        assertEquals(List.of(1, 2), town("Oak").getTerritories());
        assertTrue(town("Elm").getTerritories().isEmpty());
        assertTrue(town("Oak").getCapturedTerritories().isEmpty());
    }

    @Test
    void territoryInfo() {
        run("join alice", "join bob", "alice /town create Oak", "move bob" + T2, "bob /town create Elm");
        // With no argument the command describes the territory alice stands in and then lists the
        // others with their owners.
        String out = run("alice /territory");
        assertContains(out, "ID: 1");
        assertContains(out, "Cost: 1.0");
        assertContains(out, "Core: X: 8.0, Z: 8.0");
        assertContains(out, "Claimed by: Oak");
        assertContains(out, "Status: Core Territory");
        assertContains(out, "• WHEAT");
        assertContains(out, "ID: 2 (Owned by: Elm)");
        // Territory 4 has no owner, so its line ends right after the ID.
        assertContains(out, "ID: 4\n");
        out = run("move alice" + T4, "alice /terr");
        assertContains(out, "ID: 4");
        assertContains(out, "Cost: 10.0");
        assertContains(out, "Status: Unclaimed");
        assertContains(out, "• IRON_INGOT");
        assertContains(out, "ID: 1 (Owned by: Oak)");
        // At 200 64 200, outside every territory, the command refuses.
        assertContains(run("move alice 200 64 200", "alice /terr"), "You are not standing in a territory!");
    }
}
