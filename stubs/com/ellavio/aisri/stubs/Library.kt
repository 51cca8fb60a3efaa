/*
 * Stand-in backend (see BackendServer.kt): the workout library — a small catalogue of official
 * templates and drills the server holds, the users' own templates (create, edit, copy, delete), estimates
 * and rendered steps computed from the steps, scheduling a template onto a plan day, and sending it to a linked
 * watch or app (recorded on the account).
 */
package com.ellavio.aisri.stubs

import com.ellavio.aisri.stubs.BackendServer.route
import org.json.JSONArray
import org.json.JSONObject

object Library {
    private val workouts = LinkedHashMap<String, JSONObject>()
    private val drills = ArrayList<JSONObject>()
    private val ZONE_PACE = mapOf("recovery" to 400, "easy" to 360, "marathon" to 310, "threshold" to 285, "interval" to 262, "repetition" to 240)
    private val ZONE_INT = mapOf("recovery" to 25, "easy" to 40, "marathon" to 58, "threshold" to 72, "interval" to 88, "repetition" to 100)
    private val ZONE_PCT = mapOf("recovery" to "recovery", "easy" to "easy", "marathon" to "marathon", "threshold" to "threshold", "interval" to "interval", "repetition" to "repetition")

    private fun leaf(type: String, kind: String, value: Int, zone: String?) = obj("id" to "s${Store.nextId()}", "type" to type,
        "target" to obj("kind" to kind, "value" to value), "intensity" to if (zone == null) obj("kind" to "none") else obj("kind" to "zone", "zone" to zone))
    private fun rep(n: Int, vararg kids: JSONObject) = obj("id" to "s${Store.nextId()}", "type" to "repeat", "reps" to n, "children" to kids.toList())

    fun seed() {
        if (workouts.isNotEmpty()) return
        fun add(name: String, desc: String, level: String, tags: List<String>, vararg steps: JSONObject) {
            val id = "w${Store.nextId()}"
            workouts[id] = obj("id" to id, "name" to name, "description" to desc, "sport" to "run", "level" to level, "target_tags" to tags,
                "steps" to steps.toList(), "is_official" to true, "created_by" to "Ellavio", "times_used" to 0, "created_at" to Store.nowIso())
        }
        add("Easy aerobic run", "Conversational running to build the base.", "beginner", listOf("base", "endurance"), leaf("work", "time", 2400, "easy"))
        add("Classic tempo", "Twenty minutes comfortably hard between an easy warm-up and cool-down.", "intermediate", listOf("threshold"),
            leaf("warmup", "time", 600, "easy"), leaf("work", "time", 1200, "threshold"), leaf("cooldown", "time", 600, "easy"))
        add("5 × 1 km intervals", "VO2max repeats with short jog recoveries.", "advanced", listOf("vo2max"),
            leaf("warmup", "distance", 2000, "easy"), rep(5, leaf("work", "distance", 1000, "interval"), leaf("recover", "distance", 400, "recovery")),
            leaf("cooldown", "distance", 1500, "easy"))
        add("Strides", "Easy run finished with fast, relaxed strides.", "beginner", listOf("speed", "strides"),
            leaf("work", "time", 1500, "easy"), rep(6, leaf("work", "time", 20, "repetition"), leaf("recover", "time", 60, "recovery")))
        add("Long run", "Steady time on feet.", "intermediate", listOf("long_run", "endurance"), leaf("work", "distance", 16000, "easy"))
        add("Hill repeats", "Short uphill efforts, jog back down.", "intermediate", listOf("hills", "strength"),
            leaf("warmup", "time", 900, "easy"), rep(8, leaf("work", "time", 60, "interval"), leaf("recover", "time", 90, "recovery")), leaf("cooldown", "time", 600, "easy"))
        fun drill(name: String, cat: String, sets: Int, reps: String, cue: String, vararg how: String) =
            drills.add(obj("id" to name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_'), "name" to name, "category" to cat, "default_sets" to sets,
                "default_reps_text" to reps, "cue" to cue, "how_to" to how.toList()))
        drill("A-skips", "running_form", 2, "20 m", "Drive the knee, land under the hip.", "Skip forward lifting one knee to hip height.", "Stay tall; arms swing from the shoulder.")
        drill("High knees", "running_form", 2, "20 m", "Quick feet, tall posture.", "Run in place moving forward slowly.", "Knees to hip height, land on the forefoot.")
        drill("Butt kicks", "running_form", 2, "20 m", "Heel to glute, quick turnover.", "Jog forward pulling each heel up behind you.")
        drill("Glute bridge", "strength", 3, "12 reps", "Squeeze the glutes at the top.", "Lie on your back, knees bent.", "Lift the hips until knees, hips and shoulders line up.")
        drill("Single-leg calf raise", "strength", 3, "15 reps", "Slow on the way down.", "Stand on one foot on a step.", "Rise onto the toes, lower below the step.")
        drill("Walking lunge", "strength", 3, "10 each leg", "Front knee over the ankle.", "Step forward and lower the back knee.", "Push through the front heel to the next step.")
        drill("Side plank", "core", 3, "30 s each side", "Hips high, body straight.", "Lie on your side on one forearm.", "Lift the hips and hold.")
        drill("Hip flexor stretch", "mobility", 2, "30 s each side", "Tuck the pelvis.", "Kneel on one knee, other foot forward.", "Shift the hips forward until the front of the hip stretches.")
    }

