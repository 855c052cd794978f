/*
 * Holds one stream title string, fixed at construction.
 */
package com.TelmeZo.app.player

class StreamTitle(title: String) {
    private val title: String

    init {
        this.title = title
    }

    fun getTitle(): String {
        return title
    }
}
