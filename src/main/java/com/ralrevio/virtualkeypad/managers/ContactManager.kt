/*
 * Keeps a process-wide cache of one customer's contacts in step with the remote contact API.
 * Create and destroy refetch all pages into the cache afterwards; update does not.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ContactApi
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.models.Contact

object ContactManager {
    var contacts = listOf<Contact>()

    suspend fun get(customerId : Int?): List<Contact> {
        // A null customer yields an empty list and leaves the cache untouched.
        if (customerId == null) return listOf()
        // Loads page by page; contacts are keyed by their id
        val pager        = Pager({ page: Int ->
            try {
                APIParser.v2ArrayParser.parse(ContactApi.get(customerId, page).await(), Contact::class.java)
            } catch (e: Exception) {
                // Any failure, including a parse error, is rethrown as the error APIParser maps it
                // to.
                throw APIParser.errorFor(e)
            }
        }, { contact: Contact -> contact.id })
        contacts         = pager.loadAll()

        return contacts
    }

    suspend fun create(customerId: Int?, contact: Contact): Contact {
        // Without a customer, the contact comes back with no remote call made.
        if (customerId == null) return contact
        try {
            APIParser.namedSingletonParser.parse(ContactApi.create(customerId, contact.jsonify()).await(), contact)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        this.get(customerId)

        return contact
    }

    suspend fun destroy(customerId: Int?, contactId: Int?) {
        if (customerId == null || contactId == null) return
        APIParser.parse { ContactApi.destroy(customerId, contactId) }
        this.get(customerId)
    }

    suspend fun update(customerId: Int?, contact: Contact) {
        if (customerId == null) return
        val contactId = contact.id
        // The cache keeps the old entry until get runs again.
        APIParser.parse { ContactApi.update(customerId, contactId, contact.jsonify()) }
    }

    init {
        // Runs on first access of the object, clearing cached contacts whenever control systems
        // change.
        ControlSystemsManager.onChange {_, _ ->
            this.contacts = listOf()
        }
    }
}