    // ---- Estimates: mirror workouts/WorkoutShared.kt, with the user's VDOT paces when known ----

    private fun pace(u: User, i: JSONObject?): Int = when (i?.optString("kind")) {
        "zone" -> i.str("zone")?.let { z -> Plan.zonePaceRange(u, ZONE_PCT[z] ?: z)?.let { ((it.first + it.second) / 2).toInt() } ?: ZONE_PACE[z] } ?: 340
        "pace" -> if (i.has("lo") && i.has("hi")) (i.optInt("lo") + i.optInt("hi")) / 2 else 330
        "hr_pct_threshold", "hr_pct_max" -> (if (i.has("lo") && i.has("hi")) (i.optInt("lo") + i.optInt("hi")) / 2 else 80).let { p ->
            when { p >= 100 -> 265; p >= 92 -> 285; p >= 85 -> 310; p >= 75 -> 350; else -> 400 } }
        else -> 340
    }

    private fun intensity(step: JSONObject): Int { val i = step.optJSONObject("intensity")
        return when (i?.optString("kind")) {
            "zone" -> ZONE_INT[i.optString("zone")] ?: 45
            "pace" -> ((420 - (if (i.has("lo") && i.has("hi")) (i.optInt("lo") + i.optInt("hi")) / 2 else 330)).coerceIn(0, 200) * 100 / 200)
            "hr_pct_threshold", "hr_pct_max" -> (if (i.has("lo") && i.has("hi")) (i.optInt("lo") + i.optInt("hi")) / 2 else 75).coerceIn(0, 100)
            else -> when (step.optString("type")) { "warmup" -> 35; "cooldown" -> 30; "recover" -> 20; else -> 60 }
        }
    }

    private fun render(steps: JSONArray?): List<JSONObject> = steps?.objects()?.flatMap { s ->
        if (s.optString("type") == "repeat") (1..s.optInt("reps", 1).coerceAtLeast(1)).flatMap { render(s.optJSONArray("children")) } else listOf(s)
    } ?: emptyList()

    private fun validateSteps(steps: JSONArray?, depth: Int = 0) {
        if (steps == null || steps.length() == 0) { if (depth == 0) throw HttpError(400, "A workout needs at least one step") else throw HttpError(400, "A repeat needs steps") }
        for (s in steps.objects()) {
            val t = s.optString("type")
            if (t !in listOf("warmup", "work", "recover", "cooldown", "repeat")) throw HttpError(400, "Unknown step type '$t'")
            if (t == "repeat") { if (depth > 0) throw HttpError(400, "Repeats can't be nested"); validateSteps(s.optJSONArray("children"), 1) }
            else s.optJSONObject("target")?.let { g -> if (g.optString("kind") in listOf("time", "distance") && g.optInt("value") <= 0) throw HttpError(400, "Step targets must be positive") }
        }
    }

