/*
 * Drives the plug-in end to end through the console host: each test feeds scripted actions to run
 * (joins, moves, commands, chat, clicks, ticks) and checks the printed text together with the live
 * town model and the saved towns.json. The tests cover tab completion, the admin /bop town
 * commands and their refusals, the /tgui menus with their role-dependent slots and chat prompts,
 * the members and relations windows, and placeholders. Every test starts from a fresh data folder
 * set up by HostTest, so only the test's own actions create towns and players. The slot helper
 * parses a "show" listing, so a test can click an item without fixing its position in advance.
 */
package org.bratevex.experimental.plugin.bpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.model.Town.TownRelation;
import org.junit.jupiter.api.Test;

class AdminAndGuiTest extends HostTest {

    /**
     * Reads the in-memory model, not the saved file. The tests treat a null result as proof that a
     * town is gone after a delete or rename.
     */
    private Town town(String name) {
        return plugin().getTownManager().getTown(name);
    }

    /** The slot of the open window holding the item named {@code name}, as `show` lists it. */
    private static int slot(String shown, String name) {
        // Matches listing lines such as `10: 1 GOLD_BLOCK "Elm"`: a slot number, a stack of
        // exactly 1, a one-word material and the quoted display name. Pattern.quote makes the name
        // match literally. Only the first match counts, so for "Elm" this returns 10.
        Matcher m = Pattern.compile("(\\d+): 1 \\w+ \"" + Pattern.quote(name) + "\"").matcher(shown);
        // The message supplier runs only on failure and prints the whole listing, so a missing
        // item shows what the window actually held.
        assertTrue(m.find(), () -> name + " not in:\n" + shown);
        return Integer.parseInt(m.group(1));
    }

    /**
     * Unlike JUnit's Assertions.assertAll, this local helper stops at the first missing fragment,
     * because assertContains throws.
     */
    private static void assertAll(String output, String... expected) {
        for (String e : expected) {
            assertContains(output, e);
        }
    }

    @Test
    void tabCompletesSubCommandsAndNames() {
        run("join alice op", "join bob", "alice /town create Oak", "alice /nation create Northland", "alice /plot create Farm");
        // Completion filters by prefix: "re" leaves only relation and rename. The next line shows
        // that "o" matches Oak, so the prefix match ignores case.
        assertEquals("[host] tab: relation, rename", run("tab alice /town re"));
        assertEquals("[host] tab: Oak", run("tab alice /town info o"));
        // The trailing space means an empty prefix, so every sub-command is offered. They come in
        // the plug-in's own order, not alphabetical, and assertEquals pins that order.
        assertEquals("[host] tab: create, delete, invite, join, leave, promote, demote, info, list, kick, relation, rename",
                run("tab alice /nation "));
        assertEquals("[host] tab: Northland", run("tab alice /nation info "));
        assertEquals("[host] tab: create, permission, extend, dextend, delete, visualize", run("tab alice /plot "));
        assertEquals("[host] tab: Farm", run("tab alice /plot delete "));
        // Online player names are offered here, filtered by the "b" prefix, which leaves only bob.
        assertEquals("[host] tab: bob", run("tab alice /plot permission b"));
        // alice joined as op, so /bop offers its groups. The next test shows that non-op bob gets
        // nothing.
        assertEquals("[host] tab: war, town, nation", run("tab alice /bop "));
        assertEquals("[host] tab: Oak", run("tab alice /bop town delete "));
        // Both online players are offered, even though each already belongs to a town.
        assertEquals("[host] tab: alice, bob", run("tab alice /bop town addmember Oak "));
        assertEquals("[host] tab: off", run("tab alice /town pvp of"));
        // an ally's approved port, under the ally's real name
        run("move alice 8 64 36", "alice /town port create Harbor", "console /bop town port accept Harbor",
                "move bob 40 64 8", "bob /town create Pine", "move bob 31 64 33", "bob /town port create Dock",
                "console /bop town port accept Dock", "console /bop town setrelation Oak Pine ally");
        // Both ports were approved through the console, and the ally relation lets alice see
        // Pine's Dock as well as her own Harbor.
        assertEquals("[host] tab: Dock, Harbor", run("tab alice /town port tp "));
    }

