/*
 * Abstract model whose subclasses must list their mutation names.
 */
package com.ralrevio.virtualkeypad.models

abstract class GqlModel : Model() {
    abstract val mutationNames: List<String>
}
