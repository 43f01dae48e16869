/*
 * Adds show(position), which AbsAdCachedContainer uses to rotate between preloaded ads.
 */
package com.melvodor.nakamap.advertisement

interface AdCachedContainer : AdContainer {
    fun show(position: Int)
}
