package com.ellavio.aisri.data

/**
 * In-app update copy. Pure English/Tamil string logic.
 */
object AppUpdateCopy {

    const val BUTTON = "Update"

    /** Bell title: "Update available — ELLAVIO v<name>" / "புதிய update — ELLAVIO v<name>". */
    fun bellTitle(name: String, lang: String?): String =
        if (lang == "ta") "புதிய update — ELLAVIO v$name"
        else              "Update available — ELLAVIO v$name"

    /** Passive banner text. */
    fun bannerText(name: String, forced: Boolean, lang: String?): String = when {
        // Forced copy omits the version name.
        forced && lang == "ta" -> "ELLAVIO தொடர்ந்து வேலை செய்ய, update பண்ணுங்க."
        forced                 -> "Please update to keep ELLAVIO working."
        lang == "ta"           -> "புதிய version v$name தயார்."
        else                   -> "New version v$name is ready."
    }

    /**
     * The comparison line between the installed and the new version, e.g.
     * "Installed v1.0.24 → New v1.0.25". A leading `v`/`V` on the installed name is
     * stripped and re-added once.
     */
    fun installedToNew(currentName: String, latestName: String, lang: String?): String {
        // Strips a leading "v" and then a leading "V", so a name stored as "v1.0.17" shows as
        // "v1.0.17", not "vv1.0.17".
        val cur = currentName.trim().removePrefix("v").removePrefix("V")
        return if (lang == "ta") "இப்போ உள்ளது v$cur → புதியது v$latestName"
        else                     "Installed v$cur → New v$latestName"
    }

    /**
     * The fact line for the settings surface: the running version name and code.
     * English only.
     */
    fun appVersionLine(currentName: String, currentCode: Int): String =
        "App version ${currentName.trim().removePrefix("v").removePrefix("V")} ($currentCode)"

    /**
     * One-line result for the settings "Check for updates" row.
     *
     * @param r the last metadata probe, or null when no probe has yet succeeded
     * @param currentCode this install's version code
     */
    fun versionStatus(r: AppRelease?, currentCode: Int, lang: String?): String? {
        // Before any successful probe the row shows nothing rather than a misleading "Up to date".
        if (r == null) return null
        return if (AppUpdateLogic.isUpdateAvailable(r, currentCode))
            (if (lang == "ta") "புதிய update உள்ளது: v" else "Update available: v") + r.displayName
        else
            if (lang == "ta") "புதிய version-ல தான் இருக்கீங்க ✓" else "Up to date ✓"
    }
}
