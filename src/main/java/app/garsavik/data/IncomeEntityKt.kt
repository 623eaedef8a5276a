@file:JvmName("IncomeEntityKt")

package app.garsavik.data

import app.garsavik.engine.Income

/** Shape this entity as the engine [Income] type. */
fun IncomeEntity.toEngine(): Income = Income(
    name = name,
    amount = amount,
    dayOfMonth = dayOfMonth,
)
