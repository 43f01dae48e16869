/*
 * Base ad contract: loadAd starts loading, and destroy comes from Destroyable.
 */
package com.melvodor.nakamap.advertisement

interface AdContainer : Destroyable {
    fun loadAd()
}
