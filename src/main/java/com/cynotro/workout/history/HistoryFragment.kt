/*
 * Shows a history of past workout days from a HistoryStore as a list of day headers, each of which
 * can be expanded to show its items. Each state emission from the store, and each tap on a header,
 * calls render. render turns the stored days and the set of expanded dates into flat rows with
 * HistoryRows.build and submits them to a ListAdapter with two view types. The store's state is
 * collected and refreshed only while the view is started, and pulling to refresh also calls
 * refresh. The binding exists only between onViewCreated and onDestroyView, so code that can run
 * later reads the nullable field and stops when it is null.
 */
package com.cynotro.workout.history

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cynotro.workout.R
import com.cynotro.workout.data.Workout
import com.cynotro.workout.databinding.FragmentHistoryBinding
import com.cynotro.workout.databinding.ItemHistoryDayBinding
import com.cynotro.workout.databinding.ItemHistoryItemBinding
import com.cynotro.workout.today.Overlay
import com.cynotro.workout.today.TileText
import com.cynotro.workout.today.TodayRows
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** History tab. Lists past days, each expandable to its items. Pull to refresh reloads. */
class HistoryFragment : Fragment(R.layout.fragment_history) {

    private var _binding: FragmentHistoryBinding? = null
    /**
     * Throws if read outside the view's lifetime, so code that may run after onDestroyView uses
     * _binding instead.
     */
    private val binding get() = _binding!!

    private lateinit var store: HistoryStore

    /** Dates expanded in the list. Collapsed by default. */
    private val expanded = mutableSetOf<String>()
    /**
     * The last state received from the store; render combines it with expanded and does not fetch
     * again.
     */
    private var state = HistoryState()

    /**
     * add returns false when the date is already present, so the same callback handles both
     * directions: the first tap on a day expands it and the second tap collapses it.
     */
    private val adapter = Adapter { date ->
        if (!expanded.add(date)) expanded.remove(date)
        render()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentHistoryBinding.bind(view)
        // store must be assigned here, before the listeners and coroutines below use it, or the
        // lateinit read throws.
        store = Workout.history(requireContext())

        binding.historyList.layoutManager = LinearLayoutManager(requireContext())
        binding.historyList.adapter = adapter
        // With no item animator, rows inserted or removed on expand and collapse appear and
        // disappear at once.
        binding.historyList.itemAnimator = null

        binding.historyRefresh.setOnRefreshListener {
            viewLifecycleOwner.lifecycleScope.launch {
                store.refresh()
                // The binding may be gone by the time refresh resumes, so the nullable field is
                // used.
                _binding?.historyRefresh?.isRefreshing = false
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Both child coroutines are cancelled when the view drops below STARTED and launched
            // again when it returns, so each return to the tab subscribes again and triggers a
            // fresh refresh.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { store.state.collect { state = it; render() } }
                launch { store.refresh() }
            }
        }
    }

