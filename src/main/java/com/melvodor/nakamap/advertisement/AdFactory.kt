/*
 * Common interface that each ad place factory implements to build containers.
 */
package com.melvodor.nakamap.advertisement

import android.content.Context

interface AdFactory {
    fun create(context: Context): AdContainer
}
