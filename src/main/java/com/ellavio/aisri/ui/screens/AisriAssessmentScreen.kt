/*
 * Runs a four-step fitness self-assessment as one Compose screen and turns the typed results into
 * a map for saving. STEPS drives the pages: each step's fields become input cards, and every value
 * typed is kept in one map keyed by field key. That map lives for the whole screen, so moving back
 * and forth keeps earlier entries. On the last step a squat-depth choice is added. The final
 * button first saves buildPayload's output through SecureStore, then hands the same state to
 * SubmitPillarsAction.
 */
package com.ellavio.aisri.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.R
import com.ellavio.aisri.data.SecureStore
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioRedText
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.pillarBalance
import com.ellavio.aisri.ui.theme.pillarMobility
import com.ellavio.aisri.ui.theme.pillarRom
import com.ellavio.aisri.ui.theme.pillarStrength
import kotlinx.coroutines.launch

/**
 * Step order here is the page order, and the third argument is shown as the step's percentage
 * weight (Strength shows "15%"). Each field's first argument is the key used in the values map and
 * in the payload. It must match buildPayload's integer set to be parsed as a whole number; every
 * other key is parsed as a decimal.
 */
private val STEPS = listOf(
    AStep("Strength", "💪", 15, pillarStrength, "Do each test, then enter your result.", listOf(
        AField("pushups_60s", "Push-ups in 60 seconds", "Full for men, knee OK for women. Good-form reps only.", "reps", R.drawable.assess_pushup),
        AField("single_leg_squat_left", "Single-leg squat — LEFT", "Lower until thigh near parallel, no support. Clean reps.", "reps", R.drawable.assess_sls),
        AField("single_leg_squat_right", "Single-leg squat — RIGHT", "Same as left. Note any imbalance.", "reps", R.drawable.assess_sls),
        AField("plank_seconds", "Plank hold", "Forearm plank, straight line. Stop when hips drop.", "seconds", R.drawable.assess_plank),
        AField("calf_raises_60s", "Calf raises in 60 seconds", "Both feet, rise onto toes, lower. Full reps.", "reps", R.drawable.assess_calf),
    )),
    AStep("Balance", "🤸", 13, pillarBalance, "Stand near a wall for safety. Stop the clock when the free foot touches down.", listOf(
        AField("single_leg_stand_open_left", "Single-leg stand, eyes OPEN — LEFT", "Cap at 60 s.", "seconds", R.drawable.assess_balance_open),
        AField("single_leg_stand_open_right", "Single-leg stand, eyes OPEN — RIGHT", "Cap at 60 s.", "seconds", R.drawable.assess_balance_open),
        AField("single_leg_stand_closed_left", "Single-leg stand, eyes CLOSED — LEFT", "Much harder. Cap at 30 s.", "seconds", R.drawable.assess_balance_closed),
        AField("single_leg_stand_closed_right", "Single-leg stand, eyes CLOSED — RIGHT", "Cap at 30 s.", "seconds", R.drawable.assess_balance_closed),
    )),
    AStep("Range of Motion", "🧘", 12, pillarRom, "Measure each in centimetres.", listOf(
        AField("sit_and_reach_cm", "Sit-and-reach", "Reach past your toes (cm). Negative if you can't reach.", "cm past toes", R.drawable.assess_sit_reach, decimal = true, allowNeg = true),
        AField("shoulder_reach_gap_cm", "Shoulder reach (Apley scratch)", "Gap between fingertips behind back (cm). 0 = they touch.", "cm gap", R.drawable.assess_shoulder_reach, decimal = true),
        AField("ankle_knee_to_wall_cm", "Ankle knee-to-wall", "Knee touches wall without lifting heel. Distance toe-to-wall (cm).", "cm toe-to-wall", R.drawable.assess_ankle_wall, decimal = true),
    )),
    AStep("Mobility", "⚡", 10, pillarMobility, "Last step.", listOf(
        AField("straight_leg_raise_deg", "Active straight-leg raise", "Lie on back, lift one leg straight. 90° = vertical, 45° = halfway.", "degrees (0–120)", R.drawable.assess_slr),
    )),
)

/**
 * Each pair is the stored value first and the on-screen label second. Tapping a label stores its
 * first element, which later becomes the payload's "squat_depth".
 */
