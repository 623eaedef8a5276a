/*
 * Runs a five-step onboarding flow: a welcome page, three permission steps (notification listener,
 * battery exemption, autostart) and a closing lesson on locking the app's card in recent tasks.
 * OnboardingScreen holds the step index and three grant flags. The listener and battery flags are
 * polled from KeepAlive, while the autostart flag comes from container.settings because it cannot
 * be probed. A single bottom button either advances or, when the current step's flag is false,
 * opens the matching system screen. A step moves on only after its flag becomes true. The animated
 * middle area renders WelcomeStep, SwitchStep or LockStep for the current step, and finishing
 * writes a settings flag before calling onDone.
 */
package app.garsavik.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.garsavik.AppContainer
import app.garsavik.SettingsKeys
import app.garsavik.capture.KeepAlive
import app.garsavik.ui.components.ChunkyButton
import app.garsavik.ui.components.Eyebrow
import app.garsavik.ui.components.rememberAnimationsEnabled
import app.garsavik.ui.components.strongEaseOut
import app.garsavik.ui.components.tapHaptic
import app.garsavik.ui.theme.AppIcons
import app.garsavik.ui.theme.cardLine
import app.garsavik.ui.theme.faint
import app.garsavik.ui.theme.green100
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.ground
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.muted
import app.garsavik.ui.theme.nunitoFamily
import app.garsavik.ui.theme.stone
import app.garsavik.ui.theme.stoneInk

@Composable
fun OnboardingScreen(container: AppContainer, onDone: () -> Unit) {
    val context = LocalContext.current
    val animationsEnabled = rememberAnimationsEnabled()
    // Only ever moves forward from 0 to 4, and the else branches below treat 4 as the lock step.
    // It uses remember rather than rememberSaveable, so progress is lost if this composition is
    // recreated.
    var step by remember { mutableIntStateOf(0) } // 0 welcome · 1 listener · 2 battery · 3 autostart · 4 lock
    var listenerOn by remember { mutableStateOf(KeepAlive.listenerEnabled(context)) }
    var batteryOn by remember { mutableStateOf(KeepAlive.batteryExempt(context)) }
    // re-poll after returning from the tiny keepalive settings screens
    LifecycleResumeEffect(Unit) {
        // Runs on every ON_RESUME, including the first one, so these values overwrite the initial
        // reads above. Returning from settings only refreshes the pill and button label; the user
        // still has to press the button to advance.
        listenerOn = KeepAlive.listenerEnabled(context)
        batteryOn = KeepAlive.batteryExempt(context)
        // There is nothing to release on pause or dispose, so the cleanup block is empty.
        onPauseOrDispose { }
    }
    // Autostart has no readable state, so it flips when the user has been sent to enable it;
    // the pill reflects that prompted state, not a probe.
    var autostartPrompted by remember {
        // Persisted so that after a relaunch, step 3 stays passable without sending the user to
        // autostart settings again.
        mutableStateOf(container.settings.getBoolean(SettingsKeys.AUTOSTART_PROMPTED, false))
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(ground)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 26.dp),
        ) {
            // top-right skip
            val skipSrc = remember { MutableInteractionSource() }
            // Skip calls onDone directly, so unlike finishing step 4 it never writes
            // LOCK_TEACH_DONE.
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.End) {
                // Passing null as the indication removes the ripple; feedback comes only from
                // tapHaptic.
                Text("跳过", Modifier.tapHaptic().clickable(skipSrc, null, onClick = onDone).padding(8.dp),
                    color = faint, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.5.sp))
            }

            // weight(1f) gives this area all the height left between the skip row and the dots and
            // button below.
            AnimatedContent(
                targetState = step,
                modifier = Modifier.weight(1f),
                transitionSpec = {
                    if (!animationsEnabled) {
                        // With animations off, the new step replaces the old one instantly.
                        EnterTransition.None togetherWith ExitTransition.None
                    } else {
                        (slideInHorizontally(tween(250, easing = strongEaseOut)) { it / 5 } +
                            fadeIn(tween(210, easing = strongEaseOut))) togetherWith
                            (slideOutHorizontally(tween(250, easing = strongEaseOut)) { -it / 5 } +
                                fadeOut(tween(160)))
                    }
                },
                label = "onboardingStep",
            ) { s ->
                when (s) {
                    // Branches on s, the animated state, rather than step, so the outgoing content
                    // keeps drawing its own step during the transition.
                    0 -> WelcomeStep()
                    1 -> SwitchStep(1, "通知使用权", "只读 TNG 的付款通知，其他什么都不出这台手机。", listenerOn)
                    2 -> SwitchStep(2, "省电无限制", "省电省到这里，记录会悄悄断掉。", batteryOn)
                    3 -> SwitchStep(3, "自启动", "MIUI 会杀后台，自启动让它能自己醒来。", autostartPrompted, "已开启")
                    else -> LockStep()
                }
            }

            // The progress dots are hidden on the welcome page and cover only steps 1 to 4.
            if (step > 0) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(Modifier.weight(1f))
                    // Dot i stands for step i + 1 and is enlarged and green when current. For
                    // example, at step 3 the third dot (i = 2) is 7 dp and green, and the rest are
                    // 5 dp stone.
                    repeat(4) { i -> Box(Modifier.size(if (i == step - 1) 7.dp else 5.dp).background(if (i == step - 1) green900 else stone, CircleShape)) }
                    Spacer(Modifier.weight(1f))
                }
            }
                // The label must stay in step with onClick below: each "go enable" label
                // corresponds to a branch that opens settings rather than advancing.
                val label = when (step) {
                0 -> "开始"
                1 -> if (!listenerOn) "去开启" else "下一步"
                2 -> if (!batteryOn) "允许后台运行" else "下一步"
                3 -> if (!autostartPrompted) "去开自启动" else "下一步"
                else -> "我锁好了"
            }
            val onClick: () -> Unit = {
                when (step) {
                    0 -> step = 1
                    // Opening settings does not change step. The resume effect re-reads the flag
                    // when the user comes back.
                    1 -> if (listenerOn) step = 2 else KeepAlive.openNotificationAccess(context)
                    2 -> if (batteryOn) step = 3 else KeepAlive.openBatteryExemption(context)
                    3 -> if (autostartPrompted) {
                        step = 4
                    } else {
                        // Autostart has no readable state; treat opening it as prompted so the
                        // step can advance.
                        KeepAlive.openAutostart(context)
                        // Updating both the in-memory flag and settings lets the pill and label
                        // change immediately while surviving relaunch. apply() writes
                        // asynchronously.
                        autostartPrompted = true
                        container.settings.edit().putBoolean(SettingsKeys.AUTOSTART_PROMPTED, true).apply()
                    }
                    else -> {
                        // This is the only path that records the lock lesson as done, and it is
                        // written before control leaves through onDone.
                        container.settings.edit().putBoolean(SettingsKeys.LOCK_TEACH_DONE, true).apply()
                        onDone()
                    }
                }
            }
            ChunkyButton(label, onClick, Modifier.padding(bottom = 34.dp))
        }
    }
}

