package com.ellavio.aisri.data

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Demo stills for exercises, taken from the free-exercise-db folders. Each folder holds two
 *  frames (0.jpg and 1.jpg). */
object ExerciseMedia {
    private const val BASE = "https://raw.githubusercontent.com/yuhonas/free-exercise-db/main/exercises"

    // Ordered substring rules, most specific first.
    private val MAP: List<Pair<List<String>, String>> = listOf(
        listOf("single", "leg", "glute") to "Single_Leg_Glute_Bridge",
        listOf("glute", "bridge") to "Barbell_Glute_Bridge",
        listOf("hip", "thrust") to "Barbell_Hip_Thrust",
        listOf("dead", "bug") to "Dead_Bug",
        listOf("plank") to "Plank",
        listOf("bulgarian") to "Bodyweight_Walking_Lunge",
        listOf("walking", "lunge") to "Bodyweight_Walking_Lunge",
        listOf("lunge") to "Bodyweight_Walking_Lunge",
        listOf("single", "leg", "squat") to "Single-Leg_High_Box_Squat",
        listOf("squat") to "Bodyweight_Squat",
        listOf("calf", "raise") to "Standing_Calf_Raises",
        listOf("calf") to "Calf_Stretch_Hands_Against_Wall",
        listOf("world") to "Worlds_Greatest_Stretch",
        listOf("cat") to "Cat_Stretch",
        listOf("hip", "flexor") to "Kneeling_Hip_Flexor",
        listOf("couch") to "Kneeling_Hip_Flexor",
        listOf("figure") to "IT_Band_and_Glute_Stretch",
        listOf("glute", "stretch") to "IT_Band_and_Glute_Stretch",
        listOf("hamstring") to "Hamstring_Stretch",
        listOf("box", "jump") to "Front_Box_Jump",
        listOf("foam") to "Hamstring-SMR",
        listOf("90") to "90_90_Hamstring",
        listOf("push") to "Pushups",
        listOf("bicycle") to "Air_Bike",
        listOf("crunch") to "Reverse_Crunch",
    )

    private val cache = ConcurrentHashMap<String, List<ImageBitmap>>()

    /** The first folder whose keywords all occur in the lowercased exercise name, or null. */
    fun folderFor(name: String): String? {
        val n = name.lowercase()
        // Matching is plain substring, not whole words, and the first rule wins. So "single leg
        // glute bridge" takes the first rule, not "glute bridge", and "90" matches any name
        // containing those digits.
        return MAP.firstOrNull { (keys, _) -> keys.all { n.contains(it) } }?.second
    }

    /** The two still frame URLs of a folder. */
    private fun frameUrls(folder: String): List<String> = listOf("$BASE/$folder/0.jpg", "$BASE/$folder/1.jpg")

    /** Downloads the folder's frames on the IO dispatcher. A frame that fails to load is skipped;
     *  a non-empty result is cached per folder. */
    suspend fun frames(folder: String): List<ImageBitmap> = withContext(Dispatchers.IO) {
        cache[folder]?.let { return@withContext it }
        // A frame whose request throws or whose bytes do not decode is dropped, so the list holds
        // zero, one or two frames.
        val loaded = frameUrls(folder).mapNotNull { url ->
            runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                // Timeouts are in milliseconds: 15 s to connect and 20 s per read.
                conn.connectTimeout = 15_000
                conn.readTimeout = 20_000
                conn.inputStream.use { stream -> BitmapFactory.decodeStream(stream)?.asImageBitmap() }
            }.getOrNull()
        }
        // An empty result is not cached, so a later call tries the download again.
        if (loaded.isNotEmpty()) cache[folder] = loaded
        loaded
    }
}
