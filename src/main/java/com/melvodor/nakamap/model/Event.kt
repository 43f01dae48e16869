package com.melvodor.nakamap.model

/**
 * A value that LiveData hands on once: an observer that takes it marks it handled, so a screen
 * coming back does not act on it again.
 */
class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) {
            return null
        }
        hasBeenHandled = true
        return content
    }
}
