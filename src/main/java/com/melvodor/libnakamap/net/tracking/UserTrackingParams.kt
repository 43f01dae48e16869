/*
 * Holds the category, action and label sent by postTrackingUserId; both subclasses take the banner
 * name as their label.
 */
package com.melvodor.libnakamap.net.tracking

sealed class UserTrackingParams(val category: String, val action: String, val label: String) {

    class SearchTopHeaderABImpression(banner: String) : UserTrackingParams("SearchTopHeaderAB", "Impression", banner)
    class SearchTopHeaderABClick(banner: String) : UserTrackingParams("SearchTopHeaderAB", "Click", banner)
}
