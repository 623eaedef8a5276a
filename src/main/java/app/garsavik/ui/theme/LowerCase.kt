package app.garsavik.ui.theme

// Lower-case spellings used by part of the code (a file of their own: same JVM getter names).
val ground = Ground
val ink = Ink
val muted = Muted
val faint = Faint
val hairline = Hairline
val cardLine = CardLine
val green100 = Green100
val green900 = Green900
val leaf = Leaf
val gold = Gold
val pastelLemon = PastelLemon
val pastelPeach = PastelPeach
val pastelSky = PastelSky
val pastelTeal = PastelTeal
val lilacDeep = LilacDeep
val stone = Stone
val stoneInk = StoneInk
val nunitoFamily = NunitoFamily