    @Test
    void tabCompletionLeavesOutWhatDoesNotApply() {
        run("join alice op", "join bob", "alice /town create Oak", "alice /plot create Farm",
                "move bob -20 64 5", "bob /town create Elm", "join carol");
        // Without op, bob's /bop completes to nothing. The console is not a player, so /town
        // completes to nothing for it either.
        assertEquals("[host] tab: ", run("tab bob /bop "));
        assertEquals("[host] tab: ", run("tab console /town "));
        // alice's own town Oak is left out, so the only candidate is Elm.
        assertEquals("[host] tab: Elm", run("tab alice /town relation "));
        // alice and bob are already in towns (bob leads Elm), so carol is the only player offered.
        assertEquals("[host] tab: carol", run("tab alice /town invite "));
        // Farm belongs to Oak, and bob's town Elm has no plots, so nothing is offered.
        assertEquals("[host] tab: ", run("tab bob /plot delete "));
    }

    @Test
    void adminActsOnNamedTowns() throws Exception {
        run("join root op", "join bob");
        // The arguments are name, leader and core territory ID. The next line uses carl, who never
        // joins, so the leader does not have to be online.
        assertContains(run("console /bop town create Oak bob 1"), "Successfully created town Oak with leader bob and core territory 1");
        assertContains(run("root /bop town create Elm carl 2"), "Successfully created town Elm");
        Town oak = town("Oak");
        assertEquals("bob", oak.getLeader());
        assertEquals(List.of(1), oak.getTerritories());

        // The position 5 64 -20 lies in territory 3, as the next assertion shows, so the claim is
        // taken from where root stands.
        assertContains(run("move root 5 64 -20", "root /bop town claim Oak"), "Successfully claimed territory for Oak");
        assertTrue(oak.ownsTerritory(3));
        assertContains(run("root /bop town unclaim Oak"), "Successfully unclaimed territory from Oak");
        assertFalse(oak.ownsTerritory(3));
        // Claiming and then unclaiming territory 3 leaves Oak with a 1.5 power penalty.
        // NationAndDataTest shows the penalty survives a restart.
        assertEquals(1.5, oak.getPowerPenalty());

        // dan has never joined, so membership is recorded by name alone.
        assertContains(run("console /bop town addmember Oak dan"), "Successfully added dan to Oak");
        assertContains(run("root /bop town promote Oak dan"), "Successfully promoted dan");
        assertEquals(List.of("dan"), oak.getOfficers());
        assertContains(run("console /bop town demote Oak dan"), "Successfully demoted dan");
        assertTrue(oak.getOfficers().isEmpty());

        // One admin call sets the relation on both towns. The online leader bob is told about it,
        // as the message check shows.
        String relation = run("console /bop town setrelation Oak Elm ally");
        assertAll(relation, "Set relationship between Oak and Elm to ally", "[bob] [BPT] ℹ An admin has set your town's relationship with Elm to ally");
        assertEquals(TownRelation.ALLY, oak.getRelation("Elm"));
        assertEquals(TownRelation.ALLY, town("Elm").getRelation("Oak"));
        assertAll(run("console /bop town pvp Oak off"), "Set PvP disabled for town Oak", "[bob] [BPT] ℹ An admin has disabled PvP for your town!");
        assertFalse(oak.isPvpEnabled());
        // Reading the file shows the change was saved at once, with no restart.
        assertContains(read("towns.json"), "\"pvpEnabled\": false");

        // Handing leadership to dan first is what allows bob's removal on the next step; the
        // refusal test shows that a leader cannot be removed.
        assertContains(run("console /bop town setleader Oak dan"), "Successfully set dan as the new leader of Oak");
        assertEquals("dan", oak.getLeader());
        assertContains(run("console /bop town removemember Oak bob"), "Successfully removed bob from Oak");
        assertEquals(List.of("dan"), oak.getMembers());
        assertContains(run("console /bop town delete Elm"), "Successfully deleted town Elm");
        assertNull(town("Elm"));
        assertFalse(read("towns.json").contains("Elm"));
    }

