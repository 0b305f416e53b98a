/*
 * Shows one exercise in a full-height bottom sheet: a horizontally snapping photo strip, the
 * exercise name, its prescription, cues and last-logged sets. Photo URLs from the cached today
 * record are shown at once, then a coroutine fetches the exercise detail and rebinds everything.
 * While the server reports photos as pending, it re-fetches on a timer. Every view write goes
 * through the nullable binding, which the loop checks so it stops once the view is destroyed.
 */
package com.cynotro.workout.exercise

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.cynotro.workout.R
import com.cynotro.workout.data.Workout
import com.cynotro.workout.databinding.ItemPhotoLargeBinding
import com.cynotro.workout.databinding.SheetExerciseBinding
import com.cynotro.workout.net.ApiResult
import com.cynotro.workout.net.ExerciseDetail
import com.cynotro.workout.today.TileText
import com.cynotro.workout.ui.PhotoLoader
import com.cynotro.workout.ui.expandedSheet
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Bottom sheet with an exercise's photos + prescription + last-logged. Cached record first, then
 *  a fresh fetch; shows offline placeholders when the fetch fails (and no cache). */
class ExerciseSheet : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the fetch loop tests it directly, because
     * the checked binding getter would throw after the view is gone.
     */
    private var _binding: SheetExerciseBinding? = null
    private val binding get() = checkNotNull(_binding)

    /**
     * Arguments come only from show(); a missing key falls back to an empty id or name rather than
     * null.
     */
    private val exerciseId get() = requireArguments().getString(ARG_ID) ?: ""
    private val exerciseName get() = requireArguments().getString(ARG_NAME) ?: ""

    /**
     * Lives with the fragment, not the view, so its current list survives view recreation.
     */
    private val photos = PhotoAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SheetExerciseBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.exerciseName.text = exerciseName
        binding.exercisePhotos.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.exercisePhotos.adapter = photos
        // Makes each swipe settle on exactly one photo.
        PagerSnapHelper().attachToRecyclerView(binding.exercisePhotos)

        // 1) The cached today record already carries photo URLs — show those instantly.
        val cached = Workout.today(requireContext()).state.value.today
            ?.plan?.items?.firstOrNull { it.exerciseId == exerciseId }?.exercise
        // Cached records have no pending flag, so the status line can only read "no photos" here.
        if (cached != null) showPhotos(cached.photoUrls, pending = false, common = cached.common)

        // 2) Fresh detail fetch (adds cues + last-logged; catches new photo URLs).
        viewLifecycleOwner.lifecycleScope.launch {
            // Counts re-fetches only; the first fetch below is not counted.
            var tries = 0
            var result = Workout.api(requireContext()).exercise(exerciseId)
            while (_binding != null) {
                // When a fetch fails and a cached record exists, the cached photos stay on screen
                // instead of the offline message.
                if (result is ApiResult.Ok) bind(result.value.exercise) else if (cached == null) {
                    binding.exercisePhotoStatus.text = getString(R.string.exercise_offline)
                    binding.exercisePhotoStatus.visibility = View.VISIBLE
                }
                // With MAX_PENDING_POLLS = 20, tries reaches 21 on the twenty-first pending
                // result, so there are at most 21 fetches and 20 waits of 8 s (about 160 s).
                if (result !is ApiResult.Ok || !result.value.exercise.photosPending ||
                    ++tries > MAX_PENDING_POLLS) break
                delay(PENDING_POLL_MS)               // bounded photo poll (bails when the sheet closes)
                result = Workout.api(requireContext()).exercise(exerciseId)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The exercise sheet expands to full height to show all info + photos.
        expandedSheet()
    }

    private fun bind(ex: ExerciseDetail) {
        // A blank server name keeps the name passed in the arguments.
        binding.exerciseName.text = ex.name.ifBlank { exerciseName }
        showPhotos(ex.photos.map { it.url }, ex.photosPending, ex.common)
        binding.exercisePrescription.apply {
            visibility = if (ex.defaultPrescription.isNotBlank()) View.VISIBLE else View.GONE
        }
        binding.exercisePrescription.text = ex.defaultPrescription
        val lastStr = ex.lastLogged?.let { TileText.logged(it.loggedSets) }
        binding.exerciseLast.visibility = if (lastStr != null) View.VISIBLE else View.GONE
        // Stays null, and hidden, when nothing has been logged; the date is appended in
        // parentheses after the formatted sets.
        binding.exerciseLast.text = ex.lastLogged?.let { getString(R.string.exercise_last_logged, "$lastStr (${it.date})") }
        binding.exerciseCues.visibility = if (ex.cues.isNotEmpty()) View.VISIBLE else View.GONE
        // Copies the cues' visibility, so it must run after the line above.
        binding.exerciseCuesTitle.visibility = binding.exerciseCues.visibility
        binding.exerciseCues.text = ex.cues.joinToString("\n") { "•  $it" }
    }

    private fun showPhotos(urls: List<String>, pending: Boolean, common: Boolean) {
        photos.submit(urls)
        binding.exercisePhotos.visibility = if (urls.isNotEmpty()) View.VISIBLE else View.GONE
        binding.exercisePhotoStatus.apply {
            // common exercises get no photo status
            visibility = if (urls.isEmpty() && !common) View.VISIBLE else View.GONE
            // The text is set even when hidden, so a later bind only needs to change visibility.
            text = getString(if (pending) R.string.exercise_photos_pending else R.string.exercise_no_photos)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private class PhotoAdapter : RecyclerView.Adapter<PhotoAdapter.Holder>() {
        private var urls: List<String> = emptyList()
        /**
         * Repeated polls often return the same list, and the equality check avoids reloading every
         * image.
         */
        fun submit(newUrls: List<String>) { if (newUrls != urls) { urls = newUrls; notifyDataSetChanged() } }
        class Holder(val view: ImageView) : RecyclerView.ViewHolder(view)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemPhotoLargeBinding.inflate(LayoutInflater.from(parent.context), parent, false).root)
        override fun onBindViewHolder(holder: Holder, position: Int) =
            PhotoLoader.load(holder.view, urls[position])
        override fun getItemCount(): Int = urls.size
    }

    companion object {
        const val TAG = "exercise-sheet"
        private const val ARG_ID = "exercise_id"
        private const val ARG_NAME = "exercise_name"
        /**
         * Interval between re-fetches while photos are pending.
         */
        private const val PENDING_POLL_MS = 8_000L
        private const val MAX_PENDING_POLLS = 20

        fun show(fm: FragmentManager, exerciseId: String, name: String) {
            // Guards against stacking a second sheet, for example on a quick double tap.
            if (fm.findFragmentByTag(TAG) != null) return     // already showing
            ExerciseSheet().apply {
                arguments = bundleOf(ARG_ID to exerciseId, ARG_NAME to name)
            }.show(fm, TAG)
        }
    }
}
