package com.cynotro.workout.settings

import android.Manifest
import android.app.TimePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.cynotro.sideload.updater.Updater
import com.cynotro.workout.R
import com.cynotro.workout.data.PairCode
import com.cynotro.workout.data.PairLink
import com.cynotro.workout.data.Workout
import com.cynotro.workout.data.WorkoutSettings
import com.cynotro.workout.databinding.FragmentSettingsBinding
import com.cynotro.workout.net.ApiResult
import com.cynotro.workout.net.WorkoutApi
import com.cynotro.workout.notify.DailyPlan
import com.cynotro.workout.notify.Notifier
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.DateFormat
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Server + token entry, plus a connection test.
 */
class SettingsFragment : Fragment(R.layout.fragment_settings) {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Valid only between onViewCreated and onDestroyView. Callbacks that can run after the view is
     * gone go through _binding and skip the work when it is null.
     */
    private val binding get() = _binding!!

    /**
     * Registered as a property initializer because AndroidX requires launchers to be registered
     * before the fragment reaches STARTED. The result can arrive after the view is destroyed,
     * which is why the callback checks _binding.
     */
    private val askNotifications: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Re-render so the "notifications blocked" note tracks the granted state.
        _binding?.let { renderNotify(Workout.settings(requireContext())) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentSettingsBinding.bind(view)
        val settings = Workout.settings(requireContext())

        binding.inputBaseUrl.setText(settings.baseUrl)

        // Keep the screen secure while a token is being typed/pasted on it, so the
        // secret can't be screenshotted or screen-shared.
        val tokenWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updateSecure()
        }
        binding.inputToken.addTextChangedListener(tokenWatcher)

        binding.versionLine.text = getString(R.string.settings_version, "0.1.13-b17", 17)

        renderPairing(settings)
        renderNotify(settings)
        renderKeepScreenOn(settings)
        binding.btnCheckUpdates.setOnClickListener {
            Updater.checkForUpdates(requireActivity(), "https://203.0.113.10:7443/sideload/workout/latest.json")
        }

        binding.btnSave.setOnClickListener {
            save(settings)
            Toast.makeText(requireContext(), R.string.settings_saved, Toast.LENGTH_SHORT).show()
            renderPairing(settings)
        }

        binding.btnUnpair.setOnClickListener {
            settings.unpair()
            // The field is emptied so the unpaired state isn't shown next to a leftover token.
            binding.inputToken.setText("")
            renderPairing(settings)
        }

        binding.btnTest.setOnClickListener {
            // Test what's on screen, not what's saved.
            save(settings)
            testConnection()
        }

        binding.btnPaste.setOnClickListener { pastePairLink(settings) }

        bindPairCode(settings)

        binding.btnNotifyTime.setOnClickListener {
            TimePickerDialog(
                requireContext(),
                { _, hour, min ->
                    settings.notifyHour = hour
                    settings.notifyMinute = min
                    // Rescheduled only after the new hour and minute are stored.
                    DailyPlan.schedule(requireContext())
                    renderNotify(settings)
                },
                settings.notifyHour,
                settings.notifyMinute,
                false,
            ).show()
        }

        bindSyncLine()

