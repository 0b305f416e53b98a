/*
 * Drives the today workout screen from a store obtained through Workout.today. While the view is
 * at least STARTED, the store's state and day-skip events are collected. Each state is split into
 * list rows for the adapter, banners for their own container, and an empty view when there are no
 * rows. TodayActions callbacks either call suspend store methods in the view lifecycle scope or
 * flip session-only flags and redraw the last state. The binding lives only between onViewCreated
 * and onDestroyView, so code that resumes after a suspension re-reads _binding and stops on null.
 */
package com.cynotro.workout.today

import android.os.Bundle
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.cynotro.workout.R
import com.cynotro.workout.data.Workout
import com.cynotro.workout.databinding.FragmentTodayBinding
import com.cynotro.workout.databinding.ItemBannerBinding
import com.cynotro.workout.exercise.ExerciseSheet
import com.cynotro.workout.net.Item
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

/**
 * Renders `TodayState` and handles the `TodayActions`. The fragment binds its
 * `TodayStore` to the view lifecycle with `repeatOnLifecycle(STARTED)` and
 * changes data only through that store.
 */
class TodayFragment : Fragment(R.layout.fragment_today), TodayActions {

    /**
     * Set in onViewCreated and cleared in onDestroyView; code that may run after the view is gone
     * reads this field and returns on null.
     */
    private var _binding: FragmentTodayBinding? = null
    /**
     * Throws outside the view's lifetime, so only synchronous view code uses it.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onViewCreated; every callback that touches the store relies on that having run
     * first.
     */
    private lateinit var store: TodayStore
    /**
     * Created on first use and owned by the fragment, so the same adapter is reattached when the
     * view is recreated.
     */
    private val adapter: TodayAdapter by lazy { TodayAdapter(this) }

    // Session-only view state, never persisted.
    private var rationaleShown = false
    /**
     * Set by the warning banner's action and read by TodayRows.build; nothing resets it to false.
     */
    private var warningDismissed = false
    /**
     * Ids of tiles whose explanation is open; being a set, an id cannot appear twice.
     */
    private val whyShownIds = mutableSetOf<Int>()
    /**
     * Kept so that changing a session flag can redraw at once without waiting for the store to
     * emit; it outlives the view.
     */
    private var lastState: TodayState? = null

    // The banner rows currently inflated, so an unchanged list is not inflated again.
    private var shownBanners: List<Row.Banner> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentTodayBinding.bind(view)
        // Must be set before the collectors below start, since they read its flows.
        store = Workout.today(requireContext())

        binding.todayList.layoutManager = LinearLayoutManager(requireContext())
        binding.todayList.adapter = adapter
        // Rows are replaced in place; no item animations.
        binding.todayList.itemAnimator = null

        // Pull-to-refresh syncs by hand, then stops the spinner.
        binding.todayRefresh.setOnRefreshListener {
            // Runs in the view scope, so it is cancelled with the view; after the suspension the
            // binding may already be null.
            viewLifecycleOwner.lifecycleScope.launch {
                store.refreshByHand()
                _binding?.todayRefresh?.isRefreshing = false
            }
        }
        binding.btnCondition.setOnClickListener { CoachInputSheet.show(parentFragmentManager, CoachInputSheet.MODE_CONDITION) }
        binding.btnNote.setOnClickListener { CoachInputSheet.show(parentFragmentManager, CoachInputSheet.MODE_NOTE) }
        binding.todayEmptyAction.setOnClickListener {
            findNavController().navigate(R.id.settingsFragment)
        }

