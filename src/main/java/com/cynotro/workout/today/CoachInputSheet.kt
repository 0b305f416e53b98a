/*
 * Collects one piece of free text and passes it to today's workout store as either a condition or
 * a note, depending on a mode string stored in the fragment arguments by show. onViewCreated fills
 * in the mode-specific text and ties the send button to the input, onStart opens the sheet
 * expanded with the keyboard up, and send trims, caps and submits the text before dismissing. The
 * binding exists only between onCreateView and onDestroyView.
 */
package com.cynotro.workout.today

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.cynotro.workout.R
import com.cynotro.workout.data.Workout
import com.cynotro.workout.databinding.SheetCoachInputBinding
import com.cynotro.workout.ui.expandedSheet
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.launch

/**
 * Bottom sheet for the coach composer's two intents — a typed note or a
 * condition. One fragment serves both, keyed off [ARG_MODE].
 */
class CoachInputSheet : BottomSheetDialogFragment() {

    private var _binding: SheetCoachInputBinding? = null
    /**
     * Throws if read outside the onCreateView to onDestroyView window.
     */
    private val binding get() = _binding!!
    /**
     * Any mode other than MODE_CONDITION counts as a note, and requireArguments throws if the
     * sheet was created without arguments.
     */
    private val isCondition get() = requireArguments().getString(ARG_MODE) == MODE_CONDITION

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _binding = SheetCoachInputBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.coachSheetTitle.setText(
            if (isCondition) R.string.coach_condition_title else R.string.coach_note_title
        )
        binding.coachSheetHelp.setText(
            if (isCondition) R.string.coach_condition_help else R.string.coach_note_help
        )
        binding.coachInputLayout.hint = getString(
            if (isCondition) R.string.coach_condition_hint else R.string.coach_note_hint
        )
        // Starts disabled because the field is empty, and the watcher below keeps whitespace-only
        // input such as "  " disabled.
        binding.btnCoachSend.isEnabled = false
        binding.coachInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.btnCoachSend.isEnabled = !s.isNullOrBlank()
            }
        })
        binding.btnCoachSend.setOnClickListener { send() }
    }

    override fun onStart() {
        super.onStart()
        expandedSheet()
        // Show the keyboard when the sheet opens.
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE,
        )
        binding.coachInput.requestFocus()
    }

    private fun send() {
        val text = binding.coachInput.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        val store = Workout.today(requireContext())
        // Copied before launching because the sheet is dismissed right after.
        val condition = isCondition
        // The activity's scope keeps the submit running after this sheet is gone.
        requireActivity().lifecycleScope.launch {
            // Text is cut to its first 500 characters here, or 2000 for a note.
            if (condition) store.submitCondition(text.take(500))
            else store.submitNote(text.take(2000))
        }
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references once the view is destroyed.
        _binding = null
    }

    companion object {
        const val TAG = "coach-input-sheet"
        const val MODE_NOTE = "note"
        const val MODE_CONDITION = "condition"
        private const val ARG_MODE = "mode"

        fun show(fm: FragmentManager, mode: String) {
            // Ignores a repeat request while a sheet with this tag is already attached.
            if (fm.findFragmentByTag(TAG) != null) return
            CoachInputSheet().apply { arguments = bundleOf(ARG_MODE to mode) }
                .show(fm, TAG)
        }
    }
}