        // A token link opened the app: pre-fill and confirm before changing identity.
        arguments?.let { args ->
            val token = args.getString(ARG_TOKEN)?.takeIf { it.isNotBlank() }
            val base = args.getString(ARG_BASE)?.takeIf { it.isNotBlank() }
            if (token != null || base != null) {
                // Removed from the arguments bundle, which survives fragment recreation, so a
                // rotation doesn't apply the same link again or ask a second time.
                args.remove(ARG_TOKEN)
                args.remove(ARG_BASE)
                applyPairLink(settings, PairLink(token, base))
            }
        }
    }

    private fun updateSecure() {
        val w = activity?.window ?: return
        // FLAG_SECURE is held only while the token field has text, and it is dropped as soon as
        // the field is emptied.
        val editing = _binding?.inputToken?.text?.isNotEmpty() == true
        if (editing) w.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onResume() {
        super.onResume()
        updateSecure()   // re-apply on return since the token field may still be filled
    }

    override fun onPause() {
        // Paired with onResume, which puts the flag back if the field still holds text.
        super.onPause()
        // Don't leave the flag set on the activity once this screen is left.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun save(settings: WorkoutSettings) {
        val typedBase = binding.inputBaseUrl.text?.toString()?.trim().orEmpty()
        val typedToken = binding.inputToken.text?.toString()?.trim().orEmpty()

        // A new server with no token typed drops the old token.
        if (typedBase.isNotEmpty() &&
            typedBase.trimEnd('/') != settings.baseUrl &&
            typedToken.isEmpty()
        ) {
            settings.token = null
        }

        // This must stay after the check above, because that check compares the typed value
        // against the old stored base.
        if (typedBase.isNotEmpty()) settings.baseUrl = typedBase
        // The field is read again here, and the result matches typedToken.
        val token = binding.inputToken.text?.toString()?.trim().orEmpty()
        if (token.isNotEmpty()) {
            settings.token = token
            // Clear the token field once it's stored; pairing state is shown
            // via renderPairing().
            binding.inputToken.setText("")
        }
        // Otherwise leave the stored token untouched: an empty field never wipes it.
        afterPairingChange(settings)
    }

    /** Apply a parsed link, asking first when it would replace an existing pairing. */
    private fun applyPairLink(settings: WorkoutSettings, link: PairLink) {
        val isReplacing = settings.isPaired
        if (!isReplacing) {
            applyConfirmed(settings, link)
            return
        }
        // The dialog names a host in this order: the link's host, then the host parsed from the
        // stored base, then the raw stored base string.
        val host = link.host ?: Uri.parse(settings.baseUrl).host ?: settings.baseUrl
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.pair_confirm_title)
            .setMessage(getString(R.string.pair_confirm_message, host))
            .setPositiveButton(R.string.pair_confirm_yes) { _, _ ->
                applyConfirmed(settings, link)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun applyConfirmed(settings: WorkoutSettings, link: PairLink) {
        link.baseUrl?.let {
            // As in save(): a new server with no token in the link drops the old token.
            if (link.token == null && it.trim().trimEnd('/') != settings.baseUrl) settings.token = null
            settings.baseUrl = it
            binding.inputBaseUrl.setText(settings.baseUrl)
        }
        link.token?.let { settings.token = it }
        // Same policy as a keystroke: nothing secret displays after the write.
        binding.inputToken.setText("")
        renderPairing(settings)
        // Set after renderPairing, which would otherwise overwrite this text with the plain paired
        // state.
        binding.pairState.text = getString(R.string.settings_paired_from_link)
        afterPairingChange(settings)
    }

    /** Re-schedule and refresh after anything that changed the server connection. */
    private fun afterPairingChange(settings: WorkoutSettings) {
        // With no pairing there is nothing to schedule or refresh.
        if (!settings.isPaired) return
        DailyPlan.schedule(requireContext())
        val app = requireContext().applicationContext
        val store = Workout.today(app)
        // Launched in the activity's scope so the refresh keeps running after this screen is left.
        // The store comes from the application context.
        requireActivity().lifecycleScope.launch { store.onForeground() }
    }

    /**
     * Pair-by-code row. The typed code is reformatted for display as it changes;
     * a successful claim stores the server and token directly.
     */
    private fun bindPairCode(settings: WorkoutSettings) {
        val code = binding.inputPairCode
        code.addTextChangedListener(object : TextWatcher {
            // Replacing the Editable fires afterTextChanged again. This flag makes that nested
            // call return at once.
            private var busy = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (busy) return
                val formatted = PairCode.display(s?.toString())
                if (formatted != s?.toString()) {
                    busy = true
                    s?.replace(0, s.length, formatted)
                    busy = false
                }
                // This also runs for the reformatting edit, so any earlier result line is hidden
                // while the user types.
                _binding?.pairCodeResult?.visibility = View.GONE   // fresh attempt, fresh line
            }
        })
        code.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { claimCode(settings); true } else false
        }
        binding.btnPairCode.setOnClickListener { claimCode(settings) }
    }

    private fun showPairResult(message: String, ok: Boolean) {
        val b = _binding ?: return
        b.pairCodeResult.visibility = View.VISIBLE
        b.pairCodeResult.text = message
        b.pairCodeResult.setTextColor(
            requireContext().getColor(if (ok) R.color.workout_primary else R.color.workout_danger)
        )
    }

    private fun claimCode(settings: WorkoutSettings) {
        val code = binding.inputPairCode.text?.toString()
        if (!PairCode.isComplete(code)) {
            showPairResult(getString(R.string.pair_code_incomplete), false)
            return
        }
        // Claim against what's on screen, not what's saved (same stance as Test).
        val typedBase = binding.inputBaseUrl.text?.toString()?.trim().orEmpty()
        val base = typedBase.ifEmpty { settings.baseUrl }
        val api = WorkoutApi({ base }, { null }, Workout.http())

        // Disabled until the claim finishes, so a second tap or IME Done can't start an
        // overlapping claim.
        binding.btnPairCode.isEnabled = false
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(binding.inputPairCode.windowToken, 0)

        viewLifecycleOwner.lifecycleScope.launch {
            val outcome = PairCode.claim(api, code ?: "")
            // The view may have been destroyed while the claim was in flight.
            val b = _binding ?: return@launch
            b.btnPairCode.isEnabled = true
            when (outcome) {
                is PairCode.Outcome.Paired -> {
                    // The stored base is the one the claim was actually made against, which may be
                    // unsaved text from the field.
                    settings.baseUrl = base
                    settings.token = outcome.token
                    b.inputPairCode.setText("")
                    b.inputToken.setText("")     // nothing secret displays after the write
                    renderPairing(settings)
                    showPairResult(getString(R.string.pair_code_ok), true)
                    afterPairingChange(settings)
                }
                is PairCode.Outcome.InvalidCode ->
                    showPairResult(getString(R.string.pair_code_invalid), false)
                is PairCode.Outcome.TooManyAttempts ->
                    showPairResult(getString(R.string.pair_code_too_many), false)
                is PairCode.Outcome.Unreachable ->
                    showPairResult(getString(R.string.pair_code_unreachable), false)
                is PairCode.Outcome.ServerError ->
                    showPairResult(getString(R.string.pair_code_error, outcome.status), false)
            }
        }
    }

    /** Read a pair link from the clipboard, if there is a usable one. */
    private fun pastePairLink(settings: WorkoutSettings) {
        val clip = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Text is null when the clipboard is empty or has no items.
        val text = clip.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(requireContext())?.toString()
        val link = PairLink.parse(text)
        if (link == null) {
            Toast.makeText(requireContext(), R.string.settings_no_link, Toast.LENGTH_SHORT).show()
            return
        }
        applyPairLink(settings, link)
    }

    private fun renderPairing(settings: WorkoutSettings) {
        binding.pairState.setText(
            if (settings.isPaired) R.string.settings_paired else R.string.settings_not_paired
        )
        // A stored token is never shown back in the field.
        binding.pairHelp.setText(
            if (settings.isPaired) R.string.settings_paired_hidden else R.string.settings_pair_help
        )
        binding.btnUnpair.visibility = if (settings.isPaired) View.VISIBLE else View.GONE
        // Rewrites the base field from stored settings, so any unsaved edit in that field is
        // replaced.
        binding.inputBaseUrl.setText(settings.baseUrl)
    }

    /** Liveness and credential validity are distinct things, and the test says
     *  which one failed. */
    private fun testConnection() {
        binding.testResult.visibility = View.VISIBLE
        binding.testResult.text = "…"
        val api = Workout.api(requireContext())
        // Pairing state is read once, before the requests start.
        val paired = Workout.settings(requireContext()).isPaired
        viewLifecycleOwner.lifecycleScope.launch {
            // Reachability first: only a server that answered can report a bad token.
            val health = api.health()
            val text = when {
                // Any non-Ok health result counts as unreachable. A ping failure that isn't an
                // authorization error is reported the same way.
                health !is ApiResult.Ok -> getString(R.string.settings_test_unreachable)
                !paired -> getString(R.string.settings_test_server_ok_unpaired)
                else -> when (val ping = api.ping()) {
                    is ApiResult.Ok -> getString(R.string.settings_test_ok)
                    is ApiResult.Failure ->
                        if (ping.isUnauthorized) getString(R.string.settings_test_bad_token)
                        else getString(R.string.settings_test_unreachable)
                    is ApiResult.Offline -> getString(R.string.settings_test_unreachable)
                }
            }
            _binding?.testResult?.text = text
        }
    }

    private fun renderNotify(settings: WorkoutSettings) {
        val b = _binding ?: return
        // Clear the listener while setting state so a programmatic toggle doesn't
        // re-enter the schedule path.
        b.switchNotify.setOnCheckedChangeListener(null)
        // Setting isChecked with the listener still attached would fire it and reschedule.
        b.switchNotify.isChecked = settings.notifyEnabled
        b.switchNotify.setOnCheckedChangeListener { _, on ->
            settings.notifyEnabled = on
            // The permission prompt is asynchronous. Scheduling below runs whether or not
            // permission is granted, and the callback on askNotifications re-renders once the
            // answer arrives.
            if (on) ensureNotificationPermission(settings)
            DailyPlan.schedule(requireContext())
            // Re-rendering re-attaches this listener and updates the time button and the blocked
            // note.
            renderNotify(settings)
        }

        b.btnNotifyTime.visibility = if (settings.notifyEnabled) View.VISIBLE else View.GONE
        // Only the hour and minute are set; the rest is today's date. The Calendar exists just to
        // format the time in the locale's short style, e.g. 7 and 30 gives "7:30 AM" in an en-US
        // locale.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, settings.notifyHour)
            set(Calendar.MINUTE, settings.notifyMinute)
        }
        b.btnNotifyTime.text = getString(
            R.string.settings_notify_time,
            DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.time)
        )

        // Notifications requested but blocked at the system level: the switch is on
        // but nothing will post, so say so rather than silently doing nothing.
        val denied = settings.notifyEnabled && !Notifier.canPost(requireContext())
        b.notifyNote.visibility = if (denied) View.VISIBLE else View.GONE
        b.notifyNote.text = getString(R.string.settings_notify_denied)
    }

    private fun ensureNotificationPermission(settings: WorkoutSettings) {
        if (!Notifier.hasPermission(requireContext())) {
            // The flag is recorded before the system prompt is shown.
            settings.notificationsAsked = true
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun renderKeepScreenOn(settings: WorkoutSettings) {
        val b = _binding ?: return
        b.switchKeepScreenOn.setOnCheckedChangeListener(null)
        b.switchKeepScreenOn.isChecked = settings.keepScreenOn
        b.switchKeepScreenOn.setOnCheckedChangeListener { _, on ->
            settings.keepScreenOn = on
            // Applied to the activity window directly. Unlike FLAG_SECURE, nothing here clears it
            // when the screen is left.
            val w = requireActivity().window
            if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Watches the outbox reactively and shows what is queued or stuck, with
     * retry and discard actions.
     */
    private fun bindSyncLine() {
        val outbox = Workout.outbox(requireContext())
        // Watch reactively for as long as the view exists; buttons below only act.
        viewLifecycleOwner.lifecycleScope.launch {
            // Loaded before collecting so the first emission reflects stored entries.
            outbox.load()
            outbox.entries.collect { entries ->
                val b = _binding ?: return@collect
                val queued = entries.count { it.isQueued }
                val failed = entries.filter { it.isFailed }

                val parts = mutableListOf<String>()
                if (queued > 0) parts += getString(R.string.settings_sync_queued, queued)
                if (failed.isNotEmpty()) parts += getString(R.string.settings_sync_failed, failed.size)
                if (parts.isEmpty()) parts += getString(R.string.settings_sync_clear)

                // Surface the raw error of what's stuck.
                b.syncLine.text = (parts + failed.mapNotNull { it.reason }).joinToString("\n")
                // Retry shows whenever anything is pending or stuck. Discard shows only for failed
                // entries.
                b.btnSyncRetry.visibility = if (queued > 0 || failed.isNotEmpty()) View.VISIBLE else View.GONE
                b.btnSyncDiscard.visibility = if (failed.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }

        binding.btnSyncRetry.setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch {
                outbox.retryAllFailed()
                Workout.drainOutbox(requireContext())
            }
        }
        binding.btnSyncDiscard.setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch {
                // Drop the stuck entries one by one, then refresh the cached day.
                outbox.entries.value.filter { it.isFailed }.forEach { outbox.discard(it.id) }
                Workout.today(requireContext()).refresh()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Async callbacks check for this null and stop touching views.
        _binding = null
    }

    companion object {
        const val ARG_BASE = "pair_base"
        const val ARG_TOKEN = "pair_token"

        /**
         * Null link fields go into the bundle as nulls. The reading side treats null and blank
         * values as absent and ignores a bundle where both are absent.
         */
        fun argsFor(link: PairLink): Bundle = bundleOf(
            ARG_BASE to link.baseUrl,
            ARG_TOKEN to link.token,
        )
    }
}
