package de.cyverix.app.common

/** Receives the values that a source hands out one by one (not the androidx Observer) */
fun interface Observer {
    fun update(value: Any?)
}