    private fun view(w: JSONObject, u: User): JSONObject {
        val out = JSONObject(w.toString())
        val rendered = render(w.optJSONArray("steps"))
        var dur = 0; var dist = 0; var load = 0.0
        val prof = ArrayList<List<Int>>()
        for (s in rendered) {
            val g = s.optJSONObject("target"); val p = pace(u, s.optJSONObject("intensity")).coerceAtLeast(60)
            val (d, m) = when (g?.optString("kind")) { "time" -> g.optInt("value") to g.optInt("value") * 1000 / p; "distance" -> g.optInt("value") * p / 1000 to g.optInt("value"); else -> 0 to 0 }
            dur += d; dist += m
            if (d > 0) { val i = intensity(s); prof += listOf(d, i); load += d / 60.0 * (i / 72.0) * (i / 72.0) }
        }
        out.put("rendered_steps", arr(rendered)).put("est_duration_s", dur).put("est_distance_m", dist).put("est_load", load.toInt()).put("profile", arr(prof))
        return out
    }

    private fun get(id: String, u: User): JSONObject {
        val w = workouts[id] ?: throw HttpError(404, "Workout not found")
        if (!w.optBoolean("is_official") && w.optString("owner_user_id") != u.id) throw HttpError(404, "Workout not found")
        return w
    }

    private fun owned(id: String, u: User): JSONObject {
        val w = get(id, u)
        if (w.optBoolean("is_official")) throw HttpError(403, "Official workouts can't be changed — copy it to your library first")
        return w
    }

    private fun fill(w: JSONObject, b: JSONObject) {
        val name = b.str("name") ?: throw HttpError(400, "The workout needs a name")
        validateSteps(b.optJSONArray("steps"))
        w.put("name", name.take(120)).put("description", b.str("description")).put("sport", b.str("sport") ?: "run")
            .put("target_tags", b.optJSONArray("target_tags") ?: JSONArray()).put("steps", b.getJSONArray("steps")).put("updated_at", Store.nowIso())
        b.str("level")?.let { w.put("level", it) }
    }

    /** Converts template steps into the plan's structured-session shape (warm-up, sets, cool-down). */
    private fun toStructure(w: JSONObject, u: User): Pair<JSONObject, String?> {
        val st = JSONObject(); val sets = JSONArray(); var mainZone: String? = null
        fun amount(s: JSONObject, into: JSONObject) { val g = s.optJSONObject("target") ?: return
            when (g.optString("kind")) { "distance" -> into.put("distance_km", g.optInt("value") / 1000.0); "time" -> into.put("duration_min", g.optInt("value") / 60.0) } }
        fun zoneOf(s: JSONObject) = s.optJSONObject("intensity")?.str("zone")
        for (s in w.optJSONArray("steps")?.objects() ?: emptyList()) when (s.optString("type")) {
            "warmup" -> st.put("warm_up", JSONObject().also { amount(s, it) })
            "cooldown" -> st.put("cool_down", JSONObject().also { amount(s, it) })
            "repeat" -> {
                val kids = s.optJSONArray("children")?.objects() ?: emptyList()
                val work = kids.firstOrNull { it.optString("type") == "work" } ?: kids.firstOrNull() ?: continue
                val rec = kids.firstOrNull { it.optString("type") == "recover" }
                mainZone = mainZone ?: zoneOf(work)
                val set = obj("reps" to s.optInt("reps", 1), "kind" to "work", "effort" to (zoneOf(work) ?: "effort"),
                    "pace" to zoneOf(work)?.let { z -> Plan.zonePaceRange(u, z)?.let { "${clock(it.first.toInt())}–${clock(it.second.toInt())}/km" } })
                amount(work, set); rec?.let { set.put("recovery", JSONObject().also { r -> amount(it, r) }) }
                sets.put(set)
            }
            else -> { mainZone = mainZone ?: zoneOf(s); sets.put(obj("reps" to 1, "kind" to "work", "effort" to (zoneOf(s) ?: "effort")).also { amount(s, it) }) }
        }
        st.put("sets", sets).put("notes", w.str("description"))
        return st to mainZone
    }

