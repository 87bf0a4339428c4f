/*
 * Drives nations and saved data through the console host. Three towns on separate territories
 * create nations, invite, promote, kick, rename and exchange relation requests, and an admin works
 * through the /bop nation commands. Each step is checked by printed text, the nation and town
 * managers, and nations.json or towns.json. The refusal tests re-read the whole model afterwards
 * to prove that failed commands changed nothing. Two tests restart with a new config.yml: one
 * makes requests expire and forbids player enemies, and the last builds wide state, restarts with
 * no config change, and compares what comes back.
 */
package org.bratevex.experimental.plugin.bpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bratevex.experimental.plugin.bpt.model.Nation;
import org.bratevex.experimental.plugin.bpt.model.Nation.NationRelation;
import org.bratevex.experimental.plugin.bpt.model.Plot;
import org.bratevex.experimental.plugin.bpt.model.Port;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.model.Town.TownRelation;
import org.junit.jupiter.api.Test;

/** Jobs 20 (nations), 23 (admin nations) and 30 (saved data), driven through the console host. */
class NationAndDataTest extends HostTest {
    // Places to stand: territory 1 is at spawn; 2 west (cost 2), 3 north (cost 3), 5 corner-touching 1.
    static final String T2 = " -24 64 8", T3 = " 8 64 -24", T5 = " -24 64 -24";

    /**
     * The tests treat a null result as proof that a nation has been deleted or renamed.
     */
    private Nation nation(String name) {
        return plugin().getNationManager().getNation(name);
    }

    private Town town(String name) {
        return plugin().getTownManager().getTown(name);
    }

    /** alice leads Oak (territory 1), bob Pine (2), carol Elm (3); carol joins as op when asked. */
    private void threeTowns(boolean carolOp) {
        // The position constants begin with a space, so they attach directly after "move bob".
        // Each town stands on its own territory, so all three creates succeed.
        run("join alice", "alice /town create Oak", "join bob", "move bob" + T2, "bob /town create Pine",
                "join carol" + (carolOp ? " op" : ""), "move carol" + T3, "carol /town create Elm");
    }

    @Test
    void townsFormANationWithOfficersAndRelations() throws Exception {
        threeTowns(false);
        assertContains(run("alice /nation create North"), "[alice] [BPT] ✔ Nation created successfully!");
        // The invite reaches bob because he leads the invited town Pine.
        String out = run("alice /nation invite Pine");
        assertContains(out, "[bob] [BPT] ℹ Your town has been invited to join North. Use /nation join North to accept.");
        assertContains(out, "[alice] [BPT] ℹ Invitation sent to Pine");
        assertContains(run("bob /n join North"), "[bob] [BPT] ✔ Your town has joined North!");
        assertContains(run("alice /nation promote Pine"), "[alice] [BPT] ✔ Pine has been promoted to officer!");
        // The leader town is listed first, then towns in the order they joined.
        assertEquals(List.of("Oak", "Pine"), nation("North").getMembers());
        assertEquals(List.of("Pine"), nation("North").getOfficers());
        assertContains(read("nations.json"), "\"Pine\"");

        run("carol /nation create South");
        // An ally request leaves the relation NEUTRAL until the other side accepts.
        out = run("alice /nation relation South ally");
        assertContains(out, "[alice] [BPT] ✔ Sent ally relationship request to South!");
        assertContains(out, "[carol] [BPT] ℹ North wants to be ally with your nation!");
        assertEquals(NationRelation.NEUTRAL, nation("North").getRelation("South"));
        // While North's own request is pending, repeating it is refused.
        assertContains(run("alice /nation relation South ally"), "You already have a pending request with this nation!");
        // answering with another relation is a request of its own, not an acceptance
        assertContains(run("carol /nation relation North enemy"), "Sent enemy relationship request to North!");
        assertEquals(NationRelation.NEUTRAL, nation("South").getRelation("North"));
        // South's ally request matches North's pending one, so it is taken as an acceptance and
        // both sides become ALLY.
        out = run("carol /nation relation North ally");
        assertContains(out, "[carol] [BPT] ✔ You have accepted the ally relationship with North!");
        assertContains(out, "[alice] [BPT] ✔ South has accepted your ally relationship request!");
        assertEquals(NationRelation.ALLY, nation("North").getRelation("South"));
        assertEquals(NationRelation.ALLY, nation("South").getRelation("North"));
        // Relations are saved under the lower-cased nation name.
        assertContains(read("nations.json"), "\"south\": \"ALLY\"");

        out = run("bob /nation info");
        assertContains(out, "Nation Information: North");
        assertContains(out, "Leader Town: Oak");
        assertContains(out, "Officers: Pine");
        assertContains(out, "Member Towns (2): Oak, Pine");
        assertContains(out, "South: ally");
        out = run("carol /nation list");
        assertContains(out, "North (2 towns) Leader Town: Oak | 1 officers");
        assertContains(out, "South (1 towns) Leader Town: Elm");

        // Setting neutral takes effect at once on both sides with no request. bob, who leads
        // member town Pine, is told as well.
        out = run("carol /nation relation North neutral");
        assertContains(out, "[carol] [BPT] ✔ Relationship with North set to neutral!");
        assertContains(out, "[bob] [BPT] ℹ South has set their relationship with your nation to neutral.");
        assertEquals(NationRelation.NEUTRAL, nation("North").getRelation("South"));
        assertEquals(NationRelation.NEUTRAL, nation("South").getRelation("North"));
        assertContains(run("alice /nation info"), "Neutral with all nations");

        // Leaving also drops Pine's officer rank and its link to the nation, in memory and on
        // file.
        assertContains(run("bob /nation leave"), "[bob] [BPT] ✔ Your town has left North!");
        assertEquals(List.of("Oak"), nation("North").getMembers());
        assertTrue(nation("North").getOfficers().isEmpty());
        assertNull(plugin().getNationManager().getTownNation("Pine"));
        assertFalse(read("nations.json").contains("Pine"));
    }

