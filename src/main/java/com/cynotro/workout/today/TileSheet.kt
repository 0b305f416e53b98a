/*
 * Looks up one item of today's plan by the id passed through show(), fills the sheet from it, and
 * builds one input row per planned set. The data path is item to buildRows (prefilled text), then
 * loadLastLogged (async placeholders), then typed() and save(), which hands the parsed sets to the
 * today store. The stopwatch and countdown share a pattern: a wall-clock anchor plus a 200 ms
 * coroutine redraw tied to the view lifecycle. onViewCreated must assign item before anything
 * reads it, and onDestroyView nulls the binding, so renderers check _binding first.
 */
package com.cynotro.workout.today

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.cynotro.workout.R
import com.cynotro.workout.data.Workout
import com.cynotro.workout.databinding.RowSetInputBinding
import com.cynotro.workout.databinding.SheetTileBinding
import com.cynotro.workout.exercise.ExerciseSheet
import com.cynotro.workout.net.Item
import com.cynotro.workout.net.LoggedSet
import com.cynotro.workout.ui.expandedSheet
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bottom sheet for a single plan item: exercise details, a per-set logging
 * form pre-filled from any logged sets, last-logged hints, skip / photos /
 * ask actions, and a stopwatch plus a spoken countdown.
 *
 * The sets form's field set is decided per row from the prescribed target.
 */