    @Test
    void adminRefusesWhatItsCodeRefuses() {
        // Elm's leader carl never joins. Territory 2 becomes Elm's core, which the claim refusals
        // below depend on.
        run("join root op", "join bob", "console /bop town create Oak bob 1", "console /bop town create Elm carl 2");
        assertContains(run("bob /bop town delete Oak"), "[bob] [BPT] ✖ You don't have permission to use this command!");
        assertNotNull(town("Oak"));
        // Territory 1 is Oak's core, so Ash cannot take it.
        assertContains(run("console /bop town create Ash carl 1"), "Territory 1 is already claimed by another town!");
        assertContains(run("console /bop town create Ash carl 99"), "Territory with ID 99 not found!");
        assertNull(town("Ash"));
        // A claim uses the sender's position, so the console is refused.
        assertContains(run("console /bop town claim Oak"), "This command can only be used by players!");
        assertContains(run("move root 5 64 -20", "root /bop town claim Nope"), "Town not found!");
        assertContains(run("move root -20 64 5", "root /bop town claim Oak"), "Failed to claim territory"); // Elm's
        assertContains(run("move root -20 64 -20", "root /bop town claim Oak"), "Failed to claim territory"); // not adjacent
        assertContains(run("move root 5 64 5", "root /bop town unclaim Oak"), "Failed to unclaim territory"); // core
        assertContains(run("move root 5 64 300", "root /bop town claim Oak"), "You must be standing in a territory to claim it!");
        // None of the failed claim or unclaim attempts changed either town's territories.
        assertEquals(List.of(1), town("Oak").getTerritories());
        assertEquals(List.of(2), town("Elm").getTerritories());
        assertContains(run("console /bop town removemember Oak bob"), "Cannot remove the town leader!");
        assertContains(run("console /bop town setrelation Oak Oak ally"), "Cannot set relations between the same town!");
        // "war" is refused as a town relation type.
        assertContains(run("console /bop town setrelation Oak Elm war"), "Invalid relation type!");
        // NEUTRAL is what getRelation gives back when no relation has been set.
        assertEquals(TownRelation.NEUTRAL, town("Oak").getRelation("Elm"));
        assertContains(run("console /bop town delete Nope"), "Failed to delete town. Town not found.");
    }

    @Test
    void townMenuFollowsRoleAndLeadsToItsActions() {
        run("join alice", "join bob");
        // A player with no town gets four entries at slots 10, 12, 14 and 16.
        assertAll(run("alice /tgui", "show alice"), "window: Town Management", "10: 1 EMERALD_BLOCK \"Create a Town\"",
                "12: 1 WRITABLE_BOOK \"Join a Town\"", "14: 1 PAPER \"Town List\"", "16: 1 PLAYER_HEAD \"Player Info\"");
        assertContains(run("click alice 16"), "[alice] » Player Information: alice");
        // Clicking slot 10 opens a chat prompt, and the next chat line becomes the town name. The
        // town is founded where alice stands.
        assertContains(run("alice /tgui", "click alice 10", "chat alice Oak"), "[alice] [BPT] ✔ Town Oak created successfully!");
        Town oak = town("Oak");
        assertEquals("alice", oak.getLeader());
        assertContains(run("bob /tgui", "click bob 14"), "[bob] • Oak (1 members) Leader: alice");
        run("alice /town invite bob");
        // The menu join needs the invite sent just before it; townMenuRefusesAndCancels shows the
        // refusal when there is none.
        assertContains(run("bob /tgui", "click bob 12", "chat bob Oak"), "[bob] [BPT] ✔ You have joined the town!");
        assertTrue(oak.getMembers().contains("bob"));

        String member = run("bob /tgui", "show bob");
        assertAll(member, "10: 1 OAK_SIGN \"Town Information\"", "11: 1 COMPASS \"Town Map\"", "12: 1 PLAYER_HEAD \"Town Members\"",
                "16: 1 BEACON \"Town Spawn\"", "22: 1 BARRIER \"Leave Town\"");
        // A plain member's menu has no bank entry. Slots 13–15 appear only once bob is promoted.
        assertFalse(member.contains("Town Bank"));
        // The menu is closed and reopened so that it is rebuilt for bob's new role.
        run("close bob", "alice /town promote bob");
        String officer = run("bob /tgui", "show bob");
        assertAll(officer, "13: 1 CLOCK \"Town Income\"", "14: 1 GOLD_BLOCK \"Town Bank\"", "15: 1 SHIELD \"Town Relations\"", "22: 1 BARRIER \"Leave Town\"");
        assertFalse(officer.contains("Delete Town"));
        // An officer's Relations button opens the same relations window the leader uses.
        assertContains(run("click bob 15", "show bob"), "window: Town Relations");

        String leader = run("alice /tgui", "show alice");
        assertAll(leader, "15: 1 SHIELD \"Town Relations\"", "19: 1 TORCH \"Set Town Spawn\"", "21: 1 BOW \"Toggle PvP\"",
                "23: 1 WRITABLE_BOOK \"Rename Town\"", "25: 1 BARRIER \"Delete Town\"");
        // A leader has no Leave entry. Delete Town takes slot 25 in its place.
        assertFalse(leader.contains("Leave Town"));
        run("give alice EMERALD 10");
        // The bank button asks for an action and then an amount. The deposit completes only after
        // a tick, and of the 10 emeralds given, 4 are paid in, leaving 6.
        assertContains(run("click alice 14", "chat alice deposit", "chat alice 4", "tick 1"), "Successfully deposited 4 into the town bank.");
        assertEquals(4, oak.getBalance());
        assertContains(run("show alice"), "inventory: 6 EMERALD");

        // The rename keeps the members, and the old name no longer finds the town.
        assertContains(run("alice /tgui", "click alice 23", "chat alice Elm"), "Successfully renamed your town from Oak to Elm");
        assertNull(town("Oak"));
        assertEquals(List.of("alice", "bob"), town("Elm").getMembers());

        // Deletion waits for "confirm" and a tick. The online member bob is told the town was
        // disbanded.
        String delete = run("alice /tgui", "click alice 25", "chat alice confirm", "tick 1");
        assertAll(delete, "Type 'confirm' to permanently delete your town", "[alice] [BPT] ✔ Town deleted successfully!",
                "[bob] [BPT] ✖ Your town has been disbanded");
        assertNull(town("Elm"));
    }

