package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.PersonsManager

/**
 * Loads the site's persons for the rule editor.
 */
suspend fun loadPersons() {
    PersonsManager.getSitePersons()
}
