/*
 * Provides a resume/pause lifecycle effect's pause-or-dispose result, holding the effect scope but
 * doing no cleanup.
 */
package app.garsavik.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class OnboardingPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {

    /**
     * Runs when the lifecycle owner pauses or the effect leaves composition.
     */
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
    }
}
