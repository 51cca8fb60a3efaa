/*
 * Holds the static explanatory copy shown for each training metric and resolves a metric key to
 * that copy. A single private read-only map, built once when the object is first used, pairs
 * sixteen lowercase keys with InfoContent records. Each record carries a title, tagline, meaning,
 * why-it-matters text, graded InfoRange bands and improvement tips. Callers reach the data only
 * through get, which lowercases the key, tries an exact map hit and then falls back to a chain of
 * substring rules for the running-dynamics metrics. The map is never modified after construction,
 * so get keeps no per-call state and calls can come in any order.
 */
package com.ellavio.aisri.data

/**
 * MetricInfo — the "what is this and why does it matter" content for every
 * individual metric in the app. Keyed by metric identifier.
 */
object MetricInfo {

    /**
     * Every key is lowercase, which is what lets get find a direct hit after lowercasing its
     * argument; a key added here with capitals could only be reached through the alias rules in
     * get, if at all. Each InfoRange takes four positional strings: a range label, a band name,
     * advice text and a level. The level is drawn from the five values used here: poor, watch,
     * good, strong and elite. Band order differs per metric: ctl runs from the lowest value
     * upward, while tsb starts with its highest band, so position in the list does not encode a
     * ranking. Range labels are free text in mixed formats, such as "< 40", "below fitness" and
     * "48–49% / 51–52%".
     */
    private val map: Map<String, InfoContent> = mapOf(

        // ─── Performance Management ─────────────────────────────────────
        "ctl" to InfoContent(
            title = "Fitness",
            tagline = "Your aerobic engine over the last 42 days",
            meaning = "A 42-day weighted average of your daily training stress. It captures the sustained load your body has adapted to — your real fitness level today.",
            whyMatters = "Race performance is overwhelmingly predicted by sustained load. Higher fitness means a bigger aerobic engine. It rises slowly with consistent training and drops slowly with rest.",
            ranges = listOf(
                InfoRange("< 40", "Building", "Aerobic base still developing. Focus on consistency over intensity.", "watch"),
                InfoRange("40–60", "Intermediate", "Solid recreational fitness. Half-marathon range achievable.", "good"),
                InfoRange("60–80", "Advanced", "Competitive volume sustained. Marathon-ready fitness.", "strong"),
                InfoRange("80+", "Elite", "High training volume sustained over months.", "elite")
            ),
            howToImprove = listOf(
                "Train consistently — 5+ runs per week beats 3 hard ones.",
                "Build volume gradually (≤ 10% per week).",
                "Most miles at easy pace; intensity polishes a strong base.",
                "Fitness only rises with sustained work; weeks off cost weeks of build."
            )
        ),

        "atl" to InfoContent(
            title = "Fatigue",
            tagline = "How tired you should feel right now",
            meaning = "A 7-day weighted average of your daily training stress — the immediate fatigue from this week's training.",
            whyMatters = "Fatigue is your freshness budget. Too low and you're detraining; too high and you head toward injury. The sweet spot is just slightly above your fitness.",
            ranges = listOf(
                InfoRange("below fitness", "Fresh", "You can absorb more training. Good time for a key workout.", "good"),
                InfoRange("near fitness", "Balanced", "Sustainable training state. Most training should sit here.", "strong"),
                InfoRange("fitness × 1.3+", "Stressed", "Acute fatigue. Recovery markers (sleep, HRV) take priority.", "poor")
            ),
            howToImprove = listOf(
                "Match fatigue to your goal phase: build = high, taper = low.",
                "Watch the trend, not single days.",
                "Recovery weeks every 3–4 weeks drop fatigue and let fitness lock in."
            )
        ),

        "tsb" to InfoContent(
            title = "Freshness",
            tagline = "Fresh vs fatigued — your form score",
            meaning = "Form = fitness minus fatigue. Positive means you're fresher than your sustained fitness (primed for performance). Negative means you're carrying fatigue.",
            whyMatters = "Race performance happens with form between +5 and +20. During build phases it can dip to −10 and adaptation continues. Below −20 is the injury danger zone.",
            ranges = listOf(
                InfoRange("+5 to +20", "Race ready", "Peak form window. This is when PBs happen.", "elite"),
                InfoRange("0 to +5", "Fresh", "Recovered. Quality workouts will land well.", "strong"),
                InfoRange("−10 to 0", "Building", "Productive overload. Adaptation is happening.", "good"),
                InfoRange("−20 to −10", "Fatigued", "Watch closely. Sleep + HRV become deciding factors.", "watch"),
                InfoRange("< −20", "Danger", "Injury risk meaningfully elevated. Cutback day needed.", "poor")
            ),
            howToImprove = listOf(
                "For races: a 7–14 day taper drops fatigue faster than fitness, so form climbs.",
                "For builds: keep form between −10 and 0 for max safe adaptation.",
                "Form below −20 over multiple days is the strongest injury predictor we have."
            )
        ),

        "tss" to InfoContent(
            title = "Training stress",
            tagline = "How hard a session was",
            meaning = "Training stress scores a single workout, combining duration and intensity. A 60-min moderate run ≈ 60; intervals 100+; a long run 150+.",
            whyMatters = "It feeds your fitness and fatigue — one scale to compare workouts of any type.",
            ranges = listOf(
                InfoRange("< 50", "Recovery", "Easy day. Should feel restorative.", "good"),
                InfoRange("50–100", "Moderate", "Standard daily run. Sustainable indefinitely.", "strong"),
                InfoRange("100–150", "Hard", "Quality session. Needs 1–2 days recovery.", "watch"),
                InfoRange("150+", "Epic", "Long run / race effort. 3+ days recovery typical.", "poor")
            ),
            howToImprove = listOf(
                "Weekly stress ≈ 7 × your average daily target.",
                "Don't chase the number — chase consistency. It's a measure, not a goal.",
                "Hard days followed by easy days is how you build fitness safely."
            )
        ),

        // ─── Load & Risk ────────────────────────────────────────────────
        "acwr" to InfoContent(
            title = "Load balance",
            tagline = "This week's load vs your 4-week normal",
            meaning = "Your last 7 days of training stress divided by your 28-day average. It answers one question: are you ramping up faster than your body has adapted to?",
            whyMatters = "Injury risk climbs sharply when this week outpaces your normal by more than ~30%. Staying in the sweet spot lets you build without breaking.",
            ranges = listOf(
                InfoRange("< 0.8", "Undertraining", "Load well below your normal — fitness slowly declines.", "watch"),
                InfoRange("0.8–1.3", "Balanced", "The sweet spot. Building at a rate your body can absorb.", "good"),
                InfoRange("1.3–1.5", "Caution", "Ramping fast. Protect sleep and keep easy days easy.", "watch"),
                InfoRange("> 1.5", "Load spike", "This is where loading injuries happen — cut back now.", "poor")
            ),
            howToImprove = listOf(
                "Grow weekly volume ≤ 10% at a time.",
                "After a big week, take an easier one — the ratio resets.",
                "Returning from a break? Rebuild gradually — your normal has dropped too."
            )
        ),

        "risk" to InfoContent(
            title = "Risk Score",
            tagline = "Your daily injury-risk window",
            meaning = "Risk score (0–100) is derived primarily from your form score with adjustments for acute load spikes, mapped to Low, Moderate, or High bands.",
            whyMatters = "Most running injuries are loading injuries — stress outpacing tissue adaptation. Tracking risk lets you spot dangerous patterns before they become injuries.",
            ranges = listOf(
                InfoRange("0–24", "Low", "Safe to train as planned. No elevated concern.", "good"),
                InfoRange("25–54", "Moderate", "Monitor recovery markers. Avoid extra volume this week.", "watch"),
                InfoRange("55–100", "High", "Injury window. Cutback or rest before quality work.", "poor")
            ),
            howToImprove = listOf(
                "Recover deeply: extra sleep, lighter days, no late-night intensity.",
                "When risk is high, replace planned hard sessions with easy aerobic.",
                "Persistent high risk (3+ days) is a strong signal for a recovery week.",
                "Address root causes: load spike, sleep loss, accumulated fatigue."
            )
        ),

        // ─── Activity Data ──────────────────────────────────────────────
        "pace" to InfoContent(
            title = "Pace",
            tagline = "Average time per kilometre",
            meaning = "Your average pace across the run. Compared against your recent similar efforts and your goal-race zones.",
            whyMatters = "Pace only means something next to effort: the same pace at a lower HR (or higher cadence) means you're getting fitter. Easy runs should feel easy even if pace varies day to day.",
            ranges = listOf(
                InfoRange("Zone 1–2", "Easy", "Conversational. Most of your week lives here.", "good"),
                InfoRange("Zone 3", "Steady", "Long-run / marathon effort.", "strong"),
                InfoRange("Zone 4", "Tempo", "Comfortably hard — threshold.", "watch"),
                InfoRange("Zone 5–6", "Hard", "Race pace and VO₂max.", "poor")
            ),
            howToImprove = listOf(
                "Don't judge an easy run by pace — judge it by HR and feel.",
                "Faster pace at the same HR over weeks = real fitness gains.",
                "Negative-split your runs (finish faster) to build pacing discipline."
            )
        ),

        "hr" to InfoContent(
            title = "Heart Rate",
            tagline = "Average beats per minute",
            meaning = "Your average heart rate for the run. The truest gauge of internal effort — independent of terrain, wind, and heat.",
            whyMatters = "Aerobic fitness shows up as a lower HR for the same pace over time. Drift upward late in a run (decoupling) reveals fatigue or heat stress.",
            ranges = listOf(
                InfoRange("< 70% max", "Easy", "Pure aerobic. Builds the engine, low cost.", "good"),
                InfoRange("70–80%", "Moderate", "Steady aerobic — sustainable.", "strong"),
                InfoRange("80–90%", "Hard", "Threshold work. 1–2× per week.", "watch"),
                InfoRange("> 90%", "Max", "VO₂max / sprint. Use sparingly.", "poor")
            ),
            howToImprove = listOf(
                "Keep ~80% of weekly time under 80% max HR.",
                "Track resting HR + HRV in the morning check-in for recovery.",
                "Rising HR at a fixed easy pace usually means under-recovery."
            )
        ),

        "cadence" to InfoContent(
            title = "Cadence",
            tagline = "Steps per minute — your stride frequency",
            meaning = "Cadence is the steps you take per minute. It's one of the most easily-modified aspects of form with outsized impact on injury risk and efficiency.",
            whyMatters = "Higher cadence (170+) means shorter steps, less overstriding, lower bounce, reduced impact. Most injuries reduce with cadence ≥ 170; elites sit 180–200.",
            ranges = listOf(
                InfoRange("< 160", "Low", "Overstriding likely. Each step brakes more than it propels.", "poor"),
                InfoRange("160–170", "Watch", "Trending toward inefficient. Aim higher.", "watch"),
                InfoRange("170–180", "Good", "In the target window. Efficient and joint-friendly.", "good"),
                InfoRange("180+", "Excellent", "Elite range. Minimum impact, maximum economy.", "elite")
            ),
            howToImprove = listOf(
                "Use a metronome app at 175–180 bpm for easy runs.",
                "Think \"quicker, lighter steps\" — never longer.",
                "Strengthen calves + hip flexors (calf raises, A-skips).",
                "Cadence cues every 5 minutes during long runs."
            )
        ),

        "stride_length" to InfoContent(
            title = "Stride Length",
            tagline = "Distance covered per step",
            meaning = "Average distance your body travels per stride. Stride length × cadence = pace.",
            whyMatters = "Stride length should come from pushing the ground BACKWARD, not reaching the foot forward. Reaching = overstriding = braking + injury. It comes from strong glutes and posterior chain.",
            ranges = listOf(
                InfoRange("< 1.2 m", "Short", "Fatigue, beginner stage, or excellent control.", "watch"),
                InfoRange("1.2–1.6 m", "Typical", "Normal range for recreational runners.", "good"),
                InfoRange("1.6+ m", "Long", "Strong posterior chain or fast running.", "strong")
            ),
            howToImprove = listOf(
                "Strength-train glutes (deadlifts, hip thrusts, single-leg squats).",
                "Strides 2–3× per week to teach the body to push, not reach.",
                "Don't force length consciously — let it extend as fitness improves."
            )
        ),

        "ground_contact" to InfoContent(
            title = "Ground Contact Time",
            tagline = "Milliseconds your foot spends on the ground",
            meaning = "How long each foot contacts the ground per step. Lower = quicker turnover = more efficient. Elites 200–230 ms; recreational 250–300 ms.",
            whyMatters = "Lower contact time correlates with running economy, but it must match your strength — dropping it without leg stiffness leads to overload injuries.",
            ranges = listOf(
                InfoRange("> 320 ms", "Long", "Likely overstriding or weak posterior chain.", "poor"),
                InfoRange("280–320 ms", "Average", "Typical recreational range.", "watch"),
                InfoRange("230–280 ms", "Good", "Efficient turnover.", "good"),
                InfoRange("< 230 ms", "Elite", "Strong calf + foot intrinsics required.", "elite")
            ),
            howToImprove = listOf(
                "Plyometrics — box jumps, bounding, pogo hops.",
                "Strength: heavy calf raises, single-leg work.",
                "Faster cadence reduces contact time automatically.",
                "Don't chase low contact time without the strength to support it."
            )
        ),

        "vertical_oscillation" to InfoContent(
            title = "Vertical Oscillation",
            tagline = "How much your torso bounces",
            meaning = "The vertical movement of your torso per stride. Less bounce means more effort goes into forward motion.",
            whyMatters = "Every centimeter of bounce is energy spent moving up/down instead of forward. Low oscillation is a marker of efficient running.",
            ranges = listOf(
                InfoRange("> 10 cm", "High bounce", "Energy wasted vertical. Often paired with overstriding.", "poor"),
                InfoRange("8–10 cm", "Average", "Typical recreational range.", "watch"),
                InfoRange("< 8 cm", "Efficient", "Strong horizontal propulsion.", "good")
            ),
            howToImprove = listOf(
                "Faster cadence reduces vertical oscillation.",
                "Cue \"run flat\" — imagine your head gliding along a ceiling.",
                "Strong glutes drive forward push instead of upward bounce."
            )
        ),

        "gct_balance" to InfoContent(
            title = "Ground Contact Balance",
            tagline = "Left vs right symmetry",
            meaning = "How evenly your ground time splits between legs. Perfect would be 50/50; most runners sit 48–52% per leg.",
            whyMatters = "Big asymmetry (>3% off 50:50) signals an imbalance — strength difference, hip issue, old injury compensating. Persistent asymmetry overloads one side and predicts injury.",
            ranges = listOf(
                InfoRange("49–51%", "Symmetric", "Healthy balance. No compensation pattern.", "good"),
                InfoRange("48–49% / 51–52%", "Minor", "Slight asymmetry. Worth single-leg strength work.", "watch"),
                InfoRange("> 52% one side", "Imbalanced", "Significant asymmetry. Consider a physio assessment.", "poor")
            ),
            howToImprove = listOf(
                "Single-leg strength work (Bulgarian splits, single-leg deadlifts).",
                "Glute medius activation (clams, side-lying leg raises).",
                "If persistent, get a physio screen for hip / SI joint issues."
            )
        ),

        "vertical_ratio" to InfoContent(
            title = "Vertical Ratio",
            tagline = "Bounce relative to forward movement",
            meaning = "Vertical Ratio = vertical oscillation / stride length. The lower the percentage, the more economical you are.",
            whyMatters = "It's the cleanest single number for running economy. Elites ~6%; recreational 8–10%. Above 10% means significant energy waste.",
            ranges = listOf(
                InfoRange("> 10%", "Inefficient", "Significant energy lost to bouncing.", "poor"),
                InfoRange("8–10%", "Average", "Typical recreational economy.", "watch"),
                InfoRange("6–8%", "Good", "Efficient running mechanics.", "good"),
                InfoRange("< 6%", "Elite", "Elite economy. Sustained practice + strength.", "elite")
            ),
            howToImprove = listOf(
                "Reduce vertical oscillation AND extend stride length.",
                "Plyometrics build leg stiffness for fast contact + push-off.",
                "Posture cue: tall through the spine, hips driving forward."
            )
        ),

        // ─── Composite Score ────────────────────────────────────────────
        "aisri" to InfoContent(
            title = "AISRI Index",
            tagline = "Your overall training quality, 0–100",
            meaning = "The AISRI Index is a weighted composite of six training pillars — Running, Strength, Balance, ROM, Mobility and Alignment. Running carries the most weight; the others round out durability and injury resilience.",
            whyMatters = "A single number to track whether your whole athletic system is improving — not just your running. Pillars that aren't assessed yet are excluded, so completing assessments makes the score more accurate.",
            ranges = listOf(
                InfoRange("80–100", "Elite", "Excellent across assessed pillars.", "elite"),
                InfoRange("65–79", "Strong", "Solid base; a clear weakest pillar to target.", "strong"),
                InfoRange("50–64", "Building", "Developing — consistency will move this fast.", "good"),
                InfoRange("< 50", "Foundation", "Early stage. Focus on the lowest pillar first.", "watch")
            ),
            howToImprove = listOf(
                "Complete the unassessed pillars so the index reflects your full profile.",
                "Lift your weakest assessed pillar — it has the most headroom.",
                "Train consistently; the index rewards sustained work, not single sessions."
            )
        ),

        // ─── Training zones ─────────────────────────────────────────────
        "zones" to InfoContent(
            title = "Training Zones",
            tagline = "Your personal pace zones from your race goal",
            meaning = "Pace zones (Z1 Recovery → Z6 VO₂max) are derived from your goal race pace. Each zone targets a different physiological system, so training the right zone produces the adaptation you intend.",
            whyMatters = "Most runners train too hard on easy days and too easy on hard days. Pacing by zone keeps easy runs truly easy (Z1–Z2) and hard sessions hard (Z4–Z6) — the 80/20 split that drives the biggest gains safely.",
            ranges = listOf(
                InfoRange("Z1–Z2", "Easy", "~80% of your weekly volume. Conversational.", "good"),
                InfoRange("Z3", "Steady", "Long-run / marathon effort.", "strong"),
                InfoRange("Z4", "Tempo", "Lactate threshold — comfortably hard.", "watch"),
                InfoRange("Z5–Z6", "Hard", "Race pace and VO₂max intervals. Use sparingly.", "poor")
            ),
            howToImprove = listOf(
                "Keep ~80% of weekly running in Z1–Z2.",
                "Reserve Z4–Z6 for 1–2 quality sessions per week.",
                "Zones update automatically as your race goal or fitness changes."
            )
        )
    )

