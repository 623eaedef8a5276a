package app.garsavik.ui

import app.garsavik.engine.DayEvent
import java.time.LocalDate

/** One dated upcoming forecast event plus the projected balance after it lands. */
internal class ComingUpEvent(val date: LocalDate, val event: DayEvent, val afterBalance: Double)