internal val SQUAT_DEPTH = listOf(
    "full" to "Full (hips below knees)",
    "parallel" to "Parallel (thighs flat)",
    "quarter" to "Quarter (above parallel)",
    "cannot" to "Cannot squat / heels lift",
)

/**
 * Navigation keeps stepIndex between 0 and the last index. Back at step 0 calls onBack instead of
 * decrementing, and the forward button only increments while not on the last step, so
 * steps[stepIndex] never goes out of range.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AisriAssessmentScreen(onBack: () -> Unit, onDone: () -> Unit) {
    var stepIndex by remember { mutableStateOf(0) }
    // Shared by all steps and keyed by field key, so a value typed on Strength survives a visit to
    // Balance and back. Keys appear only once a field has been edited.
    val values = remember { mutableStateMapOf<String, String>() }
    // Kept as a MutableState object instead of only a delegate, because the object itself is
    // passed to SubmitPillarsAction while the delegate below is used for reading and writing in
    // this screen.
    val squatDepthState = remember { mutableStateOf<String?>(null) }
    var squatDepth by squatDepthState
    // While true, the forward button is disabled and its label reads "Saving…", which blocks a
    // second tap from starting another save.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // Holds a message shown in red above the navigation row. It is cleared each time a save
    // starts.
    val saveError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val steps = STEPS
    val step = steps[stepIndex]
    // True only on the Mobility step (index 3 of 4). This shows the squat-depth card and turns the
    // forward button into the final save.
    val last = stepIndex == steps.lastIndex

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("AISRI assessment", onBack)
        // step progress
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A segment is coloured for the current step and every earlier one. On step 2,
            // segments 0–2 take their step colour and the last stays grey.
            steps.forEachIndexed { i, s ->
                Column(Modifier.weight(1f)) {
                    Box(
                        Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
                            .background(if (i <= stepIndex) s.color else ellavioSurfaceAlt)
                    )
                    Spacer(Modifier.height(4.dp))
                    // Only the first word of the title fits under a segment, so "Range of Motion"
                    // shows as "Range".
                    Text(
                        s.title.split(" ").first(),
                        color = if (i == stepIndex) ellavioText else ellavioTextMute,
                        fontSize = 10.sp,
                        fontWeight = if (i == stepIndex) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
        // stepIndex is zero-based, hence the +1: index 0 shows "Step 1 of 4".
        Text("Step ${stepIndex + 1} of ${steps.size}", color = ellavioTextMute, fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp))

        // weight(1f) gives this scrolling column all the height left after the header and the
        // bottom row, so the Back and forward buttons stay in view however many fields a step has.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        EllavioIcon("aisri", size = 24.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(step.title, color = ellavioText, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text("${step.weight}%", color = step.color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    Text("Weight in AISRI Index", color = ellavioCyan, fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(step.intro, color = ellavioTextDim, fontSize = 13.sp)
                }
            }

            // Deep-squat depth selector, shown on the last step.
            if (last) {
                EllavioCard(Modifier.fillMaxWidth()) {
                    Column {
                        Row(verticalAlignment = Alignment.Top) {
                            AssessImage(R.drawable.assess_deep_squat)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text("Deep squat depth", color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text("Squat as deep as you can with heels down and back straight.", color = ellavioTextMute, fontSize = 12.sp)
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The selected option differs only by text colour. Tapping another
                            // label replaces the value, so only one depth is ever held, and it
                            // stays null until the user taps one.
                            SQUAT_DEPTH.forEach { (v, label) ->
                                val selected = squatDepth == v
                                Text(
                                    label,
                                    color = if (selected) ellavioText else ellavioTextMute,
                                    modifier = Modifier.clickable { squatDepth = v },
                                )
                            }
                        }
                    }
                }
            }

            step.fields.forEach { f ->
                EllavioCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.Top) {
                        AssessImage(f.imageRes)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(f.label, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text(f.hint, color = ellavioTextMute, fontSize = 12.sp)
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A field with no entry shows blank with a "0" placeholder, not a
                                // stored zero. The keyboard type only suggests digits. Any text is
                                // stored as typed and filtered later by buildPayload.
                                OutlinedTextField(
                                    value = values[f.key] ?: "",
                                    onValueChange = { values[f.key] = it },
                                    placeholder = { Text("0") },
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = if (f.decimal) KeyboardType.Decimal else KeyboardType.Number
                                    ),
                                    singleLine = true,
                                    modifier = Modifier.width(130.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = ellavioText, unfocusedTextColor = ellavioText,
                                        focusedContainerColor = ellavioSurfaceAlt, unfocusedContainerColor = ellavioSurfaceAlt,
                                        cursorColor = step.color,
                                        focusedBorderColor = step.color, unfocusedBorderColor = ellavioOutline,
                                    ),
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(f.unit, color = ellavioTextDim, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // Shows whatever message is in saveError; nothing appears while it is null.
        saveError.value?.let { Text(it, color = ellavioRedText, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 18.dp)) }
        Row(
            Modifier.fillMaxWidth().padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // On the first step this leaves the screen through onBack. Elsewhere it steps back one
            // page and keeps all typed values.
            Text("← Back", color = ellavioTextDim, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { if (stepIndex == 0) onBack() else stepIndex-- }.padding(12.dp))
            Spacer(Modifier.weight(1f))
            Box(
                Modifier.clip(RoundedCornerShape(16.dp)).background(step.color)
                    .clickable(enabled = !saving) {
                        // Forward on a non-final step only changes the page. Nothing is checked or
                        // saved until the last step.
                        if (!last) stepIndex++
                        else {
                            saving = true
                            saveError.value = null
                            // Runs in the screen's composition scope. The local save finishes, or
                            // fails, before the submit action starts, so the local copy is
                            // attempted first.
                            scope.launch {
                                try {
                                    SecureStore.saveAssessmentLocal(buildPayload(values, squatDepth))
                                } catch (_: Throwable) {
                                }
                                // Any failure thrown by the save is caught. The answers then go to
                                // the server; onDone runs once it has them, else the error shows.
                                SubmitPillarsAction(values, onDone, squatDepthState, savingState, saveError)(this)
                            }
                        }
                    }
                    .padding(horizontal = 24.dp, vertical = 14.dp),
            ) {
                // The label order matters: while saving, "Saving…" wins over the last-step text.
                Text(
                    if (saving) "Saving…" else if (last) "See my results →" else "Save & continue →",
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Draws a 92 dp square with rounded corners and a fixed light background. ContentScale.Fit keeps
 * the whole drawable visible inside 4 dp of padding. The null contentDescription marks it as
 * decorative for accessibility.
 */
