/*
 * Starts the app's Compose UI and runs all in-app navigation from local state. MainActivity passes
 * the application's container to RootNav. RootNav shows only onboarding until the stored flag is
 * set, then builds a bottom bar of tabs and an animated content area. A selected tab and two
 * overlay flags, settings and the debug tool page, combine into one page index. That index picks
 * the screen, sets the slide direction and decides which bar item IconTab highlights.
 */
package app.garsavik

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

import app.garsavik.ui.OnboardingScreen
import app.garsavik.ui.ActivityScreen
import app.garsavik.ui.DebugScreen
import app.garsavik.ui.FutureScreen
import app.garsavik.ui.GoalsScreen
import app.garsavik.ui.SettingsScreen
import app.garsavik.ui.TodayScreen
import app.garsavik.ui.components.UpdatePrompt
import app.garsavik.ui.components.celebrationPopSpring
import app.garsavik.ui.components.rememberAnimationsEnabled
import app.garsavik.ui.components.strongEaseOut
import app.garsavik.ui.components.tapHaptic
import app.garsavik.ui.theme.AppIcons
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.ground
import app.garsavik.ui.theme.hairline
import app.garsavik.ui.theme.muted
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast expects the application class to be MoneyApp; any other application class
        // throws ClassCastException here.
        setContent { RootNav((application as MoneyApp).container) }
    }
}

