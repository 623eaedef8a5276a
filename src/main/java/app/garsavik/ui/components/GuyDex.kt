/*
 * Supplies the dex screen with each GuyKind's disc colour, unlock hint and trait words, plus the
 * colours for each rarity. Every mapping is an exhaustive when with no else branch, so adding a
 * kind or rarity will not compile until each function covers it. dexSeries alone decides which
 * kinds are listed and in what order. Text colour comes from the kind's rarity, while chip colours
 * are looked up from a rarity directly.
 */
package app.garsavik.ui.components

import androidx.compose.ui.graphics.Color
import app.garsavik.engine.GuyKind
import app.garsavik.engine.GuyRarity
import app.garsavik.ui.theme.breadCrust
import app.garsavik.ui.theme.green100
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.lilacCard
import app.garsavik.ui.theme.lilacDeep
import app.garsavik.ui.theme.pastelPeach
import app.garsavik.ui.theme.pastelLemon
import app.garsavik.ui.theme.pastelSky
import app.garsavik.ui.theme.pastelTeal
import app.garsavik.ui.theme.skyInk
import app.garsavik.ui.theme.stone
import app.garsavik.ui.theme.stoneInk

/**
 * 图鉴数据：[dexSeries] + GuyKind.discColor / rarityTextColor /
 * GuyRarity.dexChipColors / GuyKind.trigger / GuyKind.traits。
 */

/** 图鉴展示顺序（含隐藏的 STARRY_BLOOP）。 */
val dexSeries = listOf(
    GuyKind.BLOOP, GuyKind.NOMNOM, GuyKind.BUFFER, GuyKind.TOASTY,
    GuyKind.GHOSTED, GuyKind.BROKE, GuyKind.PAYDAY, GuyKind.SLEEPY,
    GuyKind.GONE, GuyKind.STARRY_BLOOP,
)

/** 图鉴 disc 底色。 */
fun GuyKind.discColor(): Color = when (this) {
    // Two pairs share a disc colour: BLOOP with GHOSTED, and NOMNOM with GONE. Every other kind
    // has its own.
    GuyKind.BLOOP, GuyKind.GHOSTED -> pastelTeal
    GuyKind.NOMNOM, GuyKind.GONE -> pastelPeach
    GuyKind.BUFFER -> green100
    GuyKind.TOASTY -> pastelLemon
    GuyKind.BROKE -> breadCrust
    GuyKind.PAYDAY -> pastelSky
    GuyKind.SLEEPY -> lilacCard
    // STARRY_BLOOP uses stone, the same colour as the COMMON chip background.
    GuyKind.STARRY_BLOOP -> stone
}

/** 按稀有度取文字色。 */
fun GuyKind.rarityTextColor(): Color = when (rarity) {
    // Each rarity's text colour matches the text half of that rarity's chip pair below. For
    // example, RARE gives skyInk in both places.
    GuyRarity.COMMON -> stoneInk
    GuyRarity.RARE -> skyInk
    GuyRarity.EPIC -> lilacDeep
    GuyRarity.HIDDEN -> ink
}

/** 稀有度胶囊的 (底, 字) 颜色。 */
fun GuyRarity.dexChipColors(): Pair<Color, Color> = when (this) {
    GuyRarity.COMMON -> stone to stoneInk
    GuyRarity.RARE -> pastelSky to skyInk
    GuyRarity.EPIC -> lilacCard to lilacDeep
    // HIDDEN reverses the scheme: a dark ink background with white text, where the other rarities
    // use pale backgrounds with dark text.
    GuyRarity.HIDDEN -> ink to Color.White
}

/** 解锁触发条件的简短描述。 */
fun GuyKind.trigger(): String = when (this) {
    // Branch order here does not matter; the dex display order comes only from dexSeries.
    GuyKind.BLOOP -> "第一天记账就遇见你"
    GuyKind.GHOSTED -> "忍住一次冲动消费"
    GuyKind.NOMNOM -> "餐饮消费满 10 笔"
    GuyKind.GONE -> "超支日后第二天回来（彩蛋）"
    GuyKind.BUFFER -> "第一次存下安全余量"
    GuyKind.TOASTY -> "连续 3 天 rhythm"
    GuyKind.BROKE -> "月尾见底但活下来了"
    GuyKind.PAYDAY -> "工资到账日"
    GuyKind.SLEEPY -> "7 天 rhythm 达成"
    // The unlock condition for this kind is masked in the text shown.
    GuyKind.STARRY_BLOOP -> "???"
}

/** 特征词条。 */
fun GuyKind.traits(): List<String> = when (this) {
    // Each kind has four trait words here.
    GuyKind.BLOOP -> listOf("软泥", "顶部小尖", "爱记账", "主角")
    GuyKind.GHOSTED -> listOf("漂浮", "波浪底", "得瑟", "闭眼")
    GuyKind.NOMNOM -> listOf("大嘴", "咀嚼", "打嗝", "干饭")
    GuyKind.GONE -> listOf("神出鬼没", "滑溜", "彩蛋", "回归")
    GuyKind.BUFFER -> listOf("厚实", "稳重", "缓冲垫", "安心")
    GuyKind.TOASTY -> listOf("温暖", "烤面包色", "慢热", "治愈")
    GuyKind.BROKE -> listOf("口袋片", "漏气", "蛾子", "穷开心")
    GuyKind.PAYDAY -> listOf("精神", "挺拔", "阳光", "限时")
    GuyKind.SLEEPY -> listOf("呼吸", "鼻涕泡", "云", "守夜")
    GuyKind.STARRY_BLOOP -> listOf("墨体", "星星", "隐藏", "传说")
}
