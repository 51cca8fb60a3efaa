/*
 * Tests the social screens by first creating users and their follows, runs, invites or roles
 * through the API, then launching MainActivity as one of them. Each test acts in the UI and then
 * polls the server until the change shows. waitFor always matches substrings and scrolls lazy
 * lists to find a node. open clicks through the semantics action. clickOnRow picks a repeated
 * button by its vertical position beside a name. Most checks wait for text or a JSON field instead
 * of asserting at once, because screen updates and server writes land asynchronously.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.stubs.BackendServer
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Compete tab (squad feed, posts, forum, discover), activity social, challenges, follow lists and clubs. */
@RunWith(RobolectricTestRunner::class)
class SquadTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Both helpers parse the response body of an authenticated call.
     */
    private fun get(path: String, token: String) = JSONObject(TestSupport.call("GET", path, null, token).second)
    private fun post(path: String, body: JSONObject, token: String) = JSONObject(TestSupport.call("POST", path, body, token).second)
    /**
     * Records km kilometres at 330 s per km. For km = 8 that is 8000 m and 2640 s, shown in the
     * feed as 44 min at 5:30/km.
     */
    private fun run(token: String, km: Int, name: String) = post("/profile/activities/record", JSONObject().put("name", name)
        .put("distance_m", km * 1000).put("moving_time_s", km * 330).put("workout_type", "run").put("log_date", LocalDate.now().toString()), token)

    /**
     * The mode goes to signIn, so a test can start in coach mode.
     */
    private fun launch(token: String, mode: String = "athlete") {
        TestSupport.signIn(token, mode)
        ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Always matches substrings and counts a successful scroll as found; on timeout it prints the
     * unmerged tree and the awaited text before rethrowing.
     */
    private fun waitFor(text: String) = try { rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() || scrollTo(hasText(text, substring = true))
    } } catch (e: Throwable) { println(rule.onRoot(useUnmergedTree = true).printToString()); println("WAITED FOR: $text"); throw e }

    /** Lazy lists compose only what is in view: scrolls the outermost one to a matching node, if it holds one. */
    private fun scrollTo(m: SemanticsMatcher) = runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(m) }.isSuccess

    /**
     * Waits until no node contains text, even as part of a longer label.
     */
    private fun waitGone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * exact only narrows which node is clicked; the wait before it still accepts substrings.
     */
    private fun open(text: String, exact: Boolean = false) {
        waitFor(text); rule.onNodeWithText(text, substring = !exact).apply { runCatching { performScrollTo() } }
            .performSemanticsAction(SemanticsActions.OnClick)   // a tap by its action: the run button floats over the list's end
    }

    /** Clicks the [label] button on the row of [name] (lists hold many rows with the same button). */
    private fun clickOnRow(name: String, label: String) {
        waitFor(name)
        // The vertical centre of the name's node, in root coordinates, marks its row.
        val y = rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.center.y
        val nodes = rule.onAllNodesWithText(label)
        // Takes the first label node whose centre lies within 60 px vertically of the name's
        // centre, that is, the button on the same row.
        nodes[nodes.fetchSemanticsNodes().indexOfFirst { kotlin.math.abs(it.boundsInRoot.center.y - y) < 60 }].performClick()
    }

    @Test
    fun squadFeedKudosCommentDeleteAndPost() {
        val bea = TestSupport.newUser(name = "Bea Squad")
        // The activity id is kept so the run's social data can be read back as its owner.
        val beaRun = run(bea, 8, "Harbour Loop").getLong("activity_id")
        val me = TestSupport.newUser(name = "Ana Squad")
        // The follow goes through the API, so the feed holds the followed user's run.
        post("/athletes/${get("/profile", bea).getString("id")}/follow", JSONObject(), me)
        launch(me)
        open("Compete", exact = true)
        waitFor("Harbour Loop")
        waitFor("Bea Squad")
        waitFor("8.00 km · 44 min · 5:30/km")
        // Guards against the pace unit being printed twice.
        assertTrue(rule.onAllNodesWithText("/km /km", substring = true).fetchSemanticsNodes().isEmpty())
        // A squad-mate's run opens with its social card but without the owner's Delete and feedback.
        open("Harbour Loop")
        waitFor("Distance")
        waitFor("👏 0 kudos")
        // A feedback prompt and a More menu belong only to the owner's view.
        assertTrue(rule.onAllNodesWithText("How did it feel?").fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodesWithContentDescription("More").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithContentDescription("Back").performClick()

        open("Give kudos · 0")
        waitFor("Kudos given · 1")
        // The kudos must be counted on the server as its owner sees it.
        rule.waitUntil(10_000) { get("/profile/activities/$beaRun/social", bea).getInt("kudos_count") == 1 }

        open("Comments · 0")
        waitFor("No comments yet.")
        rule.onNodeWithText("Add a comment").performTextInput("Strong finish!")
        open("Send")
        waitFor("Strong finish!")
        rule.waitUntil(10_000) { get("/profile/activities/$beaRun/social", bea).getJSONArray("comments").length() == 1 }
        // Delete here removes the comment just sent, and both the screen and the server must drop
        // it.
        open("Delete")
        waitGone("Strong finish!")
        rule.waitUntil(10_000) { get("/profile/activities/$beaRun/social", bea).getJSONArray("comments").length() == 0 }

        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Share something with your squad").performTextInput("Long run Sunday, who's in?")
        open("Post", exact = true)
        // Polls until the post is stored, then checks the stored text.
        rule.waitUntil(10_000) { get("/feed/posts", me).getJSONArray("posts").length() == 1 }
        assertEquals("Long run Sunday, who's in?", get("/feed/posts", me).getJSONArray("posts").getJSONObject(0).getString("text"))
        waitFor("Long run Sunday, who's in?")
    }

    @Test
    fun forumFiltersByTopicStartsAThreadRepliesAndUpvotes() {
        launch(TestSupport.newUser())
        open("Compete", exact = true)
        open("Forum")
        open("Gear", exact = true)
        waitFor("Novablast 5 vs Superblast 3")
        // The Gear filter must hide a seeded thread from another topic.
        waitGone("Pacing strategy for a hot-weather marathon?")
        open("All", exact = true)
        open("+ Start a thread")
        rule.onAllNodesWithText("Racing")[1].performClick()   // the composer's chip, after the filter's
        rule.onNodeWithText("Title").performTextInput("Negative splits on a hilly course?")
        rule.onNodeWithText("What's on your mind?").performTextInput("Course has a climb at 30 km.")
        open("Post thread")
        // The new thread is listed with its topic in capitals and the user as author.
        waitFor("RACING · You")
        open("Negative splits on a hilly course?")
        waitFor("Course has a climb at 30 km.")
        rule.onNodeWithText("Write a reply").performTextInput("Bank effort, not time.")
        open("Reply")
        waitFor("Bank effort, not time.")
        waitFor("1 replies")
        rule.onAllNodesWithText("▲ 0")[0].performClick()   // the new thread's (seeded threads and replies all have votes)
        waitFor("▲ 1")
    }

    @Test
    fun challengesJoinShowsProgressFromRunsAndTheDetailLeaderboard() {
        val me = TestSupport.newUser(name = "Cleo Climber")
        launch(me)
        open("Compete", exact = true)
        open("Challenges")
        waitFor("100 km this month")
        rule.onAllNodesWithText("Join")[0].performClick()   // the first challenge: 100 km this month
        waitFor("0 / 100 km")
        // The first challenge's joined flag must be set on the server.
        rule.waitUntil(10_000) { get("/challenges", me).getJSONArray("challenges").getJSONObject(0).getBoolean("joined") }
        // The 12 km run is recorded through the API after joining; leaving and reopening
        // Challenges reloads progress as 12 / 100 km.
        run(me, 12, "Progress Run")
        rule.onNodeWithContentDescription("Back").performClick()
        open("Challenges")
        waitFor("12 / 100 km")
        open("12 runs this month")
        waitFor("Join challenge")
        open("Join challenge")
        waitFor("Cleo Climber (you)")
        // The detail leaderboard counts the single run this user recorded.
        waitFor("1 runs")
    }

    @Test
    fun discoverFollowThenUnfollowFromTheListUpdatesCounts() {
        val me = TestSupport.newUser(name = "Dev Follower")
        val gus = TestSupport.newUser(name = "Gus Discoverable")
        val gusId = get("/profile", gus).getString("id")
        // A friend who follows Gus makes him a mutual, so he heads the suggestions.
        val friend = TestSupport.newUser(name = "Fay Friend")
        post("/athletes/$gusId/follow", JSONObject(), friend)
        // The friend follows the suggested user and this user follows the friend, which makes the
        // suggested user "1 mutual".
        post("/athletes/${get("/profile", friend).getString("id")}/follow", JSONObject(), me)
        launch(me)
        open("Compete", exact = true)
        open("Discover")
        waitFor("1 mutual")
        clickOnRow("Gus Discoverable", "Follow")
        // Two followers are expected: the friend and now this user.
        rule.waitUntil(10_000) { get("/profile", gus).getInt("followers_count") == 2 }
        waitFor("Following")

        open("You", exact = true)
        // Two follows: the friend and the newly followed user.
        open("2 following")
        // On the following list, the row's "Following" button unfollows.
        clickOnRow("Gus Discoverable", "Following")
        rule.waitUntil(10_000) { get("/profile", me).getInt("following_count") == 1 }
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("1 following")
        // The followed user's followers list must no longer name this user.
        assertFalse(get("/athletes/$gusId/followers", me).toString().contains("Dev Follower"))
    }

    @Test
    fun coachRankingsTabShowsTheClubWithItsMembers() {
        val coachEmail = TestSupport.newEmail("coach")
        val coach = TestSupport.newUser(coachEmail, name = "Cora Coach")
        BackendServer.setRole(coachEmail, "coach")
        val athleteEmail = TestSupport.newEmail()
        TestSupport.newUser(athleteEmail, name = "Ari Athlete")
        post("/auth/invite", JSONObject().put("email", athleteEmail), coach)
        // Requesting the invite link the server recorded, as a path, accepts the invitation, so
        // the club counts one member.
        TestSupport.call("GET", BackendServer.lastInviteLink(athleteEmail)!!.removePrefix(TestSupport.backend()))
        launch(coach, mode = "coach")
        open("Rankings", exact = true)
        waitFor("Cora Coach's squad")
        waitFor("1 members · coach Cora Coach")
        // The member count is also checked on the server as the coach sees it.
        assertTrue(get("/profile/group-feed", coach).getJSONObject("group").getInt("member_count") == 1)
    }
}
