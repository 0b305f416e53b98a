/*
 * Turns a TodayState plus string resources into the ordered row list for the Today screen: a
 * PreStart or Coach card first, then banners, an optional conditions row, then each session's
 * header followed by its item tiles. build does the assembly and keeps nothing between calls.
 * Caller-held view flags, such as rationale visibility, the dismissed warning and the ids whose
 * "why" is open, are passed into each call. The other public functions format dates, times and
 * session labels for build and can also be called directly.
 */
package com.cynotro.workout.today

import android.content.res.Resources
import com.cynotro.workout.R
import com.cynotro.workout.net.Session
import com.cynotro.workout.net.TodayResponse
import java.text.DateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/** Pure builder: [TodayState] + string resources → the ordered list of rows for the Today
 *  screen. */
object TodayRows {

    // Sticky banner identities (stable row keys for the list diff).
    const val BANNER_UNAUTH = "unauth"
    const val BANNER_STALE = "stale"
    const val BANNER_OFFLINE = "offline"
    const val BANNER_UPDATING = "updating"
    const val BANNER_QUEUED = "queued"
    const val BANNER_GAVE_UP = "gave_up"
    const val BANNER_WARNING = "warning"

    /** [rationaleShown]/[warningDismissed]/[whyShownIds] are view state echoed into the rows
     *  so the row list stays the single rendering contract. */
    fun build(
        state: TodayState,
        res: Resources,
        rationaleShown: Boolean = false,
        warningDismissed: Boolean = false,
        whyShownIds: Set<Int> = emptySet(),
    ): List<Row> {
        // With no response or no plan the list is empty, so not even the unauthorized or offline
        // banner is produced.
        val today = state.today ?: return emptyList()
        val plan = today.plan ?: return emptyList()
        val rows = mutableListOf<Row>()
        // Progress reported by the response wins; only when it is null is it derived from the plan
        // itself.
        val prog = today.progress ?: Overlay.progressOf(plan)

        if (plan.preStart) {
            rows += Row.PreStart(dateLabel(today.date), plan.coachSummary)
        } else {
            // allSkipped needs at least one item, so a plan with total 0 and skipped 0 gives false
            // rather than a vacuous true.
            rows += Row.Coach(
                dateLabel = dateLabel(today.date),
                summary = plan.coachSummary,
                done = prog.done,
                skipped = prog.skipped,
                total = prog.total,
                shabbos = shabbosLine(res, today),
                rationale = plan.rationale,
                rationaleShown = rationaleShown,
                allSkipped = prog.total > 0 && prog.skipped == prog.total,
                canSkip = !state.stale, // no skip when stale
            )
        }

        // banners — stale and offline are mutually exclusive
        if (state.unauthorized) {
            rows += Row.Banner(
                BANNER_UNAUTH, BannerKind.ERROR,
                res.getString(R.string.today_unauthorized),
                action = res.getString(R.string.today_open_settings),
            )
        }
        // If both stale and offline are set, only the stale banner appears; the unauthorized
        // banner is independent and can sit alongside either.
        if (state.stale) {
            rows += Row.Banner(
                BANNER_STALE, BannerKind.WARN,
                res.getString(R.string.today_stale, dateLabel(today.date)),
            )
        } else if (state.offline) {
            rows += Row.Banner(BANNER_OFFLINE, BannerKind.OFFLINE, offlineText(res, state.fetchedAt))
        }
        // replanning beats queued beats gave-up
        if (state.replanning) {
            // At most one replan banner is added: with replanning and replanGaveUp both true, only
            // the updating banner with its progress indicator shows.
            rows += Row.Banner(BANNER_UPDATING, BannerKind.INFO,
                res.getString(R.string.today_replanning),
                body = res.getString(R.string.today_replanning_body), progress = true)
        } else if (state.replanQueued) {
            rows += Row.Banner(BANNER_QUEUED, BannerKind.OFFLINE,
                res.getString(R.string.today_replan_queued))
        } else if (state.replanGaveUp) {
            rows += Row.Banner(BANNER_GAVE_UP, BannerKind.WARN,
                res.getString(R.string.today_replan_gave_up))
        }
        // Dismissal is not remembered here; the warning row returns on any build where the caller
        // passes warningDismissed as false.
        if (!plan.warning.isNullOrBlank() && !warningDismissed) {
            rows += Row.Banner(BANNER_WARNING, BannerKind.WARN, plan.warning,
                action = res.getString(R.string.today_dismiss))
        }

        if (state.conditions.isNotEmpty()) rows += Row.Conditions(state.conditions)

        val live = !state.stale // stale = read-only
        // The Empty row is only for a started plan; a pre-start plan with no sessions shows just
        // the PreStart card.
        if (plan.sessions.isEmpty() && !plan.preStart) rows += Row.Empty
        plan.sessions.forEach { s ->
            rows += Row.Header(
                kind = s.kind,
                title = kindLabel(res, s.kind),
                meta = listOf(s.timeHint, res.getString(R.string.session_minutes, s.minutes))
                    .filter { it.isNotBlank() }.joinToString(" · "),
                optional = s.kind == Session.BONUS,
                sessionId = s.id,
                allSkipped = s.items.isNotEmpty() && s.items.all { it.isSkipped },
                canSkip = live,
            )
            // every item becomes a tile, ordered by position
            s.items.sortedBy { it.position }.forEach { item ->
                rows += Row.Tile(item, item.id in state.queuedItemIds, live,
                    whyShown = item.id in whyShownIds)
            }
        }
        return rows
    }

    /**
     * Any kind other than morning, evening or gym, including unknown strings, gets the bonus
     * label.
     */
    fun kindLabel(res: Resources, kind: String): String = res.getString(
        when (kind) {
            Session.MORNING -> R.string.session_morning
            Session.EVENING -> R.string.session_evening
            Session.GYM -> R.string.session_gym
            else -> R.string.session_bonus
        }
    )

    /**
     * An ISO date becomes weekday, abbreviated month and day in the device locale; input that does
     * not parse is returned unchanged.
     */
    fun dateLabel(date: String): String = runCatching {
        LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEEE, MMM d", Locale.getDefault()))
    }.getOrDefault(date)

    /**
     * A null fetchedAt means no fetch time is known, so the time-free variant of the offline text
     * is used.
     */
    fun offlineText(res: Resources, fetchedAt: Long?): String = if (fetchedAt == null) {
        res.getString(R.string.today_offline_none)
    } else {
        res.getString(R.string.today_offline, timeText(fetchedAt))
    }

    /**
     * Uses the device locale's short time style, so the result may be 12- or 24-hour.
     */
    fun timeText(epochMs: Long): String =
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(epochMs))

    /** "19:42" → "7:42 pm"; falls back to the raw string. */
    fun clock12(hhmm: String): String = runCatching {
        // Locale.US fixes the AM/PM marker so lowercasing gives "am"/"pm" regardless of device
        // language.
        LocalTime.parse(hhmm).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
            .lowercase(Locale.ROOT)
    }.getOrDefault(hhmm)

    /**
     * Joins up to three parts with " · "; returns null when there is no shabbos data or none of
     * the parts apply, so the Coach card can omit the line.
     */
    private fun shabbosLine(res: Resources, today: TodayResponse): String? {
        val sh = today.shabbos ?: return null
        val parts = buildList {
            sh.candleLightingLocal?.let { add(res.getString(R.string.today_shabbos_candles, clock12(it))) }
            sh.havdalahLocal?.let { add(res.getString(R.string.today_shabbos_ends, clock12(it))) }
            if (sh.bonusEligible) add(res.getString(R.string.today_bonus_eligible))
        }
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }
}