        // Captured once so that the launch and repeatOnLifecycle use the same owner.
        val lifecycleOwner = viewLifecycleOwner
        lifecycleOwner.lifecycleScope.launch {
            // Starts the three child coroutines each time the view reaches STARTED and cancels
            // them when it drops below STARTED.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each collector has its own launch so that they run concurrently instead of one
                // waiting on the other.
                launch { store.state.collect { state -> render(state) } }
                launch { store.daySkips.collect { skipped -> showDaySkipped(skipped) } }
                // Each return to STARTED tells the store the screen is in the foreground.
                launch { store.onForeground() }
            }
        }
    }

    /** Renders one state into the list, the banners and the empty view. */
    private fun render(state: TodayState) {
        // Stored before the binding check, so a later rerender still has the newest state.
        lastState = state
        val b = _binding ?: return

        val rows = TodayRows.build(state, resources, rationaleShown, warningDismissed, whyShownIds)
        // Rows are split by type; for example, [Banner, A, B] sends [A, B] to the adapter and
        // [Banner] to the banner container.
        adapter.submitList(rows.filter { it !is Row.Banner })
        // Banners sit in their own container above the list.
        renderBanners(rows.filterIsInstance<Row.Banner>())

        // Emptiness counts banner rows too, so a state that yields only a banner hides the empty
        // view.
        binding.todayRefresh.isGone = rows.isEmpty()
        val empty = rows.isEmpty()
        binding.todayEmpty.isVisible = empty
        // Both extras are hidden first, and then only the chosen branch shows one again.
        binding.todayEmptySpinner.isGone = true
        binding.todayEmptyAction.isGone = true
        if (empty) {
            // The branches are checked in order: an unpaired state that is also offline shows the
            // pairing message.
            when {
                !state.paired -> {
                    b.todayEmptyTitle.setText(R.string.today_not_paired)
                    b.todayEmptyBody.setText(R.string.today_not_paired_body)
                    b.todayEmptyAction.isVisible = true
                }
                state.unauthorized -> {
                    b.todayEmptyTitle.setText(R.string.today_unauthorized)
                    b.todayEmptyBody.text = ""
                    b.todayEmptyAction.isVisible = true
                }
                state.offline -> {
                    b.todayEmptyTitle.text = TodayRows.offlineText(resources, state.fetchedAt)
                    b.todayEmptyBody.text = ""
                }
                else -> { // still building: show the spinner
                    b.todayEmptyTitle.setText(R.string.today_building)
                    b.todayEmptyBody.setText(R.string.today_building_body)
                    b.todayEmptySpinner.isVisible = true
                }
            }
        }
    }

    private fun renderBanners(banners: List<Row.Banner>) {
        val out = binding.todayBanners
        // List equality compares the elements in order, so an equal banner list keeps the existing
        // views.
        if (banners == shownBanners) return
        shownBanners = banners
        out.removeAllViews()
        for (banner in banners) {
            val row = ItemBannerBinding.inflate(layoutInflater, out, false)
            bindBanner(row, banner, this)
            out.addView(row.root)
        }
    }

    private fun rerender() {
        // Does nothing before the first state arrives.
        lastState?.let { render(it) }
    }

    // -- TodayActions -------------------------------------------------------

    override fun onTap(item: Item) {
        viewLifecycleOwner.lifecycleScope.launch {
            // The result tells whether the item is done after the toggle.
            val nowDone = store.toggle(item)
            val b = _binding ?: return@launch
            Snackbar.make(
                b.root,
                if (nowDone) R.string.today_marked_done else R.string.today_marked_not_done,
                Snackbar.LENGTH_LONG,
            ).setAnchorView(b.coachBar)
                .setAction(R.string.today_undo) {
                    // Undo sets the item back to its state before the tap.
                    viewLifecycleOwner.lifecycleScope.launch {
                        // Uses the captured nowDone: a tap that marked the item done is undone
                        // with setNotDone, whatever has changed since.
                        if (nowDone) store.setNotDone(item.id, item.title)
                        else store.setDone(item.id, item.title)
                    }
                }
                .show()
        }
    }

    override fun onLongPress(item: Item) {
        TileSheet.show(parentFragmentManager, item.id)
    }

    override fun onDayLongPress() {
        askToSkip(sessionKind = null)
    }

    override fun onSessionLongPress(kind: String) {
        askToSkip(sessionKind = kind)
    }

    /** Asks to skip the whole day (null) or one session. */
    private fun askToSkip(sessionKind: String?) {
        // Only offer a skip when something is still pending.
        if (store.pendingCount(sessionKind) == 0) {
            // The binding is checked here because the snackbar needs a root view.
            val b = _binding ?: return
            Snackbar.make(b.root, R.string.today_skip_nothing_left, Snackbar.LENGTH_SHORT)
                .setAnchorView(b.coachBar)
                .show()
            return
        }
        // A null kind means the whole day.
        if (sessionKind == null) SkipDialog.showForDay(parentFragmentManager)
        else SkipDialog.showForSession(parentFragmentManager, sessionKind)
    }

    private fun showDaySkipped(skipped: DaySkipped) {
        // Transient "skipped N — undo" message.
        val b = _binding ?: return
        // One item selects the singular string; any other count, zero included, is formatted into
        // the plural string.
        val n = skipped.itemIds.size
        Snackbar.make(
            b.root,
            if (n == 1) getString(R.string.today_skipped_one) else getString(R.string.today_skipped_n, n),
            Snackbar.LENGTH_LONG,
        ).setAnchorView(b.coachBar)
            .setAction(R.string.today_undo) {
                // Hands the same event back so the store can restore its itemIds.
                viewLifecycleOwner.lifecycleScope.launch { store.unskipDay(skipped) }
            }
            .show()
    }

    override fun onInfo(item: Item) {
        ExerciseSheet.show(parentFragmentManager, item.exerciseId, item.title)
    }

    override fun onToggleWhy() {
        rationaleShown = !rationaleShown
        rerender()
    }

    override fun onToggleItemWhy(item: Item) {
        // Per-tile and independent: several can be open at once.
        if (!whyShownIds.remove(item.id)) whyShownIds.add(item.id)
        rerender()
    }

    override fun onBannerAction(id: String) {
        when (id) {
            // Banner ids other than these two are ignored.
            TodayRows.BANNER_UNAUTH -> findNavController().navigate(R.id.settingsFragment)
            // Dismisses the warning banner for this session.
            TodayRows.BANNER_WARNING -> { warningDismissed = true; rerender() }
        }
    }

    override fun onConditionClick(chip: ConditionChip) {
        // Chips that are already queued open no dialog.
        if (chip.queued) return // already queued — leave it
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.coach_resolve_title)
            .setMessage(getString(R.string.coach_resolve_body, chip.text))
            .setPositiveButton(R.string.coach_resolve_yes) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch { store.resolveCondition(chip.id) }
            }
            .setNegativeButton(R.string.skip_cancel, null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Reset so that the next view, whose banner container starts empty, inflates its banners
        // even if the list equals the last one shown.
        shownBanners = emptyList()
    }
}