    @Test
    void wrongCasesAreRefusedAndChangeNothing() throws Exception {
        threeTowns(false);
        // dave becomes a plain member of Oak, and erin stays without a town; the first two
        // refusals depend on this.
        run("join dave", "alice /town invite dave", "dave /town join Oak", "join erin",
                "alice /nation create North", "carol /nation create South");
        assertContains(run("erin /nation create East"), "You are not in a town!");
        assertContains(run("dave /nation create East"), "You are not the town leader!");
        // The name check ignores case, so "north" collides with North.
        assertContains(run("bob /nation create north"), "A nation with that name already exists!");
        assertContains(run("carol /nation create East"), "Your town is already in a nation!");
        assertContains(run("bob /nation join Nope"), "Nation not found!");
        assertContains(run("bob /nation join North"), "Your town has not been invited to join this nation!");
        assertContains(run("bob /nation leave"), "Your town is not in a nation!");
        assertContains(run("alice /nation invite Nope"), "Town not found!");
        assertContains(run("alice /nation invite Elm"), "That town is already in a nation!");
        assertContains(run("carol /nation join North"), "Your town is already in a nation!");
        // The leader town cannot leave its nation; it has to delete it.
        assertContains(run("alice /nation leave"), "As the nation's leader town, you must use /nation delete");
        assertContains(run("alice /nation info Nope"), "Nation not found! Use /nation list");
        assertContains(run("alice /nation relation Nope ally"), "Nation not found!");
        assertContains(run("alice /nation relation North ally"), "You cannot set relations with your own nation!");
        assertContains(run("alice /nation relation South friend"), "Invalid relation type!");

        run("alice /nation invite Pine", "bob /nation join North", "alice /nation promote Pine");
        // Even as an officer town, Pine is refused every command reserved for the leader town.
        for (String command : new String[] {"promote Oak", "demote Pine", "rename East", "delete", "relation South neutral"}) {
            assertContains(run("bob /nation " + command), "Your town is not the leader town of your nation!");
        }
        assertContains(run("alice /nation promote Oak"), "You cannot promote the nation's leader town!");
        assertContains(run("alice /nation promote Pine"), "That town is already an officer!");
        assertContains(run("alice /nation promote Elm"), "That town is not in your nation!");
        // A rename checks names with case ignored, just as create does.
        assertContains(run("alice /nation rename south"), "A nation with that name already exists!");

        // After every refusal, the counts, ranks, members, relations and requests are unchanged.
        assertEquals(2, plugin().getNationManager().getAllNations().size());
        assertEquals("Oak", nation("North").getLeader());
        assertEquals(List.of("Oak", "Pine"), nation("North").getMembers());
        assertEquals(List.of("Pine"), nation("North").getOfficers());
        assertEquals(List.of("Elm"), nation("South").getMembers());
        assertTrue(nation("North").getRelations().isEmpty());
        assertTrue(nation("South").getPendingRelationRequests().isEmpty());

        assertContains(run("alice /nation demote Pine"), "Pine has been demoted!");
        assertContains(run("alice /nation demote Pine"), "That town is not an officer!");
        // Deleting a nation also unlinks its member towns, as the Pine lookup shows.
        assertContains(run("alice /nation delete"), "Nation deleted successfully!");
        assertNull(nation("North"));
        assertNull(plugin().getNationManager().getTownNation("Pine"));
        assertFalse(read("nations.json").contains("North"));
    }

