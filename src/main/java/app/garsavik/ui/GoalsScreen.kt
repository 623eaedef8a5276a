package app.garsavik.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.garsavik.AppContainer
import app.garsavik.data.GoalDao
import app.garsavik.data.GoalEntity
import app.garsavik.engine.GuyKind
import app.garsavik.ui.components.LeafBurstState
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val paceFmt = DateTimeFormatter.ofPattern("M月d日", Locale.US)
private val paceFmtYear = DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.US)

/**
 * The year is dropped only for dates in the current year.
 */
private fun formatPaceDate(d: LocalDate, today: LocalDate): String =
    d.format(if (d.year == today.year) paceFmt else paceFmtYear)

private fun milestoneCopy(name: String, m: Int): String = when (m) {
    25 -> "「$name」存到 25% 了"
    50 -> "「$name」过半了"
    else -> "「$name」存到 $m% 了，快了"
}

internal fun setShowAdd(showAdd: MutableState<Boolean>, value: Boolean) {
    showAdd.value = value
}

internal fun setEditing(editing: MutableState<GoalEntity?>, value: GoalEntity?) {
    editing.value = value
}

private fun setCelebrating(celebrating: MutableState<GoalEntity?>, value: GoalEntity?) {
    celebrating.value = value
}

internal fun setDetailKind(detailKind: MutableState<GuyKind?>, value: GuyKind?) {
    detailKind.value = value
}

internal fun setDepositGoal(depositGoal: MutableState<GoalEntity?>, value: GoalEntity?) {
    depositGoal.value = value
}

private fun setToast(toast: MutableState<String?>, value: String?) {
    toast.value = value
}

private fun setShownMilestones(shownMilestones: MutableState<Set<String>>, value: Set<String>) {
    shownMilestones.value = value
}

// 进度被更新后，裁决这笔存款是不是“刚好存满”，并提示新跨过的 25/50/75% 里程碑。
private fun onSavedChanged(
    container: AppContainer,
    celebrating: MutableState<GoalEntity?>,
    shownMilestones: MutableState<Set<String>>,
    toast: MutableState<String?>,
    goal: GoalEntity,
    newSaved: Double,
) {
    // With a zero or negative target, any saved amount would count as crossing every threshold.
    if (goal.targetAmount <= 0) return
    // Celebrates only the step from below target to full, not deposits made after it is already
    // full.
    if (goal.savedAmount < goal.targetAmount && newSaved >= goal.targetAmount) {
        setCelebrating(celebrating, goal.copy(savedAmount = newSaved))
    }
    val newlyShown = mutableSetOf<String>()
    listOf(25, 50, 75).forEach { m ->
        val key = "${goal.id}:$m"
        // A milestone fires only when this change moves saved from below to at or above its share.
        // For example, a target of 1000 saved from 400 to 600 crosses only the 500 line, so only
        // 50 fires. Keys of the form "id:m" keep each milestone to one toast per goal.
        if (goal.savedAmount < goal.targetAmount * m / 100.0 &&
            newSaved >= goal.targetAmount * m / 100.0 &&
            key !in shownMilestones.value
        ) {
            // When several milestones are crossed at once, each overwrites the toast, so the
            // highest one shown wins. For example, 0 to 800 of 1000 ends on the 75 copy.
            setToast(toast, milestoneCopy(goal.name, m))
            newlyShown.add(key)
        }
    }
    if (newlyShown.isNotEmpty()) {
        setShownMilestones(shownMilestones, shownMilestones.value + newlyShown)
        // Saved as comma-joined keys so milestones already shown stay suppressed on later
        // launches.
        container.settings.edit().putString("goal_milestones_shown", shownMilestones.value.joinToString(",")).apply()
    }
}

private fun deposit(
    scope: CoroutineScope,
    goalDao: GoalDao,
    container: AppContainer,
    today: State<LocalDate>,
    depositBurst: LeafBurstState,
    celebrating: MutableState<GoalEntity?>,
    shownMilestones: MutableState<Set<String>>,
    toast: MutableState<String?>,
    goal: GoalEntity,
    amount: Double,
) {
    scope.launch {
        goalDao.update(goal.copy(savedAmount = goal.savedAmount + amount))
        container.careDayDao.upsert(today.value)
    }
    scope.launch { depositBurst.burst() }
    // Judged from the goal as passed in, without waiting for the database write above.
    onSavedChanged(container, celebrating, shownMilestones, toast, goal, goal.savedAmount + amount)
}

private fun addGoal(
    scope: CoroutineScope,
    goalDao: GoalDao,
    showAdd: MutableState<Boolean>,
    name: String,
    target: Double,
    saved: Double,
    monthly: Double,
    deadline: LocalDate?,
) {
    scope.launch { createGoal(goalDao, name, target, saved, monthly, deadline) }
    setShowAdd(showAdd, false)
}

private fun depositAndClear(
    goal: GoalEntity,
    scope: CoroutineScope,
    goalDao: GoalDao,
    container: AppContainer,
    today: State<LocalDate>,
    depositBurst: LeafBurstState,
    celebrating: MutableState<GoalEntity?>,
    shownMilestones: MutableState<Set<String>>,
    toast: MutableState<String?>,
    depositGoal: MutableState<GoalEntity?>,
    amount: Double,
) {
    deposit(scope, goalDao, container, today, depositBurst, celebrating, shownMilestones, toast, goal, amount)
    setDepositGoal(depositGoal, null)
}

private fun editAndClear(
    scope: CoroutineScope,
    goal: GoalEntity,
    goalDao: GoalDao,
    container: AppContainer,
    celebrating: MutableState<GoalEntity?>,
    shownMilestones: MutableState<Set<String>>,
    toast: MutableState<String?>,
    editing: MutableState<GoalEntity?>,
    name: String,
    target: Double,
    saved: Double,
    monthly: Double,
    deadline: LocalDate?,
) {
    scope.launch { updateGoal(goalDao, goal, name, target, saved, monthly, deadline) }
    // Crossings use the goal's previous target and the newly entered saved amount.
    onSavedChanged(container, celebrating, shownMilestones, toast, goal, saved)
    setEditing(editing, null)
}

private fun deleteAndClear(
    scope: CoroutineScope,
    goalDao: GoalDao,
    goal: GoalEntity,
    editing: MutableState<GoalEntity?>,
) {
    scope.launch { deleteGoal(goalDao, goal) }
    setEditing(editing, null)
}
