package com.cynotro.workout.ui

import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens this fragment's bottom sheet fully expanded and skips the collapsed state.
 */
fun DialogFragment.expandedSheet() {
    (dialog as? BottomSheetDialog)?.apply {
        // Without this, dragging down from expanded would stop at the collapsed height.
        behavior.skipCollapsed = true
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
