/*
 * Unwraps the screen's state holders and passes ComingUpCard plain values plus callbacks that
 * write back into those holders. Today, bills and incomes are read through delegates during
 * composition. The callbacks set the pinged day, the bill or income being edited, or the
 * add-recurring flag.
 */
package app.garsavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import app.garsavik.data.BillEntity
import app.garsavik.data.IncomeEntity
import app.garsavik.engine.DayPoint
import java.time.LocalDate

@Composable
internal fun ComingUpCardContent(
    points: List<DayPoint>,
    animationsEnabled: Boolean,
    todayState: State<LocalDate>,
    billsState: State<List<BillEntity>>,
    incomesState: State<List<IncomeEntity>>,
    pingDayState: MutableState<LocalDate?>,
    pingNonceState: MutableIntState,
    editingBillState: MutableState<BillEntity?>,
    editingIncomeState: MutableState<IncomeEntity?>,
    showAddRecurringState: MutableState<Boolean>,
) {
    val today by todayState
    val bills by billsState
    val incomes by incomesState
    var pingDay by pingDayState
    var pingNonce by pingNonceState
    var editingBill by editingBillState
    var editingIncome by editingIncomeState
    var showAddRecurring by showAddRecurringState
    // pingNonce is bumped together with pingDay, so a repeated tap on the same day is still a new
    // signal. For example, tapping the same date twice keeps pingDay equal but moves the nonce
    // from 1 to 2.
    ComingUpCard(
        points = points,
        today = today,
        bills = bills,
        incomes = incomes,
        animationsEnabled = animationsEnabled,
        onSelectDay = {
            pingDay = it
            pingNonce++
        },
        onEditBill = { editingBill = it },
        onEditIncome = { editingIncome = it },
        onAddRecurring = { showAddRecurring = true },
    )
}