@Composable
private fun WelcomeStep() {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        Eyebrow("MONEY TWIN")
        Text("Money Twin 替你看 TNG 通知，你不用看。", Modifier.padding(top = 10.dp),
            color = ink, style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.ExtraBold, fontFamily = nunitoFamily))
        Text("开始之前，给它四把活下去的钥匙。", Modifier.padding(top = 12.dp),
            color = muted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun SwitchStep(index: Int, title: String, story: String, granted: Boolean, grantedLabel: String = "已开启") {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        // SwitchStep receives index 1 to 3, so it shows "step N of 4"; LockStep hardcodes the
        // fourth.
        Eyebrow("第 $index 步，共 4 步")
        Text(title, Modifier.padding(top = 10.dp),
            color = ink, style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.ExtraBold, fontFamily = nunitoFamily))
        Text(story, Modifier.padding(top = 12.dp),
            color = muted, style = MaterialTheme.typography.bodyMedium)
        // grant state: the pill refreshes as you return from settings
        StatusPill(granted, grantedLabel, Modifier.padding(top = 18.dp))
    }
}

@Composable
private fun StatusPill(granted: Boolean, grantedLabel: String, modifier: Modifier = Modifier) {
    // A 999 dp corner radius is larger than any pill height, so both ends come out fully round.
    Surface(modifier, shape = RoundedCornerShape(999.dp), color = if (granted) green100 else stone) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (granted) {
                Icon(AppIcons.Check, null, Modifier.size(12.dp), tint = green900)
                Spacer(Modifier.width(6.dp))
            }
            // grantedLabel changes only the granted text; the not-granted text is fixed for every
            // step.
            Text(if (granted) grantedLabel else "未开启",
                color = if (granted) green900 else stoneInk,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold))
        }
    }
}

