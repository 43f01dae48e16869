/*
 * AdContainer exposing a nullable callback slot for load failures.
 */
package com.melvodor.nakamap.advertisement

interface ObservableAdContainer : AdContainer {
    var onLoadFailed: (() -> Unit)?
}
