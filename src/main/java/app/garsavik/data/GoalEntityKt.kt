@file:JvmName("GoalEntityKt")

package app.garsavik.data

import app.garsavik.engine.Goal
import java.time.LocalDate

// Maps a stored goal to the engine model; the deadline is stored as an epoch day.
fun GoalEntity.toEngine(): Goal = Goal(
    name = name,
    targetAmount = targetAmount,
    savedAmount = savedAmount,
    monthlyContribution = monthlyContribution,
    deadline = deadline?.let { LocalDate.ofEpochDay(it) },
)
