package it.dorledor.fleetagent.ui

/**
 * The system-bar geometry a screen reserves for itself.
 *
 * - [bottom] is the **content** clearance: the navigation bar, or the keyboard while it is up.
 * - [navigation] is the **fixed** navigation-bar inset, independent of the keyboard.
 */
data class Bars(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val ime: Int = 0,
    val navigation: Int = bottom,
)
