/*
 * Drives the activity screens of MainActivity against the test backend: each test seeds runs and
 * social data over HTTP, signs in, moves through the You tab, and checks both what the screens
 * show and what the server holds afterwards. The helpers build on each other: run records a GPS
 * run, launch stores the session and starts the activity, waitFor polls the semantics tree and
 * prints it on timeout, open waits and then clicks the first clickable match, and openRun goes
 * You, then Activities, then the named run. GpxFile is a content provider that reports a file name
 * and size for the upload test.
 */
package com.ellavio.aisri.ui.screens

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.google.android.gms.maps.MapView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.LocalDate

/** Activity history and detail (stats, splits, analysis, accuracy, social, feedback, delete), records, upload. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {
    // The v2 rule resumes the screens' coroutines on the main thread, as on a phone (delete closes the screen).
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun get(path: String, token: String) = JSONObject(TestSupport.call("GET", path, null, token).second)
    private fun post(path: String, body: JSONObject?, token: String) = TestSupport.call("POST", path, body, token)

    /** A run recorded with a GPS track today: [km] in [secs] seconds. */
    private fun run(token: String, name: String, km: Double, secs: Int): Long {
        val pts = JSONArray()
        // Sixty-one points spread the distance northward at about 111 km per degree; t uses
        // integer division, so for 1500 s each point is 25 s after the last.
        for (i in 0..60) pts.put(JSONObject().put("lat", 51.5 + i * km / 60 / 111.0).put("lng", -0.12).put("t", i * secs / 60))
        // The start is secs plus 600 seconds before now, so the run ends ten minutes ago.
        val body = JSONObject().put("name", name).put("distance_m", km * 1000).put("moving_time_s", secs).put("workout_type", "run")
            .put("start_time", Instant.now().minusSeconds(secs + 600L).toString()).put("points", pts)
        // Returns the id the server gave the new activity, for later calls about it.
        return JSONObject(post("/profile/activities/record", body, token).second).getLong("activity_id")
    }

    private fun launch(token: String): ActivityScenario<MainActivity> {
        TestSupport.signIn(token)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(text: String) = try {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // On timeout the unmerged tree is printed to show what was on screen, and the error is
        // thrown again.
        println("Waited for \"$text\" on:\n" + rule.onRoot(useUnmergedTree = true).printToString()); throw e
    }

    /** Clicks the tappable element that shows [text]. */
    private fun open(text: String) {
        // Scrolls before clicking, since a match may lie below the visible part of a scrolling
        // screen.
        waitFor(text); rule.onAllNodes(hasText(text, substring = true) and hasClickAction()).onFirst().performScrollTo().performClick()
    }

    /** You → Activities → the run called [name]. */
    private fun openRun(name: String) {
        rule.onNodeWithText("You").performClick()
        open("Activities")
        open(name)
        waitFor("SPLITS")
    }

    @Test
    fun historyOpensARunWithItsStatsSplitsAnalysisAccuracyAndSocial() {
        val me = TestSupport.newUser(name = "Ana Runner")
        val friend = TestSupport.newUser(name = "Bea Friend")
        // A planned easy run for today gives the detail screen a session to compare the run
        // against, which is why "Easy run" and WORKOUT ACCURACY are awaited below.
        post("/profile/plan/${LocalDate.now()}", JSONObject().put("workout_type", "easy").put("label", "Easy run")
            .put("distance_km", 5).put("duration_min", 30).put("zone", "easy"), me)
        val id = run(me, "Canal Run", 5.4, 1500)
        // The friend follows this user before giving kudos and a comment on the run.
        post("/athletes/${get("/profile", me).getString("id")}/follow", null, friend)
        post("/activities/$id/kudos", null, friend)
        post("/profile/activities/$id/comments", JSONObject().put("body", "Great pacing!"), friend)
        val scenario = launch(me)

        openRun("Canal Run")
        // Without Play services Google's map view shows its own notice where the route would be; the rest still works.
        rule.waitUntil(10_000) { var n: String? = null; scenario.onActivity { n = mapNotice(it.window.decorView, false) }; n?.contains("Google Play services") == true }
        // 5.4 km in 1500 s gives 25:00 and about 277.8 s/km, shown as 4:37/km; the five full
        // kilometres plus the last 0.4 make six splits.
        for (t in listOf("5.40 km", "25:00", "4:37/km", "Show all 6 splits", "ANALYSIS", "Easy run", "WORKOUT ACCURACY",
                "1 kudos", "Great pacing!")) waitFor(t)
        rule.onNodeWithText("Show all 6 splits").performScrollTo().performClick()
        waitFor("Show fewer")
        rule.onNodeWithText("Add a comment").performScrollTo().performTextInput("Thanks, Bea")
        rule.onNodeWithText("Post").performScrollTo().performClick()
        val comments = { get("/profile/activities/$id/social", me).getJSONArray("comments") }
        // Polls the server, not the screen, until the posted comment is stored.
        rule.waitUntil(10_000) { comments().toString().contains("Thanks, Bea") }   // the field shows it before the post lands
        // The newest comment, last in the list, must be the one just posted.
        assertEquals("Thanks, Bea", comments().let { it.getJSONObject(it.length() - 1).getString("body") })
    }

    /** The first text shown inside a Google map view under [v]. */
    private fun mapNotice(v: View, inMap: Boolean): String? = when {
        v is TextView && inMap -> v.text.toString()
        // Once the walk passes a MapView, inMap stays true below it, and the first TextView found
        // there gives the text.
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { mapNotice(v.getChildAt(it), inMap || v is MapView) }
        else -> null
    }

    @Test
    fun feedbackIsSavedThenTheRunIsDeleted() {
        val me = TestSupport.newUser()
        val id = run(me, "Hill Reps", 3.2, 1100)
        launch(me)

        openRun("Hill Reps")
        // Each content description names a scale and a value, so one click picks that value.
        rule.onNodeWithContentDescription("Effort (RPE) 7").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Leg heaviness 3").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Soreness 2").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Breathing strain 4").performScrollTo().performClick()
        rule.onNodeWithText("Save feedback").performScrollTo().performClick()
        // The saved summary must show each chosen value over its scale.
        waitFor("Effort 7/10 · Legs 3/5 · Soreness 2/5 · Breathing 4/5")
        val fb = get("/profile/activities/$id/feedback", me)
        assertEquals(7, fb.getInt("rpe")); assertEquals(3, fb.getInt("leg_heaviness")); assertEquals(2, fb.getInt("soreness")); assertEquals(4, fb.getInt("breathing_strain"))

        // Deletion goes through the More menu and then the confirm dialog.
        rule.onNodeWithContentDescription("More").performClick()
        open("Delete")
        waitFor("Delete this activity?")
        rule.onNodeWithText("Delete").performClick()
        // After deletion the list is empty, and the server answers 404 for the run.
        waitFor("No activities yet")
        assertEquals(404, TestSupport.call("GET", "/profile/activities/$id", null, me).first)
    }

    @Test
    fun recordsShowBestTimesFromRunsAndLogARaceResult() {
        val me = TestSupport.newUser()
        run(me, "Parkrun", 5.0, 1350)
        launch(me)

        rule.onNodeWithText("You").performClick()
        open("Records")
        waitFor("BEST TIMES")
        // 5.0 km in 1350 s is 22:30, shown as the 5K best time.
        waitFor("22:30")                       // the 5K, from the run
        rule.onNodeWithText("10K").performScrollTo().performClick()   // the 10K card opens the log on the 10K
        // "45" has no colon, so Save must show the format error instead of saving.
        rule.onNodeWithText("Time (mm:ss)").performTextInput("45")
        rule.onNodeWithText("Save").performClick()
        waitFor("Enter the time as mm:ss (e.g. 20:00)")
        rule.onNodeWithText("Time (mm:ss)").performTextClearance()
        rule.onNodeWithText("Time (mm:ss)").performTextInput("44:50")
        rule.onNodeWithText("Save").performClick()
        val tenK = { get("/athlete/personal-bests", me).getJSONObject("personal_bests").getJSONObject("race_times").getJSONObject("10k") }
        // Polls the server until the 10K entry has an actual time.
        rule.waitUntil(10_000) { tenK().has("actual") }   // the field shows 44:50 before the save lands
        assertEquals("44:50", tenK().getJSONObject("actual").getString("time_formatted"))
    }

    @Test
    fun aGpxFileChosenInTheUploadFlowBecomesAnActivity() {
        val me = TestSupport.newUser()
        val start = Instant.now().minusSeconds(3600)
        val gpx = StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">")
            .append("<trk><name>Canal loop</name><type>running</type><trkseg>")
        // Sixty-one points 0.0008 degrees apart cover about 5.3 km, with points 25 s apart
        // starting an hour ago.
        for (i in 0..60) gpx.append("<trkpt lat=\"${51.5 + i * 0.0008}\" lon=\"-0.12\"><time>${start.plusSeconds(i * 25L)}</time></trkpt>")
        // The bytes are kept in the companion so both the provider and the registered stream serve
        // the same file.
        GpxFile.bytes = gpx.append("</trkseg></trk></gpx>").toString().toByteArray()
        val scenario = launch(me)

        rule.onNodeWithText("You").performClick()
        open("Activities")
        open("Import a FIT, TCX or GPX file")
        open("Tap to choose a file")
        // The system file picker stands in: the app asked for content, and gets a GPX file back.
        val uri = Uri.parse("content://${GpxFile.AUTHORITY}/canal.gpx")
        // Registers GpxFile under its authority, so name and size queries on the URI reach it.
        Robolectric.setupContentProvider(GpxFile::class.java, GpxFile.AUTHORITY)
        scenario.onActivity { a ->
            shadowOf(a.contentResolver).registerInputStream(uri, GpxFile.bytes.inputStream())
            // Takes the request the app started for a result, checks that it asks for content, and
            // answers it with the URI.
            val asked = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The app must report the file's track name and its distance rounded to one decimal.
        waitFor("Imported Canal loop · 5.3 km")
        // The server must also list an activity named after the file's track.
        val acts = get("/profile/activities?limit=5", me).getJSONArray("activities")
        assertTrue((0 until acts.length()).any { acts.getJSONObject(it).getString("name") == "Canal loop" })
    }
}

/** The document the picker hands back: its name for the upload, over a content URI. */
class GpxFile : ContentProvider() {
    override fun onCreate() = true
    /**
     * One row: the name is the URI's last segment, such as canal.gpx, and the size is the length
     * of bytes.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, bytes.size)) }
    override fun getType(uri: Uri) = "application/gpx+xml"
    /**
     * Inserts, deletes and updates change nothing and report no result.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        /**
         * The authority used both to register this provider and to build the file URI in the
         * upload test.
         */
        const val AUTHORITY = "com.ellavio.aisri.test.files"
        /**
         * Set by the test before the upload starts; empty until then.
         */
        var bytes = ByteArray(0)
    }
}
