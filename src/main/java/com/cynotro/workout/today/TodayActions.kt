/*
 * Declares callbacks for taps, long presses, info and why-toggles; most receive the item, session
 * kind, banner id or condition chip involved.
 */
package com.cynotro.workout.today

import com.cynotro.workout.net.Item

/** The Today screen's interactions. */
interface TodayActions {
    fun onTap(item: Item)
    fun onLongPress(item: Item)
    fun onInfo(item: Item)
    fun onToggleItemWhy(item: Item)
    fun onToggleWhy()
    fun onDayLongPress()
    fun onSessionLongPress(kind: String)
    fun onBannerAction(id: String)
    fun onConditionClick(chip: ConditionChip)
}