    @Test
    void kickFollowsRanks() throws Exception {
        threeTowns(false);
        // dave's Ash stands on territory 5, which touches territory 1 only at a corner.
        run("join dave", "move dave" + T5, "dave /town create Ash", "alice /nation create North");
        for (String town : new String[] {"Pine", "Elm", "Ash"}) {
            String leader = town(town).getLeader();
            // Each invited town accepts through its own leader, found from the model.
            run("alice /nation invite " + town, leader + " /nation join North");
        }
        // Pine and Elm become officers and Ash remains a plain member, which sets up the rank
        // cases below.
        run("alice /nation promote Pine", "alice /nation promote Elm");
        String refused = "You cannot kick that town!";
        assertContains(run("dave /nation kick Pine"), refused); // a member town can't kick
        assertContains(run("bob /nation kick Elm"), refused); // an officer can't kick an officer
        assertContains(run("bob /nation kick Oak"), refused); // nobody kicks the leader town
        assertEquals(List.of("Oak", "Pine", "Elm", "Ash"), nation("North").getMembers());

        // An officer town may kick a plain member town.
        assertContains(run("bob /nation kick Ash"), "[bob] [BPT] ✔ Successfully kicked Ash from the nation!");
        // The leader town may kick an officer, and doing so clears Elm's officer rank.
        assertContains(run("alice /nation kick Elm"), "Successfully kicked Elm from the nation!");
        assertContains(run("alice /nation kick Elm"), "That town is not in your nation!");
        assertEquals(List.of("Oak", "Pine"), nation("North").getMembers());
        assertEquals(List.of("Pine"), nation("North").getOfficers());
        assertFalse(read("nations.json").contains("Ash"));
    }

    @Test
    void renameCarriesTheNationOn() throws Exception {
        threeTowns(false);
        run("alice /nation create North", "alice /nation invite Pine", "bob /nation join North", "alice /nation promote Pine");
        // dave asks first and alice's ally answer accepts it, so North and South are allies before
        // the rename.
        run("join dave", "move dave" + T5, "dave /town create Ash", "dave /nation create South",
                "dave /nation relation North ally", "alice /nation relation South ally");
        // The rename carries the leader, members, officers and relations over to the new name.
        // South's entry is re-keyed to Union.
        assertContains(run("alice /nation rename Union"), "Successfully renamed your nation from North to Union");
        assertNull(nation("North"));
        Nation union = nation("Union");
        assertEquals("Oak", union.getLeader());
        assertEquals(List.of("Oak", "Pine"), union.getMembers());
        assertEquals(List.of("Pine"), union.getOfficers());
        // The town lookup returns the renamed nation object itself.
        assertEquals(union, plugin().getNationManager().getTownNation("Pine"));
        // the alliance with South goes on under the new name
        assertEquals(NationRelation.ALLY, union.getRelation("South"));
        assertEquals(NationRelation.ALLY, nation("South").getRelation("Union"));
        assertContains(run("bob /nation info"), "Nation Information: Union");
        assertContains(read("nations.json"), "\"Union\"");
        assertFalse(read("nations.json").contains("North"));
        // the renamed nation is still led by Oak
        assertContains(run("alice /nation invite Elm"), "Invitation sent to Elm");
        assertContains(run("carol /nation join Union"), "Your town has joined Union!");
    }

    @Test
    void relationRequestsExpireAndEnemyNeedsAdminWhenDisallowed() throws Exception {
        // This restart happens before any towns exist, with request expiry set to 0 and player-set
        // enemy relations forbidden.
        restart("relationships:\n  request_expiry: 0\n  allow_enemy_relations: false\n");
        // carol joins as op, which lets her send the enemy request that alice is refused.
        threeTowns(true);
        run("alice /nation create North", "carol /nation create South");
        assertContains(run("alice /nation relation South enemy"), "Only admins can set enemy relations!");
        assertFalse(nation("South").hasRelationRequest("North"));
        assertContains(run("carol /nation relation North enemy"), "Sent enemy relationship request to North!");
        // The short wait makes South's request older than the 0 expiry by the time alice answers.
        Thread.sleep(5);
        // South's request has expired: alice's answer is a new request, not an acceptance
        assertContains(run("alice /nation relation South ally"), "Sent ally relationship request to South!");
        assertEquals(NationRelation.NEUTRAL, nation("North").getRelation("South"));
        assertEquals(NationRelation.NEUTRAL, nation("South").getRelation("North"));
    }

