package com.ellavio.aisri.ui.theme

import androidx.compose.ui.graphics.Color

// ── Color Scheme: Math-Lab Dark / Light ─────────────────────────
// Surface and text colors live in these two schemes; the getters
// below read the active one.

// The shipped default is the bright "Glass Light" look; Dark is the opt-in
// alternate reachable via the theme toggle.
internal val DarkScheme = EllavioScheme(
    bg = Color(0xFF0D1117), surface = Color(0xFF161B22), surfaceAlt = Color(0xFF11181F),
    surfaceHi = Color(0xFF1C2530), outline = Color(0xFF26303B), track = Color(0xFF1F2A35),
    navy = Color(0xFF0D2137),
    text = Color(0xFFE6EDF3), textDim = Color(0xFF8B949E), textMute = Color(0xFF5B636E),
)
/**
 * Text here reuses DarkScheme's bg value, so light-mode ink and the dark-mode background are the
 * same color.
 */
internal val LightScheme = EllavioScheme(
    // Glass Light
    bg = Color(0xFFFAFAF8), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFF1F2F5),
    surfaceHi = Color(0xFFF7F8FA), outline = Color(0xFFE6E9F0), track = Color(0xFFE6E9F0),
    navy = Color(0xFFEAF1FF),
    // Near-black ink, not pure black.
    text = Color(0xFF0D1117), textDim = Color(0xFF4B5563), textMute = Color(0xFF6B7280),
)

// ── Functional accents — identical hues across modes; only INK
// variants flip.
private val EllavioBlue = Color(0xFF0077FF)
private val EllavioBlueSoft = Color(0xFF3D9BFF)
// ── Accents — flat functional blues, no neon ────────────────────
private val EllavioPurple = Color(0xFF0077FF)     // same as EllavioBlue
private val EllavioPurpleHi = Color(0xFF3D9BFF)   // same as EllavioBlueSoft
private val EllavioGreen = Color(0xFF2DA44E)
private val EllavioOrange = Color(0xFFFF6A00)
private val EllavioRed = Color(0xFFE24B4A)

// ── Movement-pillar hues (one place) ────────────────
private val PillarRunning = Color(0xFF0077FF)   // = Blue
/**
 * Pillar values repeat accent values rather than referencing them, so changing an accent leaves
 * the pillars unchanged.
 */
private val PillarStrength = Color(0xFFFF6A00)     // = Orange
private val PillarBalance = Color(0xFF2DA44E)      // = Green
/**
 * Stays fixed in both modes, unlike ellavioCyan, whose light value differs.
 */
private val PillarRom = Color(0xFF00C2C7)          // = dark-mode cyan
private val PillarMobility = Color(0xFF3D9BFF)     // = BlueSoft
private val PillarAlignment = Color(0xFFFF8C3D)

// ── Color getters (read the active scheme) ────
val ellavioBg: Color get() = EllavioThemeState.scheme.bg
/**
 * These are getters, not stored vals, so each read goes through EllavioThemeState.dark and
 * composables reading them recompose on a flip. Copying one into a val freezes the mode.
 */
val ellavioSurface: Color get() = EllavioThemeState.scheme.surface
val ellavioSurfaceAlt: Color get() = EllavioThemeState.scheme.surfaceAlt
val ellavioSurfaceHi: Color get() = EllavioThemeState.scheme.surfaceHi
val ellavioOutline: Color get() = EllavioThemeState.scheme.outline
val ellavioTrack: Color get() = EllavioThemeState.scheme.track
val ellavioNavy: Color get() = EllavioThemeState.scheme.navy
val ellavioText: Color get() = EllavioThemeState.scheme.text
val ellavioTextDim: Color get() = EllavioThemeState.scheme.textDim
val ellavioTextMute: Color get() = EllavioThemeState.scheme.textMute

// ── Accent getters ─
val ellavioBlue: Color get() = EllavioBlue
/**
 * Accent getters return the same value in both modes. Use the *Text variants for tinted text on
 * light backgrounds.
 */
val ellavioBlueSoft: Color get() = EllavioBlueSoft
/**
 * Only this accent flips by itself. The dark value matches PillarRom, and the light value is a
 * separate, darker one.
 */
val ellavioCyan: Color get() = if (EllavioThemeState.dark) Color(0xFF00C2C7) else Color(0xFF007A7E)
val ellavioPurple: Color get() = EllavioPurple
val ellavioPurpleHi: Color get() = EllavioPurpleHi
val ellavioGreen: Color get() = EllavioGreen
val ellavioOrange: Color get() = EllavioOrange
val ellavioRed: Color get() = EllavioRed

// ── Mode-aware semantic INK (tinted text on the active bg) ─
// The fixed accents are used as-is in dark mode; light mode gets a
// darker ink per accent for tinted TEXT (icons, status labels, rings).
/** Accent-green ink for status / positive text. */
val ellavioGreenText: Color get() = if (EllavioThemeState.dark) EllavioGreen else Color(0xFF1E7B34)

/** Accent-orange ink for warning / streak / overuse text. */
val ellavioOrangeText: Color get() = if (EllavioThemeState.dark) EllavioOrange else Color(0xFFB34A00)

/** Orange for graphical marks (arcs, progress, handles, thin lines). In light
 *  mode a notch brighter than [ellavioOrangeText]; text keeps [ellavioOrangeText]. */
val ellavioOrangeLine: Color get() = if (EllavioThemeState.dark) EllavioOrange else Color(0xFFE85F00)

/** Accent-red ink for error / destructive / overuse text. */
val ellavioRedText: Color get() = if (EllavioThemeState.dark) EllavioRed else Color(0xFFC63432)

// ── Status / pillar hues (consistent semantic meaning) ────────────
val pillarRunning: Color get() = PillarRunning
val pillarStrength: Color get() = PillarStrength
val pillarBalance: Color get() = PillarBalance
val pillarRom: Color get() = PillarRom
val pillarMobility: Color get() = PillarMobility
val pillarAlignment: Color get() = PillarAlignment
