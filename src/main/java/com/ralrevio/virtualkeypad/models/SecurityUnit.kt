/*
 * Base for units with an id, customer id and name, where toString shows the name.
 */
package com.ralrevio.virtualkeypad.models

abstract class SecurityUnit : Model() {
    abstract var id: Int
    abstract var customerId: Int
    abstract var name: String
    override fun toString(): String {
        return name
    }
}
