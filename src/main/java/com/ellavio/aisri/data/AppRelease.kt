package com.ellavio.aisri.data

// Shape of the published update manifest; the app only reads it.
data class AppRelease(
    val versionName: String,
    val versionCode: Int,
    val minSupportedCode: Int,
    val downloadUrl: String,
    val notesEn: List<String>,
    val notesTa: List<String>
) {
    /**
     * " v2.3.1 " becomes "2.3.1". A lowercase then an uppercase prefix are each stripped at most
     * once.
     */
    val displayName: String
        get() = versionName.trim().removePrefix("v").removePrefix("V")

    // Release notes in the athlete's language:
    // use the Tamil list when the app is in Tamil and one exists, else English.
    fun notes(lang: String?): List<String> =
        if (lang == "ta" && notesTa.isNotEmpty()) notesTa else notesEn
}