@Composable
private fun LockStep() {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        Eyebrow("第 4 步，共 4 步")
        Text("锁后台", Modifier.padding(top = 10.dp),
            color = ink, style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.ExtraBold, fontFamily = nunitoFamily))
        Text("最近任务里下拉 Money Twin 卡片 → 点小锁。锁住了，清后台才清不掉它。", Modifier.padding(top = 12.dp),
            color = muted, style = MaterialTheme.typography.bodyMedium)
        // A locked-card demo: a dim card behind, a white card in front with a padlock in its corner.
        LockTeachGraphic(Modifier.padding(top = 26.dp).align(Alignment.CenterHorizontally))
    }
}

@Composable
fun LockTeachGraphic(modifier: Modifier = Modifier) {
    // The card demo lives in a 220 by 130 dp box. The back card is aligned top-end and then
    // shifted 16 dp right by graphicsLayer. That shift does not change layout, so the card draws
    // past the box's right edge. The front card is declared later and therefore draws on top.
    Box(modifier.size(220.dp, 130.dp)) {
        // real card (back)
        Box(
            Modifier.align(Alignment.TopEnd).padding(top = 4.dp).size(168.dp, 104.dp)
                .graphicsLayer { translationX = 16.dp.toPx() }.background(stone, RoundedCornerShape(16.dp)),
        )
        // locked card (front)
        Box(Modifier.align(Alignment.BottomStart).size(176.dp, 112.dp).background(Color.White, RoundedCornerShape(16.dp))) {
            // card outline
            Box(Modifier.matchParentSize()) {
                // The outline is drawn on a Canvas because the background modifier only fills the
                // shape. The stroke uses the same 16 dp radius as the fill so the two edges match.
                Canvas(Modifier.matchParentSize()) {
                    drawRoundRect(
                        cardLine, size = size, cornerRadius = CornerRadius(16.dp.toPx(), 16.dp.toPx()),
                        style = Stroke(width = 1.dp.toPx()),
                    )
                }
            }
            // Three rounded bars stand in for lines of card text, with the first tinted green as a
            // heading.
            Column(Modifier.padding(14.dp)) {
                Box(Modifier.size(84.dp, 8.dp).background(green100, RoundedCornerShape(4.dp)))
                Spacer(Modifier.height(8.dp))
                Box(Modifier.size(120.dp, 6.dp).background(stone, RoundedCornerShape(3.dp)))
                Spacer(Modifier.height(6.dp))
                Box(Modifier.size(96.dp, 6.dp).background(stone, RoundedCornerShape(3.dp)))
            }
            // a LOCKED padlock (closed shackle + body, drawn in ink)
            Canvas(Modifier.align(Alignment.BottomEnd).padding(end = 14.dp, bottom = 12.dp).size(26.dp)) {
                // w is the 1.5 dp stroke shared by shackle and body. cx is the canvas's horizontal
                // center, 13 dp for the 26 dp canvas, so both shapes are centered on it.
                val w = 1.5f.dp.toPx(); val cx = size.width / 2f
                // A 180° sweep starting at 180° draws the upper half of a 10 dp circle whose
                // bounds start 2 dp from the top. That puts the shackle's ends at 7 dp down, 5 dp
                // either side of cx.
                drawArc(
                    ink, startAngle = 180f, sweepAngle = 180f, useCenter = false,
                    topLeft = Offset(cx - 5.dp.toPx(), 2.dp.toPx()), size = Size(10.dp.toPx(), 10.dp.toPx()),
                    style = Stroke(width = w, cap = StrokeCap.Round),
                )
                // The body is 15 by 11 dp, spanning from 10 dp to 21 dp down and 7.5 dp either
                // side of cx, so it is wider than the 10 dp shackle above it.
                drawRoundRect(
                    ink, Offset(cx - 7.5f.dp.toPx(), 10.dp.toPx()), Size(15.dp.toPx(), 11.dp.toPx()),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                    style = Stroke(width = w, cap = StrokeCap.Round),
                )
            }
        }
    }
}
