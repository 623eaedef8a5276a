package app.garsavik.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

import app.garsavik.R

// App palette: warm paper ground, brand greens, pastel category cards with their inks.
val ground = Color(0xFFF7F5EF)
val WarmIvory = Color(0xFFFFF8EC)
val ink = Color(0xFF1F2A24)
val muted = Color(0xFF6B7670)
val faint = Color(0xFFA3ABA6)
val hairline = Color(0xFFE6E2D8)
val cardLine = Color(0xFFE2DDD1)
val cardLip = Color(0xFFD6D0C1)
val danger = Color(0xFFD0453A)

val green100 = Color(0xFFE3F1E6)
val green300 = Color(0xFF8CC79A)
val green900 = Color(0xFF1E5B3A)
val green950 = Color(0xFF123A25)
val leaf = Color(0xFF4CAF6A)

val gold = Color(0xFFE0A526)
val GoldLight = Color(0xFFF7E3AE)
val breadCrust = Color(0xFFC8873E)

val pastelLemon = Color(0xFFFFF4C2)
val lemonInk = Color(0xFF7A6210)
val pastelPeach = Color(0xFFFFE1CC)
val foodInk = Color(0xFF9A4A1C)
val pastelSky = Color(0xFFDCEBFA)
val skyInk = Color(0xFF2F5D8A)
val pastelTeal = Color(0xFFD4F0EA)
val pastelBlush = Color(0xFFFDE2E4)
val roseInk = Color(0xFFA33A4A)
val PastelLilac = Color(0xFFEDE5F8)
val lilacCard = Color(0xFFF3EFFA)
val lilacLine = Color(0xFFB79CE0)
val lilacDeep = Color(0xFF6E4DB0)

val stone = Color(0xFFEFEDE7)
val stoneInk = Color(0xFF5A605C)
val stoneLine = Color(0xFFDCD8CE)

// The app's rounded display face (res/font/nunito.ttf).
val nunitoFamily = FontFamily(Font(R.font.nunito))
