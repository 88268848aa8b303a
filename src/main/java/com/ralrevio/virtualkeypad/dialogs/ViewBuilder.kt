/*
 * Function type that creates a dialog row from an inflater and its parent.
 */
package com.ralrevio.virtualkeypad.dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

typealias ViewBuilder = (LayoutInflater, ViewGroup) -> View
