package com.cynotro.workout.today

import com.cynotro.workout.net.AskTurn

/**
 * The coaching thread per exercise, keyed by exercise id. Process-scoped, never persisted;
 * the store outlives the sheet.
 */
object AskThreads {

  /** Oldest turns are dropped beyond this. */
  private const val MAX_TURNS = 24

  /**
   * Every access goes through the synchronized members, which lock this object.
   */
  private val byExercise = LinkedHashMap<String, MutableList<AskTurn>>()

  /** This exercise's prior turns, as a copy. */
  @Synchronized
  fun of(exerciseId: String): List<AskTurn> = byExercise[exerciseId]?.toList().orEmpty()

  @Synchronized
  fun add(exerciseId: String, turn: AskTurn) {
    // The first turn for an exercise creates its list.
    val turns = byExercise.getOrPut(exerciseId) { mutableListOf() }
    turns.add(turn)
    // Drop the oldest turns, keep the rest unchanged.
    while (turns.size > MAX_TURNS) turns.removeAt(0)
  }

  /** Removes the last turn if it is the user's, undoing a failed send. */
  @Synchronized
  fun dropLastUser(exerciseId: String) {
    val turns = byExercise[exerciseId] ?: return
    // If the last turn is the coach's, nothing is removed.
    if (turns.lastOrNull()?.role == "user") turns.removeAt(turns.lastIndex)
  }

  /** Forgets every thread. */
  @Synchronized
  fun clear() = byExercise.clear()
}
