package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.PersonsManager

/**
 * Private top-level function, so it is callable only from this file.
 */
private suspend fun loadPersons() {
    PersonsManager.getSitePersons()
}
