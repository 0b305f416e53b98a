package com.cynotro.workout.today

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.cynotro.workout.R
import com.cynotro.workout.data.Workout
import com.cynotro.workout.databinding.DialogSkipBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

/**
 * Asks why an exercise, a session or the rest of the day is being skipped. "Other" needs a
 * note ([SkipForm]); confirming queues the skip through the [TodayStore].
 */
class SkipDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated from the context: the fragment's own layoutInflater would call back into
        // onCreateDialog.
        val binding = DialogSkipBinding.inflate(LayoutInflater.from(requireContext()))
        val args = requireArguments()
        val store = Workout.today(requireContext())
        val scope = args.getString(ARG_SCOPE)
        val kind = args.getString(ARG_KIND)
        val itemId = args.getInt(ARG_ITEM_ID)
        val item = if (scope == SCOPE_ITEM) store.state.value.today?.plan?.items?.find { it.id == itemId } else null
        // The label names the skip in the outbox (and in a failure shown in Settings).
        val label = when (scope) {
            SCOPE_ITEM -> item?.title.orEmpty()
            SCOPE_SESSION -> TodayRows.kindLabel(resources, kind.orEmpty())
            else -> getString(R.string.skip_day_label)
        }
        val title = when (scope) {
            SCOPE_ITEM -> getString(R.string.skip_title)
            SCOPE_SESSION -> getString(R.string.skip_session_title)
            else -> getString(R.string.skip_day_title)
        }
        binding.skipItem.text = if (scope == SCOPE_ITEM) label else {
            val n = store.pendingCount(kind)
            val count = if (n == 1) getString(R.string.skip_day_scope_one) else getString(R.string.skip_day_scope, n)
            // A session names itself above the count; the day needs no name.
            if (scope == SCOPE_SESSION) "$label\n$count" else count
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setView(binding.root)
            .setPositiveButton(R.string.skip_confirm, null) // null: validated below
            .setNegativeButton(R.string.skip_cancel, null)
            .create()
        dialog.setOnShowListener {
            val confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            val refresh = {
                val reason = reasonOf(binding)
                val note = binding.skipNote.text?.toString().orEmpty()
                confirm.isEnabled = SkipForm.isValid(reason, note)
                binding.skipNoteLayout.error =
                    if (reason == SkipForm.OTHER && note.isBlank()) getString(R.string.skip_note_required) else null
            }
            binding.skipReasons.addOnButtonCheckedListener { _, _, _ -> refresh() }
            binding.skipNote.doAfterTextChanged { refresh() }
            refresh()
            confirm.setOnClickListener {
                val reason = reasonOf(binding) ?: return@setOnClickListener
                val note = binding.skipNote.text?.toString()?.trim().orEmpty()
                if (!SkipForm.isValid(reason, note)) return@setOnClickListener
                // The activity's scope, since the dialog is dismissed right away.
                requireActivity().lifecycleScope.launch {
                    if (scope == SCOPE_ITEM) store.skip(itemId, reason, note, label)
                    else store.skipDay(reason, note, kind, label)
                }
                dismiss()
            }
        }
        return dialog
    }

    private fun reasonOf(binding: DialogSkipBinding): String? = when (binding.skipReasons.checkedButtonId) {
        R.id.skip_too_sore -> SkipForm.TOO_SORE
        R.id.skip_no_time -> SkipForm.NO_TIME
        R.id.skip_other -> SkipForm.OTHER
        else -> null
    }

    companion object {
        const val TAG = "skip-dialog"
        private const val ARG_SCOPE = "scope"
        private const val ARG_ITEM_ID = "item_id"
        private const val ARG_KIND = "session_kind"
        private const val SCOPE_ITEM = "item"
        private const val SCOPE_DAY = "day"
        private const val SCOPE_SESSION = "session"

        /** Skip one exercise. */
        fun show(fm: FragmentManager, itemId: Int) =
            open(fm, bundleOf(ARG_SCOPE to SCOPE_ITEM, ARG_ITEM_ID to itemId))

        /** Skip everything still pending today. */
        fun showForDay(fm: FragmentManager) = open(fm, bundleOf(ARG_SCOPE to SCOPE_DAY))

        /** Skip what is still pending in the session of [kind]. */
        fun showForSession(fm: FragmentManager, kind: String) =
            open(fm, bundleOf(ARG_SCOPE to SCOPE_SESSION, ARG_KIND to kind))

        private fun open(fm: FragmentManager, args: Bundle) {
            // A dialog already shown under this tag blocks a second one, e.g. on a double tap.
            if (fm.findFragmentByTag(TAG) != null) return
            SkipDialog().apply { arguments = args }.show(fm, TAG)
        }
    }
}