    @Test
    void townMenuRefusesAndCancels() {
        run("join alice", "join bob", "alice /town create Oak");
        // bob stands in Oak's territory, so Create is refused before any prompt opens.
        assertContains(run("bob /tgui", "click bob 10"), "This territory is already claimed by another town!");
        // The "cancel" answer is used up by the prompt, so no "<bob>" chat line is broadcast and
        // no town is made.
        String cancel = run("move bob -20 64 5", "bob /tgui", "click bob 10", "chat bob cancel");
        assertContains(cancel, "[bob] [BPT] ℹ Action cancelled.");
        assertFalse(cancel.contains("<bob>"));
        assertNull(plugin().getTownManager().getPlayerTown("bob"));
        assertContains(run("bob /tgui", "click bob 12", "chat bob Oak"), "You have not been invited to join this town!");
        // Any answer other than "confirm" cancels the deletion.
        assertContains(run("alice /tgui", "click alice 25", "chat alice no"), "Town deletion cancelled.");
        assertNotNull(town("Oak"));
        // a menu opened as leader does nothing once the leadership has gone
        run("console /bop town addmember Oak bob", "alice /tgui", "console /bop town setleader Oak bob");
        // Once alice is no longer leader, her old menu's click does nothing. Her "confirm" goes
        // out as ordinary public chat, the town stays, and no window is left open.
        String stale = run("click alice 25", "chat alice confirm", "tick 1");
        assertContains(stale, "[everyone] <alice> confirm");
        assertNotNull(town("Oak"));
        assertFalse(run("show alice").contains("window:"));
    }

    @Test
    void membersWindowListsByRankAndManagesMembers() {
        run("join alice", "join bob", "join carol", "join dave", "alice /town create Oak",
                "console /bop town addmember Oak bob", "console /bop town addmember Oak carol", "console /bop town promote Oak carol");
        Town oak = town("Oak");
        // Heads start at slot 9: the leader first, then officers, then plain members. The title
        // carries the page index, starting at 0, and the controls sit in the bottom row.
        assertAll(run("alice /tgui", "click alice 12", "show alice"), "window: Town Members - 0", "9: 1 PLAYER_HEAD \"alice (Leader)\"",
                "10: 1 PLAYER_HEAD \"carol (Officer)\"", "11: 1 PLAYER_HEAD \"bob\"", "47: 1 WRITABLE_BOOK \"Invite Player\"",
                "48: 1 GOLDEN_HELMET \"Promote Member\"", "50: 1 IRON_HELMET \"Demote Officer\"");
        // Clicking a member's head opens the options window for that member.
        assertAll(run("click alice 11", "show alice"), "window: Member Options: bob", "11: 1 BARRIER \"Kick from Town\"",
                "15: 1 GOLDEN_HELMET \"Promote to Officer\"");
        assertAll(run("click alice 15"), "You have promoted bob to Officer.", "[bob] [BPT] ℹ You have been promoted to Officer in Oak.");
        assertTrue(oak.getOfficers().contains("bob"));
        // The same slot 15 demotes bob once he is an officer, so the button changes with his rank.
        assertContains(run("click alice 11", "click alice 15"), "You have demoted bob to Member.");
        assertFalse(oak.getOfficers().contains("bob"));

        // The first click on 11 reopens bob's options and the second is the kick. "confirm" and a
        // tick then complete it.
        assertAll(run("click alice 11", "click alice 11", "chat alice confirm", "tick 1"),
                "Are you sure you want to kick bob", "Successfully kicked bob from the town!");
        assertFalse(oak.getMembers().contains("bob"));
        // Slot 47 asks for a name in chat, and the invited player dave gets the notice.
        assertContains(run("click alice 47", "chat alice dave", "tick 1"), "[dave] [BPT] ℹ You have been invited to join Oak.");

        // Clicking alice's own head and then slot 13 opens a player picker. carol's slot is parsed
        // from the listing rather than assumed.
        String transfer = run("click alice 9", "click alice 13", "show alice");
        assertContains(transfer, "window: Select Player: Transfer - 0");
        assertContains(run("click alice " + slot(transfer, "carol"), "chat alice confirm", "tick 1"),
                "Successfully transferred leadership to carol!");
        assertEquals("carol", oak.getLeader());
    }

