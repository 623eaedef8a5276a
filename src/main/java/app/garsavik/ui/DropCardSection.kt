package app.garsavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.garsavik.AppContainer
import app.garsavik.data.GuyEntity
import app.garsavik.engine.GuyKind
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun DropCardSection(
    animationsEnabled: Boolean,
    scope: CoroutineScope,
    container: AppContainer,
    today: State<LocalDate>,
    guys: List<GuyEntity>,
    ceremony: MutableState<Pair<GuyKind, Int>?>,
) {
    // Rebuilt only when scope, container, today or guys change. The trailing Unit discards the
    // launched Job so the lambda returns Unit.
    val onDrop = remember(scope, container, today, guys) {
        { scope.launch { pickYesterdayCeremony(container, guys, today, ceremony) }; Unit }
    }
    DropCard(animationsEnabled = animationsEnabled, onDrop)
}
