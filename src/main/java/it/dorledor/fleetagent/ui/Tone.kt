package it.dorledor.fleetagent.ui

import it.dorledor.fleetagent.R

/**
 * The named palette for every status / callout in the app.
 *
 *  • Success = all good
 *  • Warning = needs action
 *  • Danger  = broken / blocked
 *
 * Each tone maps to a container colour, its border, a solid colour and the
 * ink used on the container.
 */
enum class Tone {
    /**
     * Every property below switches over all five tones. A new tone must be added to each one.
     */
    Success, Warning, Danger, Info, Neutral;

    /** The tinted container colour. */
    val container: Int get() = when (this) {
        Success -> R.color.success_container
        Warning -> R.color.warning_container
        Info -> R.color.primary_soft
        Danger -> R.color.danger_container
        Neutral -> R.color.surface_variant
    }

    /** Border on the container. */
    val stroke: Int get() = when (this) {
        Success -> R.color.success_stroke
        Warning -> R.color.warning_stroke
        Info -> R.color.primary_stroke
        Danger -> R.color.danger_stroke
        Neutral -> R.color.outline
    }

    /** The solid dot / status glyph / filled swatch. */
    val solid: Int get() = when (this) {
        Success -> R.color.success
        Warning -> R.color.warning
        Info -> R.color.accent_control
        Danger -> R.color.danger
        Neutral -> R.color.text_secondary
    }

    /** Ink for text/icons on the container. */
    val onContainer: Int get() = when (this) {
        Success -> R.color.on_success_container
        Warning -> R.color.on_warning_container
        Info -> R.color.on_primary_container
        Danger -> R.color.on_danger_container
        Neutral -> R.color.text_secondary
    }

    /**
     * Only four chip drawables exist, so two tones share the neutral chip.
     */
    val chipBackground: Int get() = when (this) {
        Success -> R.drawable.bg_chip_success
        Warning -> R.drawable.bg_chip_warning
        Info -> R.drawable.bg_chip_info
        Danger -> R.drawable.bg_chip_neutral
        Neutral -> R.drawable.bg_chip_neutral
    }

    /**
     * Callouts have three backgrounds, so Success and Info share one, and Warning and Danger share
     * another. The tone still shows through the icon tint and ink.
     */
    val calloutBackground: Int get() = when (this) {
        Success, Info -> R.drawable.bg_callout_info
        Warning, Danger -> R.drawable.bg_callout_warning
        Neutral -> R.drawable.bg_callout_neutral
    }
}
