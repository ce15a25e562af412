package com.example.streamingapp.utils

import android.text.format.DateUtils
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The form the server sends timestamps in (ISO-8601 in UTC with milliseconds).
 */
private const val SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

private fun parseDate(date: String?, format: String, timeZone: String): Date? {
    if (date.isNullOrEmpty()) return null
    val parser = SimpleDateFormat(format, Locale.US)
    parser.timeZone = TimeZone.getTimeZone(timeZone)
    return try {
        parser.parse(date)
    } catch (e: ParseException) {
        null
    }
}

/**
 * Rewrites a server timestamp in [pattern], e.g. "dd-MM-yyyy", in the device's time zone. A date
 * that does not parse is returned as it came, null as "".
 */
fun dateServerConvert(date: String?, pattern: String): String {
    val parsed = parseDate(date, SERVER_DATE_FORMAT, "UTC") ?: return date.orEmpty()
    return SimpleDateFormat(pattern, Locale.getDefault()).format(parsed)
}

/**
 * Time from [date] (read with [format] in [timeZone]) until now, e.g. "5 minutes ago". A date that
 * does not parse is returned as it came, null as "".
 */
fun dateStringAgo(
    date: String?,
    format: String = SERVER_DATE_FORMAT,
    timeZone: String = "UTC",
): String {
    val parsed = parseDate(date, format, timeZone) ?: return date.orEmpty()
    return DateUtils.getRelativeTimeSpanString(
        parsed.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS
    ).toString()
}

/**
 * A playback position as "mm:ss", or "h:mm:ss" from one hour on; 90000 gives "01:30".
 */
fun millisToStringTime(millis: Long): String {
    val totalSeconds = millis / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}

/**
 * A count in short form: 950 stays "950", 1500 gives "1.5K", 2000000 gives "2M". Null reads as 0.
 */
fun Number?.prettyCount(): String {
    var count = this?.toDouble() ?: 0.0
    val units = arrayOf("", "K", "M", "B", "T")
    var unit = 0
    while (count >= 1000 && unit < units.lastIndex) {
        count /= 1000
        unit++
    }
    return DecimalFormat("#.#").format(count) + units[unit]
}