    /** Lookup — falls back to alias matching, or null when the key is unknown. */
    fun get(key: String): InfoContent? {
        // Kotlin's argument-less lowercase() uses the invariant root locale, so the result does
        // not depend on the device language; "Cadence" and "CADENCE" both become "cadence". Every
        // later comparison, exact or substring, runs on this lowercased copy k, never on the raw
        // argument. An empty string stays empty, matches no map key and no alias rule, and so ends
        // in null.
        val k = key.lowercase()
        // An exact hit is the only route to the ten keys that have no alias rule: ctl, atl, tsb,
        // tss, acwr, risk, pace, hr, aisri and zones. A near miss such as "ctl_avg" or
        // "heart_rate" therefore returns null rather than an entry. For the six running-dynamics
        // keys, the alias chain below would land on the same entry anyway, so for them the early
        // return only skips the substring scans.
        map[k]?.let { return it }
        // Common aliases
        return when {
            // Rules are tried top to bottom and the first match wins, so their order decides keys
            // that contain several fragments. Any key containing cadence, such as "avg_cadence" or
            // "cadence_spm", resolves here before any later rule can see it.
            k.contains("cadence") -> map["cadence"]
            // Checked before the balance and ratio rules, so a key like "stride_ratio" resolves to
            // stride_length rather than vertical_ratio. A key like "avg_stride_length_m" also
            // lands on stride_length.
            k.contains("stride") -> map["stride_length"]
            // Placed ahead of the ground and contact rule so that a key such as
            // "ground_contact_balance" or "gct_balance_left" resolves to the balance entry. With
            // the two rules swapped, the ground or contact check would claim those keys and return
            // ground_contact instead. Any other key containing balance also ends here, unless the
            // cadence or stride rule matched first.
            k.contains("balance") -> map["gct_balance"]
            // The gct test is exact equality, not a substring test: "gct" alone maps to
            // ground_contact, while "gct_ms" misses this rule and every rule after it and returns
            // null. Ground and contact are substring tests, so "ground_contact_time" and
            // "contact_time_ms" both resolve here.
            k.contains("ground") || k == "gct" || k.contains("contact") -> map["ground_contact"]
            // The ratio fragment alone is enough to match. "Vertical Ratio" lowercases to
            // "vertical ratio", with a space, and still resolves here even though it lacks the
            // underscore form. This rule must stay above the vertical rule, or "vertical ratio"
            // would be claimed by that rule and return vertical_oscillation.
            k.contains("vertical_ratio") || k.contains("ratio") -> map["vertical_ratio"]
            // Last rule before null: keys such as "vertical_osc_cm" or plain "oscillation" resolve
            // here. Anything matched by none of the six rules, for example "power" or "tsb_today",
            // returns null, so callers must handle a missing entry.
            k.contains("vertical") || k.contains("oscillation") -> map["vertical_oscillation"]
            else -> null
        }
    }
}
