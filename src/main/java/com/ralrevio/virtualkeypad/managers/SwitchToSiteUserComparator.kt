/*
 * Puts the AppUser whose email equals LoginManager.getEmail() first, since false sorts before
 * true; a non-AppUser element throws ClassCastException.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.AppUser
import java.util.Comparator

class SwitchToSiteUserComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as AppUser).email != LoginManager.getEmail(), (b as AppUser).email != LoginManager.getEmail())
    }
}
