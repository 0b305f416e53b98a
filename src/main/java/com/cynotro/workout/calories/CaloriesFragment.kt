/*
 * Shows one day's calorie log and drives a CaloriesStore. Clicks launch suspend store calls
 * through go. The store's state flow is collected while the view is STARTED, and each emission
 * rebuilds the header, the progress bar and the entry rows in render. The add form keeps its own
 * state in this fragment: the attached photos, the estimating and preparingPhotos flags, and
 * fromEstimate. Together these decide which buttons updateButtons enables and which source add
 * records. Because the binding is nulled in onDestroyView, coroutine continuations and late
 * callers check _binding before they touch any view.
 */
package com.cynotro.workout.calories

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.core.widget.addTextChangedListener
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.cynotro.workout.R
import com.cynotro.workout.data.Workout
import com.cynotro.workout.databinding.DialogCalorieEditBinding
import com.cynotro.workout.databinding.FragmentCaloriesBinding
import com.cynotro.workout.databinding.ItemCalorieEntryBinding
import com.cynotro.workout.net.ApiResult
import com.cynotro.workout.net.CalorieEntry
import com.cynotro.workout.today.TodayRows
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Calorie log for the selected day: date navigation, target progress, the entry list
 * (swipe right to delete), and two ways to add — manual entry, or an AI estimate from a
 * description and/or up to four photos, which fills the fields for correction before
 * saving. Entries with negative ids are still queued.
 */
class CaloriesFragment : Fragment(R.layout.fragment_calories) {

    /**
     * Non-null only between onViewCreated and onDestroyView. Async code checks this field
     * directly, because the binding getter throws when it is null.
     */
    private var _binding: FragmentCaloriesBinding? = null
    /**
     * checkNotNull throws IllegalStateException once the view is gone, so only paths that run
     * while the view exists may use this getter.
     */
    private val binding get() = checkNotNull(_binding)
    /**
     * Assigned in onViewCreated before any listener or updateButtons call. updateButtons' default
     * argument reads store.state, so calling it earlier would throw.
     */
    private lateinit var store: CaloriesStore

    /** A picked photo and its base64 data, which goes to the estimator. */
    private class Attached(val uri: Uri, val base64: String)

    /**
     * Attached photos in thumbnail order. renderPhotos removes by list index, and attach never
     * lets the list grow past four.
     */
    private val photos = mutableListOf<Attached>()
    /**
     * True while store.estimate is in flight. It disables Estimate and Add photos and swaps the
     * Estimate label.
     */
    private var estimating = false
    /**
     * True while picked images are encoded on the IO dispatcher. It keeps Estimate disabled so a
     * request cannot go out with a partial photo list.
     */
    private var preparingPhotos = false

    /**
     * Whether the manual-kcal field currently holds the estimator's number. Only
     * changes that come from *typing* (field focused) clear it.
     */
    private var fromEstimate = false