    @Test
    void membersWindowPagesAndRoleLimits() {
        run("join alice", "join bob", "join carol", "alice /town create Oak",
                "console /bop town addmember Oak bob", "console /bop town addmember Oak carol", "console /bop town promote Oak carol");
        // These 34 extra members make 37 in all. Page 0 holds slots 9–44, 36 heads: alice, carol,
        // bob and m0 to m32. That puts m32 at slot 44 and m33 at slot 9 of page 1.
        for (int i = 0; i < 34; i++) {
            run("console /bop town addmember Oak m" + i);
        }
        assertAll(run("alice /tgui", "click alice 12", "show alice"), "44: 1 PLAYER_HEAD \"m32\"", "46: 1 PAPER \"Page 1/2\"",
                "53: 1 ARROW \"Next Page\"");
        assertAll(run("click alice 53", "show alice"), "window: Town Members - 1", "9: 1 PLAYER_HEAD \"m33\"",
                "45: 1 ARROW \"Previous Page\"", "46: 1 PAPER \"Page 2/2\"");
        // Slot 45 steps back from page 1 to page 0.
        assertContains(run("click alice 45", "show alice"), "window: Town Members - 0");

        // An officer gets Invite but not Promote. In bob's options, Kick stays and Promote to
        // Officer is gone.
        String officer = run("carol /tgui", "click carol 12", "show carol");
        assertContains(officer, "47: 1 WRITABLE_BOOK \"Invite Player\"");
        assertFalse(officer.contains("Promote Member"));
        String options = run("click carol 11", "show carol");
        assertAll(options, "window: Member Options: bob", "Kick from Town");
        assertFalse(options.contains("Promote to Officer"));
        // Answering "no" to the kick prompt cancels it and bob remains.
        assertContains(run("click carol 11", "chat carol no"), "Kick cancelled.");
        assertTrue(town("Oak").getMembers().contains("bob"));

        // A plain member has no Invite, and carol's options offer no Kick.
        assertFalse(run("bob /tgui", "click bob 12", "show bob").contains("Invite Player"));
        String memberOptions = run("click bob 10", "show bob");
        assertContains(memberOptions, "window: Member Options: carol");
        assertFalse(memberOptions.contains("Kick from Town"));
    }

    /**
     * Puts the three towns on three separate territories (spawn, -20 64 5 and 5 64 -20) so that
     * every create succeeds.
     */
    private void threeTowns() {
        run("join alice", "join bob", "join carol", "alice /town create Oak", "move bob -20 64 5", "bob /town create Elm",
                "move carol 5 64 -20", "carol /town create Ash");
    }

