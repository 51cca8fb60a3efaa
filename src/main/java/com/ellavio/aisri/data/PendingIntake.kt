package com.ellavio.aisri.data

import android.util.Log
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.IntakeAnswers
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Carries a finished onboarding survey across the guest → sign-in/up gates so it can be submitted
 * for the account it was taken with.
 *
 * [save] queues the answers, [onSignedIn] submits them after sign-in, and [retryOnStart] re-submits
 * whatever is still queued. A failed attempt keeps the queue *and* its account binding so the next
 * start retries instead of orphaning the survey.
 */
object PendingIntake
{
    private const val TAG = "PendingIntake"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Stops overlapping submits when onSignedIn and retryOnStart fire close together; the caller
    // that loses the race returns and leaves the queue untouched.
    private val inFlight = AtomicBoolean(false)

    /** Hold the finished answers until a synced account exists to attach them to. */
    fun save(a: IntakeAnswers)
    {
        Session.pendingIntakeJson = toJson(a).toString()
        // A newly saved survey belongs to no account until onSignedIn matches its signup email.
        Session.pendingIntakeBound = false
    }

    /** Drop any held intake. */
    fun clear()
    {
        Session.pendingIntakeJson = null
        Session.pendingSignupEmail = null
        Session.pendingIntakeBound = false
    }

    /**
     * Called after sign-in: submit the survey when the login email matches the signup email it was
     * taken with; otherwise leave it untouched. Best-effort; a transient failure leaves it queued for
     * [retryOnStart].
     */
    fun onSignedIn(loginEmail: String)
    {
        if (Session.pendingIntakeJson == null) return
        val target = Session.pendingSignupEmail
        // Trimmed, case-insensitive match. With no signup email recorded, the survey is never
        // submitted from here.
        if (target == null || !target.trim().equals(loginEmail.trim(), ignoreCase = true)) return
        // Set before submitting so a failed or interrupted attempt can still be picked up by
        // retryOnStart.
        Session.pendingIntakeBound = true
        submitAsync()
    }

    /** Re-submit a bound survey that was queued before but never submitted. */
    fun retryOnStart()
    {
        if (!Session.isLoggedIn() || !Session.pendingIntakeBound) return
        if (Session.pendingIntakeJson == null) return
        submitAsync()
    }

    private fun submitAsync()
    {
        val token = Session.token ?: return
        val raw = Session.pendingIntakeJson ?: return
        // Stored JSON that can't be parsed is skipped and stays queued.
        val answers = runCatching { fromJson(JSONObject(raw)) }.getOrNull() ?: return
        // Taken after every early return, so none of them can leave the flag stuck at true.
        if (!inFlight.compareAndSet(false, true)) return
        scope.launch {
            // Only success clears the queue, and clear also drops the signup email and binding. A
            // failure keeps all three for the next start.
            runCatching { ApiClient.submitIntake(token, answers) }
                .onSuccess { clear(); Log.i(TAG, "pending intake submitted") }
                .onFailure { Log.w(TAG, "pending intake submit failed; will retry on next start", it) }
            // Reached after either outcome because runCatching absorbs the exception.
            inFlight.set(false)
        }
    }

    // Keys must match the ones fromJson reads. A null goal or clearance field is stored as JSON
    // null.
    private fun toJson(a: IntakeAnswers) = JSONObject()
        .put("running_history", a.runningHistory)
        .put("goal", a.goal ?: JSONObject.NULL)
        .put("running_days", JSONArray(a.runningDays))
        .put("strength_days", JSONArray(a.strengthDays))
        .put("injury_tags", JSONArray(a.injuryTags))
        .put("current_injuries", a.currentInjuries)
        .put("medical_cleared", a.medicalCleared)
        .put("medical_cleared_by", a.medicalClearedBy ?: JSONObject.NULL)
        .put("medical_cleared_date", a.medicalClearedDate ?: JSONObject.NULL)

    private fun fromJson(o: JSONObject) = IntakeAnswers(
        runningHistory = o.getString("running_history"),
        goal = if (o.isNull("goal")) null else o.optString("goal"),
        runningDays = fromJsonStrs(o, "running_days"),
        strengthDays = fromJsonStrs(o, "strength_days"),
        injuryTags = o.optJSONArray("injury_tags")?.let { a -> buildList { for (i in 0 until a.length()) add(a.getString(i)) } }
            ?: emptyList(),
        currentInjuries = o.optString("current_injuries", ""),
        medicalCleared = o.optBoolean("medical_cleared", false),
        medicalClearedBy = if (o.isNull("medical_cleared_by")) null else o.optString("medical_cleared_by"),
        medicalClearedDate = if (o.isNull("medical_cleared_date")) null else o.optString("medical_cleared_date"),
    )

    private fun fromJsonStrs(o: JSONObject, name: String): List<String> =
        o.optJSONArray(name)?.let { a -> buildList { for (i in 0 until a.length()) add(a.getString(i)) } } ?: emptyList()
}