    @Test
    void adminManagesNationsAndSetsRelationsBetweenAllTheirTowns() throws Exception {
        threeTowns(false);
        run("join admin op");
        // An admin names the leader town directly. No player command is needed.
        assertContains(run("console /bop nation create North Oak"), "Successfully created nation North with leader town Oak");
        assertContains(run("admin /bop nation addtown North Pine"), "[admin] [BPT] ✔ Successfully added Pine to nation North");
        assertEquals(List.of("Oak", "Pine"), nation("North").getMembers());
        assertContains(run("console /bop nation promote North Pine"), "Successfully promoted Pine to officer in nation North");
        assertEquals(List.of("Pine"), nation("North").getOfficers());
        assertContains(run("console /bop nation demote North Pine"), "Successfully demoted Pine from officer in nation North");
        assertTrue(nation("North").getOfficers().isEmpty());
        assertContains(run("console /bop nation setleader North Pine"), "Successfully set Pine as the leader of nation North");
        assertEquals("Pine", nation("North").getLeader());
        // Oak can be removed only because Pine became leader on the line before; the refusal test
        // shows that removing the leader town is refused.
        assertContains(run("console /bop nation removetown North Oak"), "Successfully removed Oak from nation North");
        assertEquals(List.of("Pine"), nation("North").getMembers());
        assertContains(read("nations.json"), "\"leader\": \"Pine\"");

        // Oak is added back so that North has two towns when the relation is set.
        run("console /bop nation addtown North Oak", "console /bop nation create South Elm");
        String out = run("console /bop nation setrelation North South enemy");
        // The nation relation is copied to every pair of towns across the two nations, but not to
        // towns inside the same nation, as the NEUTRAL check between Oak and Pine shows.
        assertContains(out, "All towns in both nations are now enemys with each other.");
        assertContains(out, "Successfully set relation between North and South to ENEMY");
        assertEquals(NationRelation.ENEMY, nation("North").getRelation("South"));
        assertEquals(NationRelation.ENEMY, nation("South").getRelation("North"));
        for (String town : new String[] {"Oak", "Pine"}) {
            assertEquals(TownRelation.ENEMY, town(town).getRelation("Elm"));
            assertEquals(TownRelation.ENEMY, town("Elm").getRelation(town));
        }
        assertEquals(TownRelation.NEUTRAL, town("Oak").getRelation("Pine"));
        assertContains(read("towns.json"), "\"elm\": \"ENEMY\"");

        // Deleting South also removes North's relation entry for it.
        assertContains(run("console /bop nation delete South"), "Successfully deleted nation South");
        assertNull(nation("South"));
        assertTrue(nation("North").getRelations().isEmpty());
        assertFalse(read("nations.json").contains("South"));
    }

    @Test
    void adminNationRefusalsChangeNothing() throws Exception {
        threeTowns(false);
        run("console /bop nation create North Oak", "console /bop nation create South Elm");
        // Each row pairs a command with the fragment its refusal must print. The rows run in order
        // against the same state, and each expects that the rows before it changed nothing. For
        // example, setleader to Pine and promoting Pine fail because Pine never joined North.
        String[][] cases = {
            {"bob /bop nation create East Pine", "You don't have permission to use this command!"},
            {"console /bop nation create East Nope", "Leader town not found!"},
            {"console /bop nation create East Oak", "That town is already in a nation!"},
            {"console /bop nation create north Pine", "Failed to create nation! Name might be taken."},
            {"console /bop nation delete Nope", "Failed to delete nation. Nation not found."},
            {"console /bop nation addtown North Elm", "Failed to add town to nation."},
            {"console /bop nation addtown Nope Pine", "Failed to add town to nation."},
            {"console /bop nation removetown North Oak", "Cannot remove the leader town!"},
            {"console /bop nation removetown Nope Oak", "Nation not found!"},
            {"console /bop nation setleader North Pine", "That town is not a member of the nation!"},
            {"console /bop nation promote North Oak", "Cannot promote the leader town!"},
            {"console /bop nation promote North Pine", "Failed to promote town."},
            {"console /bop nation demote North Oak", "Cannot demote the leader town!"},
            {"console /bop nation demote North Pine", "Failed to demote town."},
            {"console /bop nation setrelation North Nope ally", "One or both nations not found!"},
            {"console /bop nation setrelation North South friend", "Invalid relation type!"},
        };
        for (String[] c : cases) {
            assertContains(run(c[0]), c[1]);
        }
        // The whole model is checked again to show that no refusal left any change behind.
        assertEquals(2, plugin().getNationManager().getAllNations().size());
        assertEquals("Oak", nation("North").getLeader());
        assertEquals(List.of("Oak"), nation("North").getMembers());
        assertEquals(List.of("Elm"), nation("South").getMembers());
        assertTrue(nation("North").getOfficers().isEmpty());
        assertTrue(nation("North").getRelations().isEmpty());
        assertTrue(town("Oak").getRelations().isEmpty());
    }