@Composable
private fun AssessImage(@DrawableRes res: Int) {
    Box(
        Modifier.width(92.dp).height(92.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFF1F3F6)),
    ) {
        Image(painterResource(res), contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit)
    }
}

/** Build the payload. Per-side fields are kept separately.
 *  Blank fields are omitted; non-numeric values are dropped. */
internal fun buildPayload(values: Map<String, String>, squatDepth: String?): Map<String, Any> {
    // Keys listed here must produce whole numbers. Any key outside this set, such as the three
    // centimetre fields, is parsed as a Double.
    val ints = setOf(
        "pushups_60s", "single_leg_squat_left", "single_leg_squat_right", "plank_seconds",
        "calf_raises_60s", "single_leg_stand_open_left", "single_leg_stand_open_right",
        "single_leg_stand_closed_left", "single_leg_stand_closed_right", "straight_leg_raise_deg",
    )
    val out = mutableMapOf<String, Any>()
    // Only keys the user has edited are present in values, so untouched fields never reach the
    // payload.
    for ((k, raw) in values) {
        val t = raw.trim()
        // A lone "-" or "." is what a field holds partway through typing a negative or decimal
        // number, so it is treated like a blank and skipped.
        if (t.isEmpty() || t == "-" || t == ".") continue
        // Values that fail to parse are dropped silently. For example, " 12 " trims to 12 for
        // pushups_60s. "12.5" for pushups_60s gives null from toIntOrNull and is omitted. "-3.5"
        // for sit_and_reach_cm becomes -3.5.
        if (k in ints) t.toIntOrNull()?.let { out[k] = it } else t.toDoubleOrNull()?.let { out[k] = it }
    }
    // The depth is added under its own key only when one was chosen. With no choice, the payload
    // simply has no "squat_depth" entry.
    squatDepth?.let { out["squat_depth"] = it }
    return out
}
