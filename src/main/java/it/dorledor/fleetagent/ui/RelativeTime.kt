package it.dorledor.fleetagent.ui

import android.content.Context
import android.text.format.DateFormat
import it.dorledor.fleetagent.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Only the classification in `of` and `span` is free of Context; `format`, `formatSpan` and
 * `clock` map the results to string resources.
 */
object RelativeTime {

    sealed interface Value {
        /** Meno di un minuto fa — niente "0 min fa". */
        data object Now : Value

        /** Meno di un'ora fa. */
        data class MinutesAgo(val minutes: Int) : Value

        /** Oggi e ieri non si datano mai. */
        data class TodayAt(val time: String) : Value

        data class YesterdayAt(val time: String) : Value

        /** Dal secondo giorno in poi si ripete la data. */
        data class DateAt(val date: String, val time: String) : Value
    }

    /** Durata trascorsa, espressa in minuti, ore o giorni. */
    sealed interface Span {
        data class Minutes(val value: Int) : Span
        data class Hours(val value: Int) : Span
        data class Days(val value: Int) : Span
    }

    /**
     * Classifies `then` against `now`. Unless `absolute` is set, the last minute is "now" and the
     * last hour is counted in minutes; otherwise the clock time is shown with today, yesterday or
     * a date.
     */
    fun of(
        then: Long,
        now: Long,
        zone: TimeZone = TimeZone.getDefault(),
        is24Hour: Boolean = true,
        locale: Locale = Locale.ITALIAN,
        absolute: Boolean = false,
    ): Value {
        // The distance is measured one-sided: an event slightly in the future counts as elapsed 0.
        val elapsed = (now - then).coerceAtLeast(0)
        return when {
            // With `absolute` the relative forms are skipped and the clock time is always shown.
            !absolute && elapsed < 60_000L -> Value.Now

            // Reached only from one minute on, so the count runs 1 to 59: 150_000 ms gives 2.
            !absolute && elapsed < 3_600_000L ->
                Value.MinutesAgo((elapsed / 60_000L).toInt())

            else -> {
                val time = timeFormat(is24Hour, locale, zone).format(Date(then))
                // Calendar days in `zone`, not 24-hour blocks: 23:50 yesterday and 00:10 today
                // differ by 1. A negative difference, from a future `then` with `absolute`,
                // falls to the date form.
                when (dayIndex(now, zone) - dayIndex(then, zone)) {
                    0L -> Value.TodayAt(time)
                    1L -> Value.YesterdayAt(time)
                    else -> {
                        // Abbreviated months may end with a period ("29 giu."): the trailing
                        // dot is removed.
                        val dateFormat = SimpleDateFormat("d MMM", locale).apply {
                            // Same zone as dayIndex, so the printed date matches the day
                            // counted above.
                            timeZone = zone
                        }
                        Value.DateAt(
                            date = dateFormat.format(Date(then)).trimEnd('.'),
                            time = time,
                        )
                    }
                }
            }
        }
    }

    /** Under an hour in minutes (at least one), under 48 hours in hours, then in days. */
    fun span(elapsedMs: Long): Span {
        // Negative input counts as zero, and partial minutes are dropped: 119_999 ms gives 1.
        val minutes = (elapsedMs.coerceAtLeast(0) / 60_000L).toInt()
        return when {
            // Zero still reads as one minute.
            minutes < 60 -> Span.Minutes(minutes.coerceAtLeast(1))
            // 90 min gives Hours(1) and 47 h 59 gives Hours(47); from 48 h days are whole, so 71 h
            // gives Days(2).
            minutes < 48 * 60 -> Span.Hours(minutes / 60)
            else -> Span.Days(minutes / (24 * 60))
        }
    }

    /**
     * A new instance on each call, because SimpleDateFormat keeps mutable state and is not
     * thread-safe.
     */
    fun timeFormat(
        is24Hour: Boolean,
        locale: Locale = Locale.ITALIAN,
        zone: TimeZone = TimeZone.getDefault(),
    ): SimpleDateFormat {
        val pattern = if (is24Hour) "HH:mm" else "h:mm a"
        return SimpleDateFormat(pattern, locale).apply { timeZone = zone }
    }

    /** Formats [span] with the plural resources. */
    fun formatSpan(context: Context, elapsedMs: Long): String = when (val span = span(elapsedMs)) {
        is Span.Minutes -> context.resources.getQuantityString(
            R.plurals.duration_minutes,
            span.value,
            span.value,
        )
        is Span.Hours -> context.resources.getQuantityString(
            R.plurals.duration_hours,
            span.value,
            span.value,
        )
        is Span.Days -> context.resources.getQuantityString(
            R.plurals.duration_days,
            span.value,
            span.value,
        )
    }

    /** L'ora di `at` nel formato di sistema, senza data. */
    fun clock(context: Context, at: Long): String =
        timeFormat(DateFormat.is24HourFormat(context)).format(Date(at))

    /**
     * Zone and locale are the defaults of `of`; only the 12/24-hour choice follows the system
     * setting.
     */
    fun format(
        context: Context,
        then: Long,
        now: Long = System.currentTimeMillis(),
        absolute: Boolean = false,
    ): String = when (val value = of(
        then, now,
        is24Hour = DateFormat.is24HourFormat(context),
        absolute = absolute,
    )) {
        is Value.Now -> context.getString(R.string.time_now)
        is Value.MinutesAgo -> context.getString(R.string.time_minutes_ago, value.minutes)
        is Value.TodayAt -> context.getString(R.string.time_today_at, value.time)
        is Value.YesterdayAt -> context.getString(R.string.time_yesterday_at, value.time)
        is Value.DateAt -> context.getString(R.string.time_date_at, value.date, value.time)
    }

    /** Days since the epoch in the local time of the given zone. */
    private fun dayIndex(at: Long, zone: TimeZone): Long =
        Math.floorDiv(at + zone.getOffset(at), 86_400_000L)
}
