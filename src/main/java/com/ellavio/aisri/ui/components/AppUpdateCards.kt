/*
 * Shows three Compose views for app updates: a notification-bell row, a top banner and an inline
 * version row. All of them read the shared AppUpdate state and take their wording from
 * AppUpdateCopy, using AppUpdate.language. Every update tap goes through openAppDownload, which
 * checks the URL before it starts a viewer. The bell and banner draw nothing without a release,
 * and the bell also requires available while the banner requires bannerVisible(). The version row
 * always draws, but it only accepts taps when an update is available and a release exists.
 */
package com.ellavio.aisri.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.AppUpdate
import com.ellavio.aisri.data.AppUpdateCopy
import com.ellavio.aisri.data.AppUpdateLogic
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

/**
 * Opens the release URL in whatever app handles ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK lets the start
 * succeed when ctx is not an Activity context.
 */
fun openAppDownload(ctx: Context, url: String) {
    // Never hand a URL that fails the safety check to ACTION_VIEW.
    if (!AppUpdateLogic.isSafeDownloadUrl(url)) return
    // runCatching swallows any failure from startActivity, such as no app handling the URL, so the
    // tap then does nothing and shows no error.
    runCatching {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Modifier order matters here: clipping before background keeps the orange fill inside the rounded
 * corners, and clickable before padding makes the padded area tappable too.
 */
@Composable
private fun UpdateButton(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(ellavioOrange)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// ─── Notification-bell row ───────────────────────────────────────────────
//
// Nothing renders here when there is no release or no update is available.
@Composable
fun AppUpdateBellItem(modifier: Modifier = Modifier) {
    // The release is checked first, so the later code can use it as non-null.
    val release = AppUpdate.release ?: return
    if (!AppUpdate.available) return
    val lang = AppUpdate.language
    val ctx = LocalContext.current

    EllavioCard(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.Top) {
            // An 8dp orange dot, made round by 50 percent corners. Because the row aligns to the
            // top, the 5dp top padding moves the dot down beside the title.
            Box(
                Modifier
                    .padding(top = 5.dp)
                    .size(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(ellavioOrange),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all the width left after the 8dp dot and the 10dp
            // spacer.
            Column(Modifier.weight(1f)) {
                Text(
                    AppUpdateCopy.bellTitle(release.displayName, lang),
                    color = ellavioText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Version delta: what is installed -> what is new.
                Text(
                    AppUpdateCopy.installedToNew(AppUpdate.currentName, release.displayName, lang),
                    color = ellavioTextMute,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                // Shows at most the first three notes for the current language. With five notes,
                // only the first three appear, and an empty list adds no bullets.
                release.notes(lang).take(3).forEach {
                    Text(
                        "• $it",
                        color = ellavioTextDim,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // The tap passes this release's downloadUrl. If that URL fails the check, the tap
                // is silently ignored.
                UpdateButton("Update") { openAppDownload(ctx, release.downloadUrl) }
            }
        }
    }
}

// ─── Top banner ──────────────────────────────────────────────────────────
//
// Forced releases are not dismissible.
@Composable
fun AppUpdateBanner(modifier: Modifier = Modifier) {
    val release = AppUpdate.release ?: return
    // bannerVisible() alone decides whether the banner draws, once a release exists.
    if (!AppUpdate.bannerVisible()) return
    val forced = AppUpdate.forced
    val lang = AppUpdate.language
    val ctx = LocalContext.current

    EllavioCard(modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon is decorative, so it has no content description. Its tint is orange for a
            // forced release and blue otherwise.
            Icon(
                Icons.Filled.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (forced) ellavioOrange else ellavioBlue,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    AppUpdateCopy.bannerText(release.displayName, forced, lang),
                    color = ellavioText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 17.sp,
                )
                Text(
                    AppUpdateCopy.installedToNew(AppUpdate.currentName, release.displayName, lang),
                    color = ellavioTextMute,
                    fontSize = 11.sp,
                )
            }
            UpdateButton("Update") { openAppDownload(ctx, release.downloadUrl) }
            if (!forced) {
                // The 32dp box with 6dp padding applied after clickable gives a 32dp touch target
                // around a 20dp glyph.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Dismiss",
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(50))
                        .clickable { AppUpdate.dismissBanner() }
                        .padding(6.dp),
                    tint = ellavioTextMute,
                )
            }
        }
    }
}

// ─── Inline app-version row ──────────────────────────────────────────────
@Composable
fun AppVersionRow(modifier: Modifier = Modifier) {
    val release = AppUpdate.release
    val lang = AppUpdate.language
    val available = AppUpdate.available
    // status can be null, and then the status line below is skipped. The release passed in may
    // also be null.
    val status = AppUpdateCopy.versionStatus(release, AppUpdate.currentCode, lang)
    val ctx = LocalContext.current

    EllavioCard(modifier.fillMaxWidth()) {
        // Taps are enabled only when an update is available and a release exists. The let inside
        // the handler still guards against a null release.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = available && release != null) {
                    release?.let { openAppDownload(ctx, it.downloadUrl) }
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Orange when an update is available, muted otherwise, matching the status text below.
            Icon(
                Icons.Filled.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (available) ellavioOrange else ellavioTextMute,
            )
            Column(Modifier.weight(1f)) {
                // The installed version name and code.
                Text(
                    AppUpdateCopy.appVersionLine(AppUpdate.currentName, AppUpdate.currentCode),
                    color = ellavioText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                status?.let {
                    Text(
                        it,
                        color = if (available) ellavioOrange else ellavioTextMute,
                        fontSize = 12.sp,
                        fontWeight = if (available) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
            // The "Update ›" hint appears only when available is true, so it shows exactly when
            // the row can be tapped as long as a release exists.
            if (available) {
                Text(
                    "Update ›",
                    color = ellavioBlue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