    // Photo picker, capped at four.
    private val pickPhotos = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(4)
    ) { uris ->
        if (uris.isNotEmpty()) attach(uris)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentCaloriesBinding.bind(view)
        store = Workout.calories(requireContext())

        // Navigation only asks the store to move. The new day appears when its state emission
        // reaches render, not in this listener.
        binding.calPrev.setOnClickListener { go { store.shift(-1) } }
        binding.calNext.setOnClickListener { go { store.shift(1) } }
        binding.calGoToday.setOnClickListener { go { store.goToday() } }
        binding.calSetTarget.setOnClickListener { editTarget() }
        binding.calAdd.setOnClickListener { add() }
        binding.calEstimate.setOnClickListener { estimate() }
        binding.calAddPhotos.setOnClickListener {
            // The picker's own limit of four doesn't count photos already attached, so this check
            // blocks a full list and attach trims any overflow.
            if (photos.size >= 4) {
                Toast.makeText(requireContext(), R.string.cal_photos_full, Toast.LENGTH_SHORT).show()
            } else {
                pickPhotos.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            }
        }
        // Draws the empty photo row. That call ends in updateButtons, which sets the initial
        // enabled states, and it is safe because store was assigned above.
        renderPhotos()

        // Any edit to the form re-evaluates which buttons are enabled.
        binding.calText.doAfterTextChanged { updateButtons() }
        binding.calDescribe.doAfterTextChanged { updateButtons() }
        // A change made while the field lacks focus (an estimate or a reset writing into it)
        // leaves fromEstimate as it was.
        binding.calKcal.addTextChangedListener(
            afterTextChanged = {
                // Only typing clears the estimate framing — the number an estimate set
                // is not relabelled a manual entry.
                if (binding.calKcal.hasFocus()) fromEstimate = false
                updateButtons()
            }
        )

        // repeatOnLifecycle restarts both children each time the view reaches STARTED and cancels
        // them when it drops below. So store.open() runs again on every return to the screen.
        viewLifecycleOwner.lifecycleScope.launch {
            // STARTED: a screen nobody's looking at stops rendering.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { store.state.collect { state -> render(state) } }
                launch { store.open() }
            }
        }
    }

    /**
     * Fire-and-forget launch in the view lifecycle scope. It is cancelled with the view, so a
     * store call still suspended at teardown does not finish from here.
     */
    private fun go(block: suspend () -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch { block() }
    }

    /**
     * Rebuilds everything from one snapshot, and returns early if the view was torn down after the
     * emission was produced.
     */
    private fun render(state: CaloriesState) {
        val b = _binding ?: return
        with(b) {
            calDate.text = dateLabel(state)
            calGoToday.isVisible = !state.isToday
            calNext.isEnabled = true

            // Precedence is not paired, then unauthorized, then offline, then queued count, and
            // null hides the line. For example, offline with 2 queued entries shows only the
            // offline text.
            calStatus.text = when {
                !state.paired ->
                    getString(R.string.today_not_paired_body)
                state.unauthorized -> getString(R.string.today_unauthorized)
                // Offline shows the last fetch time when one is known, otherwise a no-data
                // message.
                state.offline -> state.fetchedAt
                    ?.let { getString(R.string.cal_offline, TodayRows.timeText(it)) }
                    ?: getString(R.string.today_offline_none)
                state.queuedCount > 0 -> getString(R.string.cal_queued, state.queuedCount)
                else -> null
            }.also { calStatus.isVisible = it != null }

            val data = state.data
            // A state with no data counts as 0 kcal eaten, so the total reads 0 rather than blank.
            val intake = data?.totalKcal ?: 0
            calTotal.text = getString(R.string.cal_total, intake)
            val target = data?.targetKcal
            calTargetLine.text = when {
                target == null -> getString(R.string.cal_no_target)
                else -> {
                    // Example: target 2000 and intake 2300 give left = -300, so the line shows the
                    // over text with 300.
                    val left = target - intake
                    "${getString(R.string.cal_target, target)} · " +
                        if (left >= 0) getString(R.string.cal_remaining, left)
                        else getString(R.string.cal_over, -left)
                }
            }
            calProgress.isVisible = target != null
            if (target != null) {
                // Keep the max positive; progress never runs past the target.
                calProgress.max = target.coerceAtLeast(1)
                // Example: intake 2300 against target 2000 sets progress 2000, a full bar rather
                // than an overflow.
                calProgress.setProgressCompat(intake.coerceAtMost(target), false)
            }
            val protein = data?.totalProteinG ?: 0
            // Zero or missing protein hides the line, though its text is still set.
            calProtein.isVisible = protein > 0
            calProtein.text = getString(R.string.cal_protein, protein)

            // Rows are rebuilt on each emission, so any partly swiped row snaps back to a fresh
            // view.
            calEntries.removeAllViews()
            val entries = data?.entries ?: emptyList()
            entries.forEach { calEntries.addView(entryRow(it, state)) }
            calEmpty.isVisible = entries.isEmpty()
            // Passes the snapshot's offline flag instead of letting updateButtons reread the
            // store.
            updateButtons(state.offline)
        }
    }

    /**
     * Builds one detached row. Inflating with the parent but attachToRoot false gives it the
     * container's layout params, and render adds it afterwards.
     */
    private fun entryRow(e: CalorieEntry, state: CaloriesState): View {
        val row = ItemCalorieEntryBinding.inflate(
            LayoutInflater.from(requireContext()), binding.calEntries, false
        )
        row.entryText.text = e.text
        // Example meta line: "350 kcal · protein text · AI marker · queued marker", with each part
        // after kcal appearing only when it applies.
        row.entryMeta.text = buildList {
            add("${e.kcal} kcal")
            e.proteinG?.let { add(getString(R.string.cal_protein, it)) }
            if (e.source == "estimate") add(getString(R.string.cal_ai))
            if (e.id < 0) add(getString(R.string.today_queued_marker))
        }.joinToString(" · ")

        // Tap the row to edit (text + kcal + protein). Swipe right on the content,
        // past a third of the row, to delete.
        row.entryContent.setOnClickListener { editEntry(e) }
        attachSwipeToDelete(row.entryContent) { delete(e) }
        return row.root
    }

    /** Edit an entry's text, kcal and protein. */
    private fun editEntry(e: CalorieEntry) {
        val form = DialogCalorieEditBinding.inflate(LayoutInflater.from(requireContext()))
        form.editText.setText(e.text)
        form.editKcal.setText(e.kcal.toString())
        e.proteinG?.let { form.editProtein.setText(it.toString()) }
        // The edit dialog is built first so the Save button can be rewired once it exists.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.cal_edit_title)
            .setView(form.root)
            .setPositiveButton(R.string.settings_save, null) // null: validated below
            .setNegativeButton(R.string.skip_cancel, null)
            .create()
        // getButton returns null until the dialog is shown, so the Save wiring happens in the show
        // listener.
        dialog.setOnShowListener {
            val save = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            // Text must be non-blank and kcal must parse to save, like the add button.
            val refresh = {
                save.isEnabled = form.editText.text?.toString().orEmpty().isNotBlank() &&
                    form.editKcal.text?.toString()?.toIntOrNull() != null
            }
            form.editText.doAfterTextChanged { refresh() }
            form.editKcal.doAfterTextChanged { refresh() }
            refresh()
            // Replacing the click listener stops the default auto-dismiss. The dialog closes only
            // after the update is launched.
            save.setOnClickListener {
                val text = form.editText.text?.toString()?.trim().orEmpty()
                // Out-of-range kcal is clamped rather than rejected: 12000 saves as 10000 and -5
                // as 0. A parse failure leaves the dialog open.
                val kcal = form.editKcal.text?.toString()?.toIntOrNull()
                    ?.coerceIn(0, 10000) ?: return@setOnClickListener
                // Blank or unparsable protein becomes null, and otherwise it is clamped to 0..500.
                val protein = form.editProtein.text?.toString()?.toIntOrNull()
                    ?.coerceIn(0, 500)
                // A corrected number is the user's own entry; an untouched kcal keeps
                // the entry's origin.
                val source = if (kcal == e.kcal) e.source else "manual"
                go { store.update(e, text, kcal, protein, source) }
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Delete is launched before the snackbar. Undo hands the same entry object back to
     * store.restore.
     */
    private fun delete(e: CalorieEntry) {
        go { store.delete(e) }
        Snackbar.make(
            binding.root,
            getString(R.string.cal_deleted, e.text),
            Snackbar.LENGTH_LONG,
        ).setAction(R.string.today_undo) { go { store.restore(e) } }.show()
    }

    /**
     * Drags [content] right with the finger once the move is clearly horizontal; released
     * past a third of its width it slides out and [onDelete] runs, otherwise it snaps back.
     */
    private fun attachSwipeToDelete(content: View, onDelete: () -> Unit) {
        // Minimum travel in pixels before a move counts as a drag, taken from the platform's touch
        // slop.
        val slop = ViewConfiguration.get(content.context).scaledTouchSlop
        // Per-row gesture state captured by the listener closure, reset on each ACTION_DOWN.
        var downX = 0f
        var downY = 0f
        var dragging = false
        content.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                    dragging = false
                    // Returning false lets the view's own touch handling run, so taps still reach
                    // the click listener.
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - downX
                    val dy = ev.rawY - downY
                    // Only a rightward, mostly horizontal move starts a drag. Example: with slop
                    // 24, dx 30 and dy 10 drags, but dx 30 and dy 20 does not, since 30 is not
                    // more than 40.
                    if (!dragging && dx > slop && dx > 2 * abs(dy)) {
                        dragging = true
                        // Clearing pressed cancels the tap feedback. Disallowing intercept keeps a
                        // scrolling parent from taking the gesture mid-drag.
                        v.isPressed = false
                        v.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    // Moving back left past the start pins the row at 0 instead of letting it
                    // slide left.
                    if (dragging) v.translationX = dx.coerceAtLeast(0f)
                    // Moves are consumed only once dragging, so earlier moves stay available to
                    // the parent and the click handling.
                    dragging
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A gesture that never became a drag falls through to normal click handling.
                    if (!dragging) return@setOnTouchListener false
                    dragging = false
                    // CANCEL never deletes. Example: a 900 px row needs translationX above 300 on
                    // release.
                    val commit = ev.actionMasked == MotionEvent.ACTION_UP &&
                        v.translationX > v.width / 3f
                    if (commit) {
                        // onDelete runs only after the 150 ms slide-out finishes.
                        v.animate().translationX(v.width.toFloat()).setDuration(150L)
                            .withEndAction { onDelete() }.start()
                    } else {
                        v.animate().translationX(0f).setDuration(150L).start()
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Shows the today label for today, otherwise parses state.date as an ISO local date; an
     * unparsable string is shown as-is.
     */
    private fun dateLabel(state: CaloriesState): String = if (state.isToday) {
        getString(R.string.cal_today)
    } else {
        runCatching {
            LocalDate.parse(state.date)
                .format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.getDefault()))
        }.getOrDefault(state.date)
    }

    /**
     * The default reads the store's current offline flag, for callers outside render.
     */
    private fun updateButtons(offline: Boolean = store.state.value.offline) {
        if (_binding == null) return // a late caller after teardown no-ops
        with(binding) {
            // Recomputed from the live field contents on every call, so any order of edits gives
            // the same result.
            val hasText = calText.text?.toString().orEmpty().isNotBlank()
            val hasKcal = calKcal.text?.toString()?.toIntOrNull() != null
            calAdd.isEnabled = hasText && hasKcal
            // Estimate needs a title, a description or a photo, and is blocked offline, during a
            // request or while photos are prepared.
            calEstimate.isEnabled = (hasText || calDescribe.text?.toString().orEmpty().isNotBlank()
                || photos.isNotEmpty()) && !offline && !estimating && !preparingPhotos
            calEstimate.setText(if (estimating) R.string.cal_estimating else R.string.cal_estimate)
            calAddPhotos.isEnabled = !estimating
            // When the offline note is shown, it replaces any estimate note text.
            if (offline && !estimating) {
                calEstimateNote.isVisible = true
                calEstimateNote.setText(R.string.cal_estimate_offline)
            }
        }
    }

    private fun add() {
        val text = binding.calText.text?.toString()?.trim().orEmpty()
        // Nothing happens if kcal doesn't parse. The Add button is disabled in that case anyway.
        val kcal = binding.calKcal.text?.toString()?.toIntOrNull() ?: return
        val protein = binding.calProteinInput.text?.toString()?.toIntOrNull()
        // The source reflects whether the kcal field still holds the estimator's number.
        val source = if (fromEstimate) "estimate"
            else "manual"
        go {
            store.add(
                text,
                kcal.coerceIn(0, 10000),
                protein?.coerceIn(0, 500),
                source,
            )
        }
        // The form is cleared at once, without waiting for store.add. These resets run without
        // kcal focus, so fromEstimate is reset explicitly below.
        binding.calText.setText("")
        binding.calDescribe.setText("")
        binding.calKcal.setText("")
        binding.calProteinInput.setText("")
        binding.calEstimateNote.isVisible = false
        fromEstimate = false
        // Dropping the photos means the next estimate starts with an empty list.
        photos.clear()
        renderPhotos()
        binding.calText.clearFocus()
    }

    /**
     * Prepares the picks off the main thread. A photo that can't be read is skipped
     * and noted; the rest are still attached.
     */
    private fun attach(uris: List<Uri>) {
        // Set before launching so the buttons disable immediately. The flag is cleared in the
        // coroutine even if the view has gone.
        preparingPhotos = true
        binding.calEstimateNote.isVisible = true
        binding.calEstimateNote.setText(R.string.cal_photo_preparing)
        updateButtons()
        val resolver = requireContext().contentResolver
        viewLifecycleOwner.lifecycleScope.launch {
            val prepared = withContext(Dispatchers.IO) {
                // Encoding runs on the IO dispatcher. A null result marks that photo as
                // unreadable.
                uris.take(4).map { uri -> uri to encodePickedImage(resolver, uri) }
            }
            preparingPhotos = false
            val binding = _binding ?: return@launch // navigated away mid-prepare
            // Photos already attached count toward the cap of four.
            prepared.forEach { (uri, base64) ->
                base64?.takeIf { photos.size < 4 }?.let { photos.add(Attached(uri, it)) }
            }
            // Only unreadable photos count here; picks dropped by the cap are not counted.
            val failed = prepared.count { it.second == null }
            if (failed > 0) {
                binding.calEstimateNote.isVisible = true
                binding.calEstimateNote.setText(R.string.cal_photo_unreadable)
            } else binding.calEstimateNote.isVisible = false
            renderPhotos()
        }
    }

    /** The thumbnails row: uri previews with a remove mark, then refreshes the buttons. */
    private fun renderPhotos() {
        // Rebuilds every thumbnail from photos each time rather than patching the row.
        if (_binding == null) return // a late caller after teardown no-ops
        binding.calPhotos.removeAllViews()
        // Sizes are in dp, converted to pixels: 64 dp at density 2 gives 128 px.
        val dp = resources.displayMetrics.density
        val size = (64 * dp).toInt()
        // Each remove button captures its index. Removal re-renders at once, so the captured
        // indices match the list again.
        photos.forEachIndexed { index, p ->
            val cell = FrameLayout(requireContext()).apply {
                layoutParams = ViewGroup.MarginLayoutParams(size, size).apply {
                    marginStart = (8 * dp).toInt()
                }
            }
            cell.addView(
                ImageView(requireContext()).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageURI(p.uri)
                },
                FrameLayout.LayoutParams(size, size)
            )
            cell.addView(
                ImageButton(requireContext()).apply {
                    setImageResource(R.drawable.ic_close)
                    setBackgroundResource(R.drawable.bg_dot)
                    val pad = (6 * dp).toInt()
                    setPadding(pad, pad, pad, pad)
                    contentDescription = getString(R.string.cal_photo_remove)
                    setOnClickListener {
                        photos.removeAt(index)
                        renderPhotos()
                    }
                },
                FrameLayout.LayoutParams(
                    (28 * dp).toInt(), (28 * dp).toInt(), Gravity.TOP or Gravity.END
                )
            )
            binding.calPhotos.addView(cell)
        }
        // Photo count changes Estimate's enabled state, so every re-render refreshes the buttons.
        updateButtons()
    }

    /**
     * Example: title "Oatmeal" and description "with honey" give "Oatmeal. with honey". Empty
     * parts are dropped and the result is cut at 500 characters.
     */
    private fun prompt(): String {
        val title = binding.calText.text?.toString()?.trim().orEmpty()
        val describe = binding.calDescribe.text?.toString()?.trim().orEmpty()
        return listOf(title, describe).filter { it.isNotEmpty() }
            .joinToString(". ").take(500)
    }

    private fun estimate() {
        val text = prompt()
        // With nothing to describe and no photos there is no request. The button is normally
        // disabled in this case too.
        if (text.isEmpty() && photos.isEmpty()) return
        estimating = true
        updateButtons()
        viewLifecycleOwner.lifecycleScope.launch {
            // The base64 list is copied at call time, so photo edits during the request don't
            // change what was sent.
            val result = store.estimate(text, photos.map { it.base64 })
            // Cleared before the view check, so the flag never stays set after the request
            // returns.
            estimating = false
            val binding = _binding ?: return@launch // navigated away mid-request
            when (result) {
                is ApiResult.Ok -> {
                    val e = result.value
                    fromEstimate = true
                    binding.calKcal.setText(e.kcal.toString())
                    // Setting text fires the watcher, which may clear the estimate
                    // framing — restore it.
                    fromEstimate = true
                    // Protein is only overwritten when the estimate gives a value; otherwise the
                    // typed value stays.
                    e.proteinG?.let { binding.calProteinInput.setText(it.toString()) }
                    // An empty title takes the estimate's title; a typed one stays.
                    if (binding.calText.text.isNullOrBlank() && e.title.isNotBlank()) {
                        // A filled-in title is capped at 200 characters.
                        binding.calText.setText(e.title.take(200))
                    }
                    binding.calEstimateNote.isVisible = true
                    binding.calEstimateNote.text = buildString {
                        append(getString(R.string.cal_estimate_note,
                            getString(R.string.cal_ai), e.confidence, e.note))
                        if (e.items.isNotEmpty()) {
                            append("\n\n")
                            append(EstimateText.breakdown(e.items))
                        }
                    }
                }
                else -> {
                    // Any result other than Ok shows the same failure note, and the fields keep
                    // their current values.
                    binding.calEstimateNote.isVisible = true
                    binding.calEstimateNote.setText(R.string.cal_estimate_failed)
                }
            }
            // Re-enables the buttons and restores the Estimate label now that the request has
            // finished.
            updateButtons()
        }
    }

    /**
     * Builds the target dialog in code, prefilled with the current target when one exists.
     */
    private fun editTarget() {
        val input = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // At most five digits. The value is then clamped on save: 300 saves as 500, 99999
            // saves as 10000, and empty input saves nothing.
            filters = arrayOf(InputFilter.LengthFilter(5))
            textSize = 20f
            store.state.value.data?.targetKcal?.let { setText(it.toString()) }
            hint = "2400"
        }
        val pad = (24 * resources.displayMetrics.density).toInt()
        val container = FrameLayout(requireContext()).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.cal_target_title)
            .setView(container)
            .setPositiveButton(R.string.settings_save) { _, _ ->
                val kcal = input.text?.toString()?.toIntOrNull()?.coerceIn(500, 10000)
                if (kcal != null) go { store.setTarget(kcal) }
            }
            .setNeutralButton(R.string.cal_target_clear) { _, _ ->
                go { store.setTarget(null) }
            }
            .setNegativeButton(R.string.skip_cancel, null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Nulled after super so in-flight coroutines and late callers see the view as gone and
        // return early.
        _binding = null
    }
}
