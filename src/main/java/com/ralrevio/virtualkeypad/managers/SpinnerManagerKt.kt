/*
 * Extension functions that let a View call SpinnerManager.spin and unspin on itself.
 */
@file:JvmName("SpinnerManagerKt")

package com.ralrevio.virtualkeypad.managers

import android.view.View

fun View.spin(hideWhileSpinning: Boolean = false) = SpinnerManager.spin(this, hideWhileSpinning)

fun View.unspin(showWhenDoneSpinning: Boolean = false) = SpinnerManager.unspin(this, showWhenDoneSpinning)
