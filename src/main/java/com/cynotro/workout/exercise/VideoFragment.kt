package com.cynotro.workout.exercise

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.fragment.findNavController
import com.cynotro.workout.R
import com.cynotro.workout.data.Workout
import com.cynotro.workout.databinding.FragmentVideoBinding
import com.cynotro.workout.net.Video
import com.cynotro.workout.net.WorkoutApi
import com.cynotro.workout.ui.PhotoLoader
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The video page: a progress step while the video is being prepared, then
 * Media3 plays the result. On any failure the error message is shown, with
 * the exercise's still photos and a back/retry pair beneath.
 */
class VideoFragment : Fragment(R.layout.fragment_video) {

    private var _binding: FragmentVideoBinding? = null
    /**
     * Valid only between onViewCreated and onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!
    private var player: ExoPlayer? = null
    private var job: Job? = null
    private var readyVideo: Video? = null
    private var playbackFailed = false

    private val exerciseId: String
        get() = requireArguments().getString("exercise_id").orEmpty()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentVideoBinding.bind(view)
        binding.videoTitle.text = requireArguments().getString("exercise_name").orEmpty()
            .ifBlank { getString(R.string.video_title) }
        binding.videoBack.setOnClickListener { findNavController().popBackStack() }
        // Retry drops any finished video and asks for a fresh one.
        binding.videoRetry.setOnClickListener {
            readyVideo = null
            playbackFailed = false
            start(force = true)
        }
        start()
    }

    private fun start(force: Boolean = false) {
        // Retry calls this again, and cancelling first keeps a single collector rendering.
        job?.cancel()
        job = viewLifecycleOwner.lifecycleScope.launch {
            // The block is cancelled when the view drops below STARTED and runs again on return,
            // so each return re-checks readyVideo.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A finished video stays on screen; only a failed playback
                // goes back to the network for a fresh one. A recreated view, whose player went
                // with the old one, plays the kept video again without a request.
                if (readyVideo != null && !playbackFailed) {
                    if (player == null) render(VideoUi.Ready(readyVideo!!))
                    return@repeatOnLifecycle
                }
                videoUpdates(Workout.api(requireContext()), exerciseId, force).collect { render(it) }
            }
        }
    }

    private fun render(ui: VideoUi) {
        // Updates that arrive after the view is gone are dropped.
        val b = _binding ?: return
        when (ui) {
            VideoUi.Starting -> showProgress(getString(R.string.video_starting))
            is VideoUi.Running -> showProgress(ui.step ?: getString(R.string.video_starting))
            is VideoUi.Ready -> play(ui.video)
            is VideoUi.Failed -> showError(ui.message)
            VideoUi.Offline -> showError(getString(R.string.video_offline))
        }
        // The source text belongs to a ready video only; progress and error states hide it.
        b.videoSource.isVisible = ui is VideoUi.Ready
    }

    private fun showProgress(step: String) {
        binding.videoProgressGroup.isVisible = true
        binding.videoErrorGroup.isVisible = false
        binding.videoPlayer.isVisible = false
        binding.videoStep.text = step
    }

    private fun showError(message: String) {
        releasePlayer()
        binding.videoProgressGroup.isVisible = false
        binding.videoPlayer.isVisible = false
        binding.videoErrorGroup.isVisible = true
        binding.videoError.text = message
        showStills()
    }

    /** The exercise's still photos, fetched from the API each time. */
    private fun showStills() {
        val b = binding
        // Hidden until the fetch ends, so no earlier stills flash up.
        b.videoStills.isVisible = false
        viewLifecycleOwner.lifecycleScope.launch {
            val urls = Workout.api(requireContext()).exercise(exerciseId).okOrNull
                ?.exercise?.photos?.map { it.url }.orEmpty()
            // Three slots at most. Extra photos are ignored, and an empty or failed fetch hides
            // every slot.
            listOf(b.videoStill0, b.videoStill1, b.videoStill2).forEachIndexed { i, view ->
                view.isVisible = i < urls.size
                if (i < urls.size) PhotoLoader.load(view, urls[i])
            }
            // Only touches the view this call started with, not one created since.
            if (_binding === b) b.videoStills.isVisible = urls.isNotEmpty()
        }
    }

    private fun play(video: Video) {
        // Kept so a later restart of the lifecycle block shows this video without a new request.
        readyVideo = video
        binding.videoProgressGroup.isVisible = false
        binding.videoErrorGroup.isVisible = false
        binding.videoPlayer.isVisible = true
        // The chosen source and its judgement, beneath the video.
        binding.videoSource.text = listOfNotNull(
            video.source?.let { getString(R.string.video_chosen, it.title, it.channel) },
            video.judgement,
        ).joinToString("\n\n")
        // Only one player at a time; the previous one is released before another is built.
        releasePlayer()
        val mediaUrl = WorkoutApi.mediaUrl(Workout.settings(requireContext()).baseUrl, video.url.orEmpty())
        val p = ExoPlayer.Builder(requireContext()).build()
        p.addListener(object : Player.Listener {
            // A failed stream lands on the error path — the message, the
            // stills, back/retry — never a dead black box.
            override fun onPlayerError(error: PlaybackException) {
                // Set so the next STARTED pass fetches anew instead of keeping the failed video.
                playbackFailed = true
                render(VideoUi.Failed(error.message ?: getString(R.string.error_generic)))
            }
        })
        p.setMediaItem(MediaItem.fromUri(Uri.parse(mediaUrl)))
        p.prepare()
        p.playWhenReady = true
        binding.videoPlayer.player = p
        player = p
    }

    override fun onStop() {
        super.onStop()
        // Paused, not released, so returning resumes the same player. It is released on error, on
        // a new video or on view teardown.
        player?.pause()
    }

    private fun releasePlayer() {
        binding.videoPlayer.player = null
        player?.release()
        player = null
    }

    override fun onDestroyView() {
        // releasePlayer reads the binding, so it is skipped once that is gone.
        if (_binding != null) releasePlayer()
        super.onDestroyView()
        _binding = null
    }
}
