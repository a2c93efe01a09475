/*
 * Holds a name and a description that only the constructor sets.
 */
package com.elnono.spatial.model

class NamedDescription(n: String, d: String) {
    var name = ""
        private set
    var description = ""
        private set

    init {
        name = n
        description = d
    }
}