    @Test
    void relationsWindowShowsAndSetsRelations() throws Exception {
        threeTowns();
        // Slot 49 lists every town except the viewer's own, which is why "Oak" is absent.
        String all = run("alice /tgui", "click alice 15", "click alice 49", "show alice");
        assertAll(all, "window: All Towns", "GOLD_BLOCK \"Elm\"", "GOLD_BLOCK \"Ash\"");
        assertFalse(all.contains("\"Oak\""));
        // Choosing ally only sends a request. The relation stays unset until Elm answers.
        assertAll(run("click alice " + slot(all, "Elm"), "chat alice ally"), "Alliance request sent to Elm.",
                "[bob] [BPT] ℹ Oak has requested an alliance with your town.");
        assertTrue(town("Elm").hasRelationRequest("Oak"));

        // Elm's pending request from Oak appears as a CLOCK at slot 37 of Elm's relations window.
        assertContains(run("bob /tgui", "click bob 15", "show bob"), "37: 1 CLOCK \"Oak\"");
        // Accepting sets ALLY on both towns and removes the request.
        assertAll(run("click bob 37", "chat bob accept"), "You are now allies with Oak.", "[alice] [BPT] ℹ Elm has accepted your alliance request!");
        assertEquals(TownRelation.ALLY, town("Oak").getRelation("Elm"));
        assertEquals(TownRelation.ALLY, town("Elm").getRelation("Oak"));
        assertFalse(town("Elm").hasRelationRequest("Oak"));

        // Slot 52 followed by a town name declares an enemy at once, with no request, unlike ally.
        assertAll(run("alice /tgui", "click alice 15", "click alice 52", "chat alice Ash"), "You have declared Ash as an enemy.",
                "[carol] Oak has declared your town as an enemy!");
        assertEquals(TownRelation.ENEMY, town("Oak").getRelation("Ash"));
        // The relations window marks an ally with EMERALD_BLOCK and an enemy with REDSTONE_BLOCK,
        // each in its own area of the window.
        assertAll(run("alice /tgui", "click alice 15", "show alice"), "10: 1 EMERALD_BLOCK \"Elm\"", "28: 1 REDSTONE_BLOCK \"Ash\"");

        // Slot 46 asks for a town and then a relation. Moving from enemy to ally still goes out as
        // a request.
        assertContains(run("click alice 46", "chat alice Ash", "chat alice ally"), "Sent ally relationship request to Ash!");
        assertTrue(town("Ash").hasRelationRequest("Oak"));
        // Relations are saved under the lower-cased town name.
        assertContains(read("towns.json"), "\"elm\": \"ALLY\"");
    }

    @Test
    void relationsWindowRefusesAndDeclines() {
        threeTowns();
        String all = run("alice /tgui", "click alice 15", "click alice 49", "show alice");
        run("click alice " + slot(all, "Elm"), "chat alice ally");
        // Declining removes the request and leaves both towns neutral.
        assertContains(run("bob /tgui", "click bob 15", "click bob 37", "chat bob decline"), "declined the alliance request from Oak");
        assertFalse(town("Elm").hasRelationRequest("Oak"));
        assertEquals(TownRelation.NEUTRAL, town("Elm").getRelation("Oak"));

        // Slot 52 and slot 46 each refuse the player's own town, with slightly different text, and
        // the test pins each one.
        assertContains(run("alice /tgui", "click alice 15", "click alice 52", "chat alice Oak"), "You cannot set relations with your own town.");
        assertContains(run("alice /tgui", "click alice 15", "click alice 52", "chat alice Nope"), "Town not found.");
        assertContains(run("alice /tgui", "click alice 15", "click alice 46", "chat alice Oak"), "You cannot set relations with your own town!");
        // None of the refused attempts left a relation entry behind.
        assertTrue(town("Oak").getRelations().isEmpty());

        run("console /bop town setrelation Oak Elm ally");
        // Slot 10 holds the ally Elm, and asking for ally again is refused.
        assertContains(run("alice /tgui", "click alice 15", "click alice 10", "chat alice ally"), "You are already allies with this town.");
    }

    @Test
    void placeholdersDescribePlayersTownsAndRelations() {
        run("join alice", "join bob");
        // A player with no town reads "No Town".
        assertContains(run("placeholder alice burlan_player_townname"), "burlan_player_townname = No Town");
        run("alice /town create Oak", "move bob -20 64 5", "bob /town create Elm", "console /bop town setrelation Oak Elm enemy");
        // Each placeholder prints as "name = value". The viewer's own town shows as "Own Town",
        // and an unknown town's leader shows as "None".
        String out = run("placeholder alice burlan_player_townname", "placeholder alice burlan_player_townnamerelation",
                "placeholder alice burlan_town_relation_Elm", "placeholder alice burlan_town_relation_Oak",
                "placeholder bob burlan_town_members_Oak", "placeholder bob burlan_town_power_Oak",
                "placeholder alice burlan_town_leader_Elm", "placeholder alice burlan_town_leader_Nope");
        assertAll(out, "burlan_player_townname = Oak", "burlan_player_townnamerelation = Oak", "burlan_town_relation_Elm = Enemy",
                "burlan_town_relation_Oak = Own Town", "burlan_town_members_Oak = 1", "burlan_town_power_Oak = 10.0",
                "burlan_town_leader_Elm = bob", "burlan_town_leader_Nope = None");
    }
}
