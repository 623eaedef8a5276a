/*
 * Maps a stored bill to the engine Bill, dropping id, active and createdAt.
 */
@file:JvmName("BillEntityKt")

package app.garsavik.data

import app.garsavik.engine.Bill

fun BillEntity.toEngine(): Bill = Bill(name, amount, dayOfMonth)
