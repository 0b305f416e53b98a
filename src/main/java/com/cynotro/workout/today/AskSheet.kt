package com.cynotro.workout.today

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.cynotro.workout.R
import com.cynotro.workout.data.Workout
import com.cynotro.workout.databinding.SheetAskBinding
import com.cynotro.workout.net.ApiResult
import com.cynotro.workout.net.AskTurn
import com.cynotro.workout.ui.expandedSheet
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A bottom sheet that asks the coach about one exercise.
 *
 * The thread lives in [AskThreads] for the process, so a turn lands in the store whether or
 * not this sheet is still on screen.
 */
class AskSheet : BottomSheetDialogFragment() {

  private var _binding: SheetAskBinding? = null
  private val binding get() = _binding!!

  /** The "thinking…" bubble while a question is in flight, null otherwise. */
  private var thinking: TextView? = null

  /** Dictation through the system speech recognizer; the result is appended to the input. */
  private val speech: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
    if (res.resultCode != Activity.RESULT_OK || _binding == null) return@registerForActivityResult
    val heard = res.data
      ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
      ?.firstOrNull()
      ?.trim()
      .orEmpty()
    if (heard.isEmpty()) return@registerForActivityResult
    with(binding.askInput) {
      val typed = text?.toString()?.trim().orEmpty()
      // A space joins typed and dictated text, e.g. "how many" and "sets" give "how many sets".
      setText(if (typed.isEmpty()) heard else "$typed $heard")
      // Puts the cursor after the appended words.
      setSelection(text?.length ?: 0)
      requestFocus()
    }
  }

  private val exerciseId get() = requireArguments().getString(ARG_ID).orEmpty()
  private val exerciseName get() = requireArguments().getString(ARG_NAME).orEmpty()

  /** The workout item asked about, or null when none was given. */
  private val itemId get() = requireArguments().getInt(ARG_ITEM_ID, NO_ITEM).takeIf { it != NO_ITEM }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
    _binding = SheetAskBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, state: Bundle?) {
    super.onViewCreated(view, state)
    binding.askTitle.text = getString(R.string.ask_title, exerciseName)
    // The thread is rebuilt from the store each time the view is created.
    for (turn in AskThreads.of(exerciseId)) addBubble(turn)
    // A question sent from an earlier sheet is still out: wait for it, then show the stored thread.
    pending[exerciseId]?.takeIf { it.isActive }?.let { job ->
      thinking = addBubble(AskTurn("coach", getString(R.string.ask_thinking)))
      viewLifecycleOwner.lifecycleScope.launch {
        job.join()
        thinking = null
        binding.askThread.removeAllViews()
        for (turn in AskThreads.of(exerciseId)) addBubble(turn)
        binding.btnAskSend.isEnabled = !binding.askInput.text.isNullOrBlank()
      }
    }

    // Send needs input and no question in flight.
    binding.btnAskSend.isEnabled = false
    binding.askInput.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // Checking thinking keeps typing during a request from enabling a second send.
        binding.btnAskSend.isEnabled = !s.isNullOrBlank() && thinking == null
      }
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    })
    binding.askInputLayout.setEndIconOnClickListener { listen() }
    binding.btnAskSend.setOnClickListener { send() }
  }

  override fun onStart() {
    super.onStart()
    expandedSheet()

    // Resize so the keyboard does not cover the input.
    dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
  }

  private fun listen() {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      .putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.ask_speak_prompt))
      .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    // Thrown when no app handles speech recognition on the device.
    try {
      speech.launch(intent)
    } catch (_: ActivityNotFoundException) {
      Toast.makeText(requireContext(), R.string.ask_no_recognizer, Toast.LENGTH_LONG).show()
    }
  }

  private fun send() {
    val question = binding.askInput.text?.toString()?.trim().orEmpty().take(MAX_QUESTION)
    // A question already in flight blocks another one.
    if (question.isEmpty() || thinking != null) return

    // Snapshot of the thread before this question.
    val earlier = AskThreads.of(exerciseId).toList()
    // Stored before the request goes out and removed by dropLastUser if no answer comes. Because
    // the snapshot was taken first, the question is not also sent as history.
    addTurn(AskTurn("user", question))
    binding.askInput.setText(null)
    // Shown only, never stored, so the placeholder never enters the history.
    thinking = addBubble(AskTurn("coach", getString(R.string.ask_thinking)))
    binding.btnAskSend.isEnabled = false

    // App scope, so the answer reaches AskThreads even if the sheet or its activity is gone.
    val app = requireContext().applicationContext
    // Read while attached; requireContext inside the coroutine would throw once the fragment is
    // detached.
    val id = exerciseId
    val item = itemId
    pending[id] = Workout.appScope.launch {
      val result = Workout.api(app).ask(id, question, item, earlier)
      // Any result other than Ok counts as a failure.
      val answer = result.okOrNull?.answer
      // The store is updated before the view check, so the turn is kept even when the sheet is
      // closed.
      if (answer != null) AskThreads.add(id, AskTurn("coach", answer))
      else AskThreads.dropLastUser(id)

      // The view is gone; a reopened sheet shows the stored thread instead.
      if (_binding == null) return@launch
      thinking?.let { binding.askThread.removeView(it) }
      thinking = null
      if (answer != null) addBubble(AskTurn("coach", answer))
      else {
        addNotice(failureText(result))
        // Give the question back so it can be sent again.
        binding.askInput.setText(question)
        binding.askInput.setSelection(question.length)
      }
      // Covers text typed while waiting, which the watcher kept disabled because thinking was set.
      binding.btnAskSend.isEnabled = !binding.askInput.text.isNullOrBlank()
    }
  }

  /**
   * The detail falls back from message to error to the status code.
   */
  private fun failureText(result: ApiResult<*>): String = when (result) {
    is ApiResult.Offline -> getString(R.string.ask_offline)
    is ApiResult.Failure -> {
      // Unauthorized: point the user to repair.
      if (result.isUnauthorized) getString(R.string.ask_repair)
      else getString(R.string.ask_failed, result.message ?: result.error ?: result.code.toString())
    }
    else -> getString(R.string.ask_failed, "")
  }

  private fun addTurn(turn: AskTurn) {
    AskThreads.add(exerciseId, turn)
    addBubble(turn)
  }

  /** Returns the bubble so it can be removed when swapped for the answer. */
  private fun addBubble(turn: AskTurn): TextView {
    val mine = turn.role == "user"
    return TextView(requireContext()).apply {
      text = turn.text
      textSize = 16f
      setTextColor(requireContext().getColor(R.color.workout_on_surface))
      setBackgroundResource(if (mine) R.drawable.bg_bubble_user else R.drawable.bg_bubble_coach)
      setPadding(dp(14), dp(10), dp(14), dp(10))
      // Coach answers are selectable so they can be copied; user words are not.
      setTextIsSelectable(!mine)
      tag = if (mine) "ask-user" else "ask-coach"
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply {
        gravity = if (mine) Gravity.END else Gravity.START
        topMargin = dp(8)
        // Leave 48dp free on the far side of the bubble.
        if (mine) marginStart = dp(48) else marginEnd = dp(48)
      }
    }.also {
      binding.askThread.addView(it)
      // Posted so the scroll runs after the new bubble is laid out.
      binding.askScroll.post { binding.askScroll.fullScroll(View.FOCUS_DOWN) }
    }
  }

  private fun addNotice(text: String) {
    TextView(requireContext()).apply {
      this.text = text
      textSize = 14f
      setTextColor(requireContext().getColor(R.color.workout_danger))
      tag = "ask-error"
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dp(8) }
    }.also {
      binding.askThread.addView(it)
      binding.askScroll.post { binding.askScroll.fullScroll(View.FOCUS_DOWN) }
    }
  }

  /**
   * Truncates, e.g. at density 2.75, dp(14) = 38.5 gives 38.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

  override fun onDestroyView() {
    super.onDestroyView()
    // The bubble belongs to the destroyed view.
    thinking = null
    _binding = null
  }

  companion object {
    private const val ARG_ID = "exercise_id"
    private const val ARG_NAME = "exercise_name"
    private const val ARG_ITEM_ID = "item_id"
    private const val NO_ITEM = -1
    private const val MAX_QUESTION = 1000

    /** The question in flight per exercise, so a reopened sheet sends no second one meanwhile. */
    private val pending = HashMap<String, Job>()

    /** No-op if already showing. */
    fun show(
      fm: FragmentManager,
      exerciseId: String,
      name: String,
      itemId: Int? = null,
    ) {
      if (fm.findFragmentByTag(TAG) != null) return
      AskSheet().apply {
        arguments = bundleOf(
          ARG_ID to exerciseId,
          ARG_NAME to name,
          ARG_ITEM_ID to (itemId ?: NO_ITEM),
        )
      }.show(fm, TAG)
    }

    const val TAG = "ask-sheet"
  }
}