    @Test
    void everythingComesBackAfterRestart() throws Exception {
        // Sets the income interval and the player power gain interval to 1, so the 1200 ticks
        // below produce income items, playtime and power.
        restart("income:\n  interval: 1\npower:\n  player:\n    gain_interval: 1\n");
        // Builds wide state: 5 emeralds deposited, territory 3 claimed and released (leaving a
        // penalty), territory 2 claimed, a nation with an officer, an approved port and a plot
        // that bob may use.
        run("join alice", "alice /town create Oak", "give alice EMERALD 5", "alice /town deposit 5",
                "move alice" + T3, "alice /town claim", "alice /town unclaim", "move alice" + T2, "alice /town claim",
                "join bob", "move bob" + T5, "bob /town create Pine", "alice /nation create North",
                "alice /nation invite Pine", "bob /nation join North", "alice /nation promote Pine",
                "move alice 8 64 33", "alice /town port create Ship", "console /bop town port accept Ship",
                "move alice 2 64 2", "alice /plot create Home", "alice /plot permission bob allow", "tick 1200");
        // The income window is captured before the restart and must come back the same.
        String window = windowOf("alice");
        assertContains(window, "WHEAT");
        assertContains(window, "OAK_LOG");
        long playtime = plugin().getPlayerDataManager().getPlaytime("alice");
        double power = plugin().getPlayerDataManager().getPower("alice");
        assertTrue(playtime > 0 && power > 0);
        // The upkeep timer file's text is kept so it can be compared after the restart.
        String timer = read("upkeep_timer.json");
        // Oak's id is saved now because the plot lookup after the restart needs it.
        int oakId = town("Oak").getId();

        // Passing null leaves the config.yml written above in place.
        restart(null);
        // alice joins again after the restart; the later checks on her window and player data
        // expect her online.
        run("join alice");
        Town oak = town("Oak");
        assertEquals(5, oak.getBalance());
        assertEquals(1.5, oak.getPowerPenalty());
        assertEquals(List.of(1, 2), oak.getTerritories());
        assertEquals(3.0, oak.getUsedPower()); // territory 2 costs 2 in world.json
        String info = run("alice /town info");
        // The info line shows the reloaded used power and balance.
        assertContains(info, "Power: 3.0/9.5");
        assertContains(info, "Balance: 5 EMERALD");

        assertEquals(List.of("Oak", "Pine"), nation("North").getMembers());
        assertEquals(List.of("Pine"), nation("North").getOfficers());
        Port ship = plugin().getPortManager().getPort("Ship");
        assertTrue(ship.isApproved());
        assertEquals("Oak", ship.getOwnerTown());
        Plot home = plugin().getPlotManager().getPlotByName("Home", oakId).orElseThrow();
        assertEquals(List.of(new ChunkLocation(0, 0)), home.getChunks());
        assertTrue(home.isPlayerAllowed("bob"));

        // The captured windows are compared in full, item by item.
        assertEquals(window, windowOf("alice"));
        assertEquals(playtime, plugin().getPlayerDataManager().getPlaytime("alice"));
        assertEquals(power, plugin().getPlayerDataManager().getPower("alice"));
        assertEquals(timer, read("upkeep_timer.json"));
    }

    /** Opens the player's town income window and gives back what it shows. */
    private String windowOf(String player) {
        // The window is closed after reading so that later actions are not sent into it.
        String shown = run(player + " /town income", "show " + player, "close " + player);
        // The output is cut at "window:" to drop what came before it. If no window opened, indexOf
        // gives -1 and substring throws, which fails the test.
        return shown.substring(shown.indexOf("window:"));
    }
}
