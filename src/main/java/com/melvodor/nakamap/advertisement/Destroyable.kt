/*
 * Single destroy hook that every AdContainer must implement.
 */
package com.melvodor.nakamap.advertisement

interface Destroyable {
    fun destroy()
}
