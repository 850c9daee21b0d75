/*
 * Turns on edge-to-edge drawing, sets light or dark bar icons, and reads window insets into Bars
 * for padding. goEdgeToEdge uses setDecorFitsSystemWindows on API 30 and up and system UI flags
 * below that. setLightBars shares lightFlags with the older path. onBars installs an insets
 * listener on a view and requests a pass, so block runs on each later inset dispatch.
 */
package it.dorledor.fleetagent.ui

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

/**
 * Edge-to-edge insets. Every screen must reserve both the status bar and the navigation bar or content
 * sits under them.
 */
fun Activity.goEdgeToEdge(lightBars: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        @Suppress("DEPRECATION")
        window.setDecorFitsSystemWindows(false)
        setLightBars(lightBars)
    } else {
        // The layout flags let content extend under both bars while keeping stable inset values.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = lightFlags(lightBars) or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
    window.statusBarColor = Color.TRANSPARENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.navigationBarColor = Color.TRANSPARENT
}

/** `true` = dark content on light bars (Light surfaces); `false` = light content. */
fun Activity.setLightBars(lightBars: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.insetsController?.setSystemBarsAppearance(
            if (lightBars) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        )
    } else {
        // Both light flags are cleared first so that switching to dark bars removes them, while
        // the other visibility flags are kept.
        @Suppress("DEPRECATION")
        val flags = window.decorView.systemUiVisibility and
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = flags or lightFlags(lightBars)
    }
}

/** System-bar + display-cutout insets, with IME kept separate so a focused field can scroll clear. */
fun WindowInsets.bars(): Bars =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val b = getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        val ime = getInsets(WindowInsets.Type.ime())
        // bottom is the larger of bars and keyboard; for example, a 48 bar with an 800 IME gives
        // bottom 800, ime 800 and navigation 48.
        Bars(b.left, b.top, b.right, maxOf(b.bottom, ime.bottom), ime.bottom, b.bottom)
    } else {
        @Suppress("DEPRECATION") run {
            // Below API 30, a system-window bottom larger than the stable bottom counts as the
            // keyboard, and the top also honours a cutout's safe inset.
            Bars(
                systemWindowInsetLeft,
                maxOf(systemWindowInsetTop, displayCutout?.safeInsetTop ?: 0),
                systemWindowInsetRight, systemWindowInsetBottom,
                if (systemWindowInsetBottom > stableInsetBottom) systemWindowInsetBottom else 0,
                stableInsetBottom,
            )
        }
    }

/** Calls [block] with the bars of every inset pass applied to [this]. One OnApplyWindowInsets. */
fun View.onBars(block: (Bars) -> Unit) {
    // The insets are returned unconsumed, so child views still receive them.
    setOnApplyWindowInsetsListener { _, insets -> block(insets.bars()); insets }
    requestApplyInsets()
}

fun View.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun View.dpF(value: Float): Float = value * resources.displayMetrics.density

@Suppress("DEPRECATION")
private fun lightFlags(light: Boolean): Int =
    if (light) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