@Composable
private fun RootNav(container: AppContainer) {
    // Held with remember, not rememberSaveable, so an activity recreation starts again on TODAY.
    var tab by remember { mutableStateOf(Tab.TODAY) }
    // Read once at first composition; onDebugUnlocked later writes both the stored flag and this state so
    // they stay in step.
    var debugUnlocked by remember { mutableStateOf(container.settings.getBoolean(SettingsKeys.DEBUG_UNLOCKED, false)) }
    // showDebug and showSettings sit on top of tab without changing it, so closing either one
    // returns to the tab that was open underneath.
    var showDebug by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Wraps the suspending showSnackbar in a launch so screens can call it from plain callbacks.
    // Keying on scope keeps the lambda the same object across recompositions.
    val showSnackbar: (String) -> Unit = remember(scope) { { msg: String -> scope.launch { snackbarHostState.showSnackbar(msg) } } }
    // 首次安装：完成引导后才进入应用。
    var onboardingDone by remember { mutableStateOf(container.settings.getBoolean(SettingsKeys.ONBOARDING_DONE, false)) }
    // The early return skips everything below until the flag is set, including the back handler,
    // the update prompt and the scaffold. The callback stores the flag before flipping the state,
    // and that recomposes straight into the main UI.
    if (!onboardingDone) {
        OnboardingScreen(container) {
            container.settings.edit().putBoolean(SettingsKeys.ONBOARDING_DONE, true).apply()
            onboardingDone = true
        }
        return
    }
    // 从底 tab 进入非今天页面时，返回先回今天；回到今天后再按系统返回退出。
    BackHandler(enabled = showDebug || showSettings || tab != Tab.TODAY) {
        when {
            showDebug -> showDebug = false
            showSettings -> showSettings = false
            else -> tab = Tab.TODAY
        }
    }
    // Placed after the onboarding gate, so no update prompt appears during onboarding.
    UpdatePrompt(container.updateChecker, scope)

    Scaffold(
        bottomBar = {
            // 自定义底栏:品牌绿活跃位(线性图标 + 绿点)。
            Surface(color = Color.White) {
                Column {
                    HorizontalDivider(thickness = 1.dp, color = hairline)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(76.dp)
                            .navigationBarsPadding()
                            .padding(bottom = 6.dp),
                    ) {
                    // Tab.entries order fixes both the bar order and the ordinals used as page
                    // indexes 0 to 3. While either overlay shows, no item counts as active.
                    // Tapping any item clears both overlays.
                    Tab.entries.forEach { t ->
                        val active = tab == t && !showDebug && !showSettings
                        IconTab(t, active, Modifier.weight(1f)) { tab = t; showDebug = false; showSettings = false }
                    }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) { data -> Snackbar(data) } },
        containerColor = ground,
    ) { padding ->
        val animationsEnabled = rememberAnimationsEnabled()
        // 四 Tab 横向切换：左右水平滑动 + 渐显。页索引：0-3=四个 Tab，4=设置页，5=隐藏工具页。
        val pageIndex = when {
            // Debug is checked before settings, so it wins if both flags are ever true. Direction
            // comes from comparing indexes. Today (0) to settings (4) counts as forward, so the
            // new page slides in from the right by a fifth of its width. On a 1080 px wide area
            // that is 216 px. Closing settings back onto Activity (4 to 1) counts as backward.
            showDebug -> 5
            showSettings -> 4
            else -> tab.ordinal
        }
        // 方向由 pageIndex 推导（0-3 Tab、4 设置、5 工具）：前进时新页自右滑入、旧页向左滑出，后退反之。
        AnimatedContent(
            targetState = pageIndex, label = "tabSwitch",
            modifier = Modifier.fillMaxSize().padding(padding),
            transitionSpec = {
                if (!animationsEnabled) EnterTransition.None togetherWith ExitTransition.None
                else if (targetState > initialState) {   // 前进（向右点）：新页自右滑入，旧页向左退出
                    (slideInHorizontally(tween(250, easing = strongEaseOut)) { it / 5 } +
                            fadeIn(tween(210, easing = strongEaseOut))) togetherWith
                            (slideOutHorizontally(tween(250, easing = strongEaseOut)) { -it / 5 } +
                                    fadeOut(tween(160)))
                } else {                                  // 后退（向左点）：新页自左滑入，旧页向右退出
                    (slideInHorizontally(tween(250, easing = strongEaseOut)) { -it / 5 } +
                            fadeIn(tween(210, easing = strongEaseOut))) togetherWith
                            (slideOutHorizontally(tween(250, easing = strongEaseOut)) { it / 5 } +
                                    fadeOut(tween(160)))
                }
            },
        ) { idx ->
            when (idx) {
                // onDebugUnlocked stores the flag, updates the state, then sets showDebug and
                // clears showSettings, so the index becomes 5 and the tool page opens at once.
                4 -> SettingsScreen(
                    container, debugUnlocked,
                    onDebugUnlocked = {
                        container.settings.edit().putBoolean(SettingsKeys.DEBUG_UNLOCKED, true).apply()
                        debugUnlocked = true
                        showDebug = true; showSettings = false
                    },
                    onOpenDebug = { showDebug = true; showSettings = false },
                    onBack = { showSettings = false },
                )
                // Only showDebug is cleared here. Every path that sets showDebug also clears
                // showSettings, so back lands on the current tab.
                5 -> DebugScreen(container, onBack = { showDebug = false })
                else -> when (Tab.entries[idx]) {
                    // onSettings 进设置，onGoToFuture / onGoToGoals 切到同层兄弟 Tab，不叠层。
                    Tab.TODAY -> TodayScreen(container, onSettings = { showSettings = true }, onGoToFuture = { tab = Tab.FUTURE }, onGoToGoals = { tab = Tab.SPACE }, showSnackbar = showSnackbar)
                    // In the else branch idx can only come from tab.ordinal, so it indexes
                    // Tab.entries directly. ActivityScreen reports learned rules through the
                    // shared snackbar.
                    Tab.ACTIVITY -> ActivityScreen(container, onRuleLearned = showSnackbar)
                    Tab.FUTURE -> FutureScreen(container)
                    Tab.SPACE -> GoalsScreen(container)
                }
            }
        }
    }
}

// 切换 Tab 时的活跃位"微弹"：略过头回落（celebrationPopSpring），只在变为活跃时播放；
// 选中色由 animateColorAsState 平滑过渡；关闭动画时不弹；点击无涟漪。
@Composable
private fun IconTab(tab: Tab, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val animationsEnabled = rememberAnimationsEnabled()
    // Each label also serves as the icon's content description.
    val (icon, label) = when (tab) {
        Tab.TODAY -> AppIcons.NavToday to "今天"
        Tab.ACTIVITY -> AppIcons.NavActivity to "账本"
        Tab.FUTURE -> AppIcons.NavFuture to "未来"
        Tab.SPACE -> AppIcons.Planet to "空间"
    }
    // Fades between green900 and muted over 180 ms whenever active changes.
    val tint by animateColorAsState(if (active) green900 else muted, tween(180), label = "tabTint")
    // Each bar item keeps its own scale value across recompositions.
    val scaleA = remember { Animatable(1f) }
    // Restarts every time active changes. When the item becomes inactive, or animations are off,
    // it snaps to 1, so a pop cut short never leaves the icon oversized. animationsEnabled is not
    // a key, so a change to it only takes effect at the next active change.
    LaunchedEffect(active) {
        if (active && animationsEnabled) {
            // 从 1.4 弹起、略过头回 1.0（celebrationPopSpring）。
            scaleA.snapTo(1.40f); scaleA.animateTo(1f, celebrationPopSpring)
        } else { scaleA.snapTo(1f) }
    }
    // 不显示点击涟漪（indication = null）。
    val noIndication = remember { MutableInteractionSource() }
    // fillMaxHeight together with the caller's weight(1f) makes the whole equal-width slot the tap
    // target, not just the icon.
    Column(
        modifier
            .fillMaxHeight()
            // 底栏 Tab 点击给长按级触感反馈。
            .tapHaptic(HapticFeedbackType.LongPress)
            .clickable(interactionSource = noIndication, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The scale lives in graphicsLayer, so it changes only drawing. The pop does not resize
        // the slot or move the dot below.
        Icon(
            icon, label,
            Modifier.size(22.dp).graphicsLayer { scaleX = scaleA.value; scaleY = scaleA.value },
            tint = tint,
        )
        // The dot is always laid out and only turns transparent when inactive, so the item keeps
        // the same height in both states.
        Spacer(Modifier.height(4.dp))
        // 活跃位绿点。
        Box(Modifier.size(4.dp).background(if (active) green900 else Color.Transparent, CircleShape))
    }
}