    fun register() {
        route("GET", "/workouts") { r ->
            val u = r.user
            val mine = r.q("scope") == "mine"
            var list = workouts.values.filter { if (mine) it.optString("owner_user_id") == u.id else it.optBoolean("is_official") }.map { view(it, u) }
            r.q("sport")?.let { s -> list = list.filter { it.optString("sport") == s } }
            r.q("level")?.let { s -> list = list.filter { it.optString("level") == s } }
            r.q("target")?.let { s -> list = list.filter { w -> (0 until w.getJSONArray("target_tags").length()).any { w.getJSONArray("target_tags").optString(it) == s } } }
            r.q("q")?.lowercase()?.let { q -> list = list.filter { it.optString("name").lowercase().contains(q) || it.optString("description").lowercase().contains(q) } }
            list = when (r.q("sort")) { "shortest" -> list.sortedBy { it.optInt("est_duration_s") }; "hardest" -> list.sortedByDescending { it.optInt("est_load") }
                "newest" -> list.sortedByDescending { it.optString("created_at") + it.optString("id").padStart(12) }; else -> list }
            obj("workouts" to list)
        }
        route("GET", "/workouts/{id}") { r -> obj("workout" to view(get(r.p("id"), r.user), r.user)) }
        route("POST", "/workouts") { r ->
            val id = "w${Store.nextId()}"
            val w = obj("id" to id, "owner_user_id" to r.user.id, "created_by" to r.user.name, "is_official" to false, "times_used" to 0, "created_at" to Store.nowIso())
            fill(w, r.body); workouts[id] = w
            obj("workout" to view(w, r.user))
        }
        route("PATCH", "/workouts/{id}") { r -> val w = owned(r.p("id"), r.user); fill(w, r.body); obj("workout" to view(w, r.user)) }
        route("DELETE", "/workouts/{id}") { r -> owned(r.p("id"), r.user); workouts.remove(r.p("id")); ok() }
        route("POST", "/workouts/{id}/copy") { r ->
            val src = get(r.p("id"), r.user)
            val id = "w${Store.nextId()}"
            val w = JSONObject(src.toString()).put("id", id).put("owner_user_id", r.user.id).put("created_by", r.user.name).put("is_official", false)
                .put("source_template_id", src.optString("id")).put("times_used", 0).put("created_at", Store.nowIso()).put("updated_at", Store.nowIso())
            src.put("times_used", src.optInt("times_used") + 1)
            workouts[id] = w
            obj("workout" to view(w, r.user))
        }
        route("POST", "/workouts/{id}/send") { r ->
            val u = r.user; val w = get(r.p("id"), u)
            val dev = r.body.str("device") ?: "device"; val label = dev.replaceFirstChar { it.uppercase() }
            // Garmin's workouts reach the watch paired with the account; the others go through the connected app.
            if (if (dev == "garmin") Watch.linked(u).isEmpty() else dev !in u.connected) return@route obj("ok" to false, "reason" to "not_linked",
                "message" to if (dev == "garmin") "No watch is paired with your account, so the workout was not sent." else "$label is not connected to your account, so the workout was not sent.")
            u.sentWorkouts += dev to w.optString("id")
            obj("ok" to true, "name" to w.optString("name"))
        }
        route("POST", "/workouts/{id}/schedule") { r ->
            val u = r.user; val w = get(r.p("id"), u)
            val date = parseDate(r.body.str("date")) ?: throw HttpError(400, "date must be YYYY-MM-DD")
            val v = view(w, u)
            val (structure, zone) = toStructure(w, u)
            val type = when (zone) { "interval", "repetition" -> "interval"; "threshold" -> "tempo"; "recovery" -> "recovery"; else ->
                if (v.optInt("est_distance_m") >= 14000) "long" else "easy" }
            u.plans[isoDate(date)] = obj("workout_type" to type, "label" to w.optString("name"), "distance_km" to r1(v.optInt("est_distance_m") / 1000.0),
                "duration_min" to v.optInt("est_duration_s") / 60, "zone" to zone, "structure" to structure, "provenance" to "self", "template_id" to w.optString("id"))
            w.put("times_used", w.optInt("times_used") + 1)
            ok()
        }
        route("GET", "/drills") { obj("drills" to drills) }
    }
}