    private fun render() {
        // The toggle callback and the collector both call this method, and either can fire when
        // there is no view.
        val b = _binding ?: return
        val rows = HistoryRows.build(state.days, expanded) { kind ->
            TodayRows.kindLabel(resources, kind)
        }
        adapter.submitList(rows)

        // Empty hint only once loaded and there are no days to show.
        b.historyEmpty.isVisible = state.loaded && state.days.isEmpty()
        // Message priority is unauthorized, then offline, then empty. The offline text includes
        // the last fetch time when fetchedAt is known and falls back to a generic message
        // otherwise. The text is set even when the view is hidden.
        b.historyEmpty.text = when {
            state.unauthorized -> getString(R.string.today_unauthorized)
            state.offline -> state.fetchedAt?.let {
                getString(R.string.history_offline, TodayRows.timeText(it))
            } ?: getString(R.string.today_offline_none)
            else -> getString(R.string.history_empty)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private class Adapter(private val onToggle: (String) -> Unit) :
        ListAdapter<HistoryRow, RecyclerView.ViewHolder>(
            AsyncDifferConfig.Builder(Diff)
                .setBackgroundThreadExecutor(Runnable::run) // diff on the calling thread
                .build()
        ) {
        /**
         * onBindViewHolder casts holders based on this same Day versus other split, so the two
         * must stay in agreement.
         */
        override fun getItemViewType(position: Int) =
            if (getItem(position) is HistoryRow.Day) TYPE_DAY else TYPE_ITEM

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_DAY) {
                DayHolder(ItemHistoryDayBinding.inflate(inflater, parent, false))
            } else {
                ItemHolder(ItemHistoryItemBinding.inflate(inflater, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = getItem(position)) {
                is HistoryRow.Day -> (holder as DayHolder).bind(row)
                is HistoryRow.ItemRow -> (holder as ItemHolder).bind(row)
            }
        }

        private inner class DayHolder(private val b: ItemHistoryDayBinding) :
            RecyclerView.ViewHolder(b.root) {
            fun bind(row: HistoryRow.Day) {
                val day = row.day
                val res = b.root.resources
                // Humanized date: "EEEE, MMM d", with the raw date string as fallback.
                b.dayTitle.text = runCatching {
                    LocalDate.parse(day.date)
                        .format(DateTimeFormatter.ofPattern("EEEE, MMM d", Locale.getDefault()))
                }.getOrDefault(day.date)

                // A day's stored progress wins. Otherwise progress is derived from its plan, and
                // when both are null the day counts as rest.
                val progress = day.progress ?: day.plan?.let(Overlay::progressOf)
                // A total of zero is also shown as rest, for example a plan with no items, and the
                // bar is hidden for it.
                b.dayCounts.text = if (progress == null || progress.total == 0) {
                    res.getString(R.string.history_rest)
                } else {
                    res.getString(
                        R.string.history_counts,
                        progress.done, progress.skipped, progress.total,
                    )
                }
                b.dayProgress.isVisible = progress != null && progress.total > 0
                if (progress != null) {
                    // Keeps the maximum at least 1 even though the bar is only visible when the
                    // total is above zero.
                    b.dayProgress.max = progress.total.coerceAtLeast(1)
                    b.dayProgress.setProgressCompat(progress.done, false)
                }

                b.dayChevron.rotation = if (row.expanded) 180f else 0f
                // Toggles by the raw date string, which is the same value kept in expanded.
                b.dayCard.setOnClickListener { onToggle(day.date) }
            }
        }

        private class ItemHolder(private val b: ItemHistoryItemBinding) : RecyclerView.ViewHolder(b.root) {
            fun bind(row: HistoryRow.ItemRow) {
                val ctx = b.root.context
                val item = row.item

                // Only rows carrying a session label show the header line above the item.
                b.histSession.isVisible = row.sessionLabel != null
                b.histSession.text = row.sessionLabel

                b.histTitle.text = item.title
                b.histIcon.setImageResource(
                    when {
                        // Done takes priority over skipped here and in the tint below, so an item
                        // flagged as both is drawn as done.
                        item.isDone -> R.drawable.ic_check_on
                        item.isSkipped -> R.drawable.ic_skip
                        else -> R.drawable.ic_check_off
                    }
                )
                b.histIcon.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        ctx,
                        when {
                            item.isDone -> R.color.workout_done
                            item.isSkipped -> R.color.workout_skipped
                            else -> R.color.workout_muted
                        },
                    ),
                )

                // The detail lines are the prescription, then the skip reason when the item is
                // skipped, then the logged sets when TileText.logged returns text. Blank lines are
                // dropped and the rest are joined with newlines. For example, a skipped item with
                // no sets gives two lines.
                b.histDetail.text = buildList {
                    add(item.prescription)
                    if (item.isSkipped) {
                        add(ctx.getString(R.string.today_skipped_reason, TileText.skipSummary(item) ?: ""))
                    }
                    TileText.logged(item.loggedSets)?.let {
                        add(ctx.getString(R.string.today_logged, it))
                    }
                }.filter { it.isNotBlank() }.joinToString("\n")
            }
        }

        private object Diff : DiffUtil.ItemCallback<HistoryRow>() {
            /**
             * Rows with equal keys are treated as the same row, so expanding a day inserts its
             * item rows and leaves the existing ones in place; content changes are detected with
             * equals.
             */
            override fun areItemsTheSame(a: HistoryRow, b: HistoryRow) = a.key == b.key
            override fun areContentsTheSame(a: HistoryRow, b: HistoryRow) = a == b
        }

        companion object {
            private const val TYPE_DAY = 0
            private const val TYPE_ITEM = 1
        }
    }
}