class TileSheet : BottomSheetDialogFragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; the binding getter
     * throws outside that window.
     */
    private var _binding: SheetTileBinding? = null
    private val binding get() = _binding!!

    /**
     * Keeps a row's inflated views together with the field flags chosen for it, so typed() reads
     * only the fields that row shows.
     */
    private class Row(val b: RowSetInputBinding, val fields: SetsForm.Fields)

    /**
     * Index i here is set i; loadLastLogged and typed() both rely on that order, which buildRows
     * preserves.
     */
    private val rows = mutableListOf<Row>()
    /**
     * Assigned in onViewCreated only when the id matches a plan item; otherwise the sheet
     * dismisses before any listener that reads it is wired.
     */
    private lateinit var item: Item

    // Stopwatch state; not kept across configuration changes.
    private var stopwatchRunning = false
    /**
     * Elapsed time is the banked total plus the current slice since stopwatchStartedAtMs; e.g. run
     * 5 s, stop, run 3 s more, and it shows 0:08.
     */
    private var stopwatchAccumulatedMs = 0L
    private var stopwatchStartedAtMs = 0L
    private var stopwatchJob: Job? = null

    // Countdown state — remaining time is computed from a wall-clock end
    // anchor rather than by counting ticks.
    private var countdownDurationMs = DEFAULT_COUNTDOWN_MS
    /**
     * Starts equal to the default duration, so the display reads 0:30 before any preset is picked.
     */
    private var countdownRemainingMs = countdownDurationMs
    private var countdownRunning = false
    /**
     * Absolute wall-clock time at which the running countdown hits zero; recomputed on every
     * start.
     */
    private var countdownEndAtMs = 0L
    private var countdownJob: Job? = null
    private var tts: TextToSpeech? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, state: Bundle?,
    ): View {
        _binding = SheetTileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)
        val id = requireArguments().getInt(ARG_ITEM_ID)
        // A null today, a null plan or an unmatched id all lead to the dismissal below.
        val today = Workout.today(requireContext()).state.value.today
        val found = today?.plan?.items?.find { it.id == id }
        if (found == null) {
            // Returning here leaves item unset, so none of the handlers below are installed.
            dismissAllowingStateLoss()
            return
        }
        item = found
        binding.sheetTitle.text = item.title
        binding.sheetPrescription.text = item.prescription
        binding.sheetNotes.visibility = if (!item.notes.isNullOrBlank()) View.VISIBLE else View.GONE
        binding.sheetNotes.text = item.notes
        // A blank reason counts as absent and hides both the label and the text.
        val why = item.why?.takeIf { it.isNotBlank() }
        binding.sheetWhyLabel.visibility = if (why != null) View.VISIBLE else View.GONE
        binding.sheetWhy.visibility = if (why != null) View.VISIBLE else View.GONE
        binding.sheetWhy.text = why

        // Must run before loadLastLogged, which walks the rows built here.
        buildRows(state)
        loadLastLogged()

        binding.btnSaveSets.setOnClickListener { save() }
        binding.btnSkip.setOnClickListener {
            // Each action opens its own sheet on the parent manager, then closes this one.
            SkipDialog.show(parentFragmentManager, item.id)
            dismiss()
        }
        binding.btnPhotos.setOnClickListener {
            ExerciseSheet.show(parentFragmentManager, item.exerciseId, item.title)
            dismiss()
        }
        binding.btnAsk.setOnClickListener {
            AskSheet.show(parentFragmentManager, item.exerciseId, item.title, item.id)
            dismiss()
        }

        binding.btnStopwatchToggle.setOnClickListener { toggleStopwatch() }
        binding.btnStopwatchReset.setOnClickListener { resetStopwatch() }

        // Text-to-speech engine for the countdown announcements.
        tts = TextToSpeech(requireContext()) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.language = Locale.getDefault()
        }
        // Toggle groups also report the button being unchecked; only the newly checked button
        // changes the duration.
        binding.countdownPresets.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            countdownDurationMs = when (checkedId) {
                R.id.btn_countdown_15 -> 15_000L
                R.id.btn_countdown_60 -> 60_000L
                else -> DEFAULT_COUNTDOWN_MS
            }
            // A running countdown keeps its end anchor, so a new preset takes effect only on reset
            // or on a start after reaching zero; e.g. picking 60 at 0:20 left leaves 0:20 showing.
            if (!countdownRunning) {
                countdownRemainingMs = countdownDurationMs
                renderCountdown()
            }
        }
        binding.btnCountdownToggle.setOnClickListener { toggleCountdown() }
        binding.btnCountdownReset.setOnClickListener { resetCountdown() }
    }

    private fun toggleStopwatch() {
        if (stopwatchRunning) {
            // Stop: bank the elapsed slice and pause the ticker.
            stopwatchAccumulatedMs += System.currentTimeMillis() - stopwatchStartedAtMs
            stopwatchRunning = false
            stopwatchJob?.cancel(); stopwatchJob = null
            binding.btnStopwatchToggle.text = getString(R.string.sheet_stopwatch_start)
            binding.btnStopwatchToggle.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_play)
        } else {
            // Start: anchor the wall clock and redraw every 200ms.
            stopwatchStartedAtMs = System.currentTimeMillis()
            stopwatchRunning = true
            binding.btnStopwatchToggle.text = getString(R.string.sheet_stopwatch_stop)
            binding.btnStopwatchToggle.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_pause)
            // Runs in the view's lifecycle scope, so it stops with the view; the loop also ends
            // once stopwatchRunning turns false.
            stopwatchJob = viewLifecycleOwner.lifecycleScope.launch {
                while (stopwatchRunning) {
                    renderStopwatch()
                    delay(200L)
                }
            }
        }
        // Redraws at once so a stop or start shows the exact value without waiting for a tick.
        renderStopwatch()
    }

    private fun resetStopwatch() {
        stopwatchJob?.cancel(); stopwatchJob = null
        stopwatchRunning = false
        // Resetting while running also stops the stopwatch, so the next toggle starts from zero.
        stopwatchAccumulatedMs = 0L
        binding.btnStopwatchToggle.text = getString(R.string.sheet_stopwatch_start)
        binding.btnStopwatchToggle.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_play)
        renderStopwatch()
    }

    private fun renderStopwatch() {
        if (_binding == null) return
        val total = stopwatchAccumulatedMs +
            if (stopwatchRunning) System.currentTimeMillis() - stopwatchStartedAtMs else 0L
        // Truncates partial seconds; e.g. 61,999 ms gives 61 s and shows "1:01".
        val sec = total / 1000
        binding.stopwatchTime.text = "%d:%02d".format(sec / 60, sec % 60)
    }

    private fun toggleCountdown() {
        if (countdownRunning) pauseCountdown() else startCountdown()
    }

    private fun startCountdown() {
        // A countdown that finished at zero restarts from the full duration, while a paused one
        // resumes its remaining time.
        if (countdownRemainingMs <= 0L) countdownRemainingMs = countdownDurationMs
        // Rebuilding the anchor from the remaining time means time spent paused is not counted.
        countdownEndAtMs = System.currentTimeMillis() + countdownRemainingMs
        countdownRunning = true
        binding.btnCountdownToggle.text = getString(R.string.sheet_countdown_stop)
        binding.btnCountdownToggle.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_pause)
        // Example: resuming with 8 s left sets this true, so only the finishing announcement is
        // spoken.
        var spokeNearEnd = countdownRemainingMs <= 10_000L // no 10s announcement when starting under 10s
        countdownJob = viewLifecycleOwner.lifecycleScope.launch {
            while (countdownRunning) {
                // Clamped so a tick that lands past the anchor shows 0:00 rather than a negative
                // value.
                countdownRemainingMs = (countdownEndAtMs - System.currentTimeMillis()).coerceAtLeast(0L)
                renderCountdown()
                if (!spokeNearEnd && countdownRemainingMs <= 10_000L) {
                    spokeNearEnd = true
                    speak(getString(R.string.countdown_speech_10s))
                }
                // Remaining stays at zero, which makes the next start reload the full duration.
                if (countdownRemainingMs <= 0L) {
                    countdownRunning = false
                    binding.btnCountdownToggle.text = getString(R.string.sheet_countdown_start)
                    binding.btnCountdownToggle.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_play)
                    speak(getString(R.string.countdown_speech_done))
                    break
                }
                delay(200L)
            }
        }
    }

    private fun pauseCountdown() {
        countdownJob?.cancel(); countdownJob = null
        countdownRunning = false
        // Stores the time left at the pause so startCountdown can build a fresh anchor from it.
        countdownRemainingMs = (countdownEndAtMs - System.currentTimeMillis()).coerceAtLeast(0L)
        binding.btnCountdownToggle.text = getString(R.string.sheet_countdown_start)
        binding.btnCountdownToggle.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_play)
        renderCountdown()
    }

    private fun resetCountdown() {
        countdownJob?.cancel(); countdownJob = null
        countdownRunning = false
        // Uses the currently selected preset, not the duration the last run started with.
        countdownRemainingMs = countdownDurationMs
        binding.btnCountdownToggle.text = getString(R.string.sheet_countdown_start)
        binding.btnCountdownToggle.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_play)
        renderCountdown()
    }

    private fun renderCountdown() {
        if (_binding == null) return
        // Round up partial seconds so 29.5s shows as "0:30" not "0:29"
        val sec = (countdownRemainingMs + 999L) / 1000
        binding.countdownTime.text = "%d:%02d".format(sec / 60, sec % 60)
    }

    private fun speak(text: String) {
        // QUEUE_FLUSH drops any utterance still pending, so "done" replaces an unfinished
        // 10-second line; it does nothing once tts is null.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
    }

    override fun onStart() {
        super.onStart()
        expandedSheet()
    }

    /** One row per planned set, pre-filled from any values already logged
     *  for this item. */
    private fun buildRows(saved: Bundle?) {
        // Clearing both the views and the list first keeps rows in step with the container and
        // avoids duplicate rows on a rebuild.
        binding.setsContainer.removeAllViews()
        rows.clear()
        // Always builds at least one row; e.g. sets of 0 still gives a single "Set 1" row.
        val count = item.sets.coerceAtLeast(1)
        for (i in 0 until count) {
            // When there are fewer targets than sets, later rows get a null target, and SetsForm
            // decides their fields from that.
            val target = item.targets.getOrNull(i)
            val fields = SetsForm.fieldsFor(target)
            val row = RowSetInputBinding.inflate(layoutInflater, binding.setsContainer, false)
            row.setLabel.text = getString(R.string.sheet_set_n, i + 1)
            row.setRepsLayout.visibility = if (fields.reps) View.VISIBLE else View.GONE
            row.setSecondsLayout.visibility = if (fields.seconds) View.VISIBLE else View.GONE
            row.setWeightLayout.visibility = if (fields.weight) View.VISIBLE else View.GONE
            // Each input gets a tag unique to its kind and row, e.g. "reps-2" for the third row.
            row.setReps.tag = "reps-$i"; row.setSeconds.tag = "seconds-$i"; row.setWeight.tag = "weight-$i"
            row.setReps.inputType = InputType.TYPE_CLASS_NUMBER
            // Initial hint shows the prescribed target — informative without polluting the value
            target?.reps?.let { row.setRepsLayout.hint = "${getString(R.string.sheet_reps)} · $it" }
            target?.seconds?.let { row.setSecondsLayout.hint = "${getString(R.string.sheet_seconds)} · $it" }
            target?.loadLb?.let { row.setWeightLayout.hint = "${getString(R.string.sheet_weight)} · ${TileText.num(it)}" }
            // Pre-fill from already-logged sets on this item
            item.loggedSets.getOrNull(i)?.let { logged ->
                logged.reps?.let { row.setReps.setText(it.toString()) }
                logged.seconds?.let { row.setSeconds.setText(it.toString()) }
                logged.weight?.let { row.setWeight.setText(TileText.num(it)) }
            }
            binding.setsContainer.addView(row.root)
            rows.add(Row(row, fields))
        }
    }

    /** Fill each row's placeholders with the set last logged for this
     *  exercise at the same index. */
    private fun loadLastLogged() {
        viewLifecycleOwner.lifecycleScope.launch {
            val api = Workout.api(requireContext())
            // A failed request or an exercise with no last-logged entry leaves the placeholders
            // empty without any error shown.
            val envelope = api.exercise(item.exerciseId).okOrNull ?: return@launch
            val prior = envelope.exercise.lastLogged ?: return@launch
            // Checked after the network call suspends, since the view may be gone by the time it
            // returns.
            if (_binding == null) return@launch
            rows.forEachIndexed { i, r ->
                val pr = prior.loggedSets.getOrNull(i) ?: return@forEachIndexed
                // Don't override defaults already pre-filled from THIS item's logged sets
                if (item.loggedSets.getOrNull(i) != null) return@forEachIndexed
                // Uses placeholder text rather than field text, so these hints are never read back
                // by typed().
                pr.reps?.let { r.b.setRepsLayout.placeholderText = getString(R.string.exercise_last_logged, it.toString()) }
                pr.seconds?.let { r.b.setSecondsLayout.placeholderText = getString(R.string.exercise_last_logged, it.toString()) }
                pr.weight?.let { r.b.setWeightLayout.placeholderText = getString(R.string.exercise_last_logged, TileText.num(it)) }
            }
        }
    }

    /**
     * Hidden fields pass null, so text prefilled into a field this row does not show is never
     * parsed or saved.
     */
    private fun typed(): List<LoggedSet> = rows.map { r ->
        SetsForm.parseRow(
            reps = if (r.fields.reps) r.b.setReps.text?.toString() else null,
            seconds = if (r.fields.seconds) r.b.setSeconds.text?.toString() else null,
            weight = if (r.fields.weight) r.b.setWeight.text?.toString() else null,
        )
    }

    private fun save() {
        val sets = SetsForm.toSets(typed())
        // Dismisses without saving only when nothing was typed and nothing was logged before; if
        // earlier sets exist, an empty list is still sent to logSets.
        if (sets.isEmpty() && item.loggedSets.isEmpty()) {
            // Empty save: nothing to do, dismiss cleanly
            dismiss(); return
        }
        val store = Workout.today(requireContext())
        // Host lifecycle scope, since the sheet is dismissed right away
        requireActivity().lifecycleScope.launch { store.logSets(item.id, sets, item.title) }
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rows.clear()
        // The speech engine is stopped and shut down with the view; the next onViewCreated creates
        // a new one.
        tts?.stop()
        tts?.shutdown()
        tts = null
        // Cleared last; later renders from a still-running coroutine see null and return early.
        _binding = null
    }

    companion object {
        const val TAG = "tile-sheet"
        private const val ARG_ITEM_ID = "item_id"
        private const val DEFAULT_COUNTDOWN_MS = 30_000L

        fun show(fm: FragmentManager, itemId: Int) {
            // Ignores repeat calls while a sheet with this tag is already attached, e.g. a double
            // tap on a tile.
            if (fm.findFragmentByTag(TAG) != null) return
            TileSheet().apply { arguments = bundleOf(ARG_ITEM_ID to itemId) }.show(fm, TAG)
        }
    }
}
