package app.garsavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import app.garsavik.data.GoalEntity

/**
 * A null pendingSettlement shows as 0.0 unspent. The rect callback is remembered without keys, so
 * it keeps writing into the first rewardBtnRect passed.
 */
@Composable
private fun RewardSlot(
    pendingSettlement: Double?,
    stripGoal: GoalEntity?,
    animationsEnabled: Boolean,
    onClaim: () -> Unit,
    onOpenSpace: () -> Unit,
    claiming: MutableState<Boolean>,
    rewardBtnRect: MutableState<Rect?>,
) {
    // Reward card; its button bounds are reported back into rewardBtnRect.
    RewardCard(
        unspent = pendingSettlement ?: 0.0,
        stripGoal,
        animationsEnabled = animationsEnabled,
        claiming = claiming.value,
        onRegisterButtonRect = remember { { r: Rect -> rewardBtnRect.value = r } },
        onClaim = onClaim,
        onOpenSpace = onOpenSpace,
    )
}
