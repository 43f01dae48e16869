/*
 * Two kinds of live source: the front camera or the screen.
 */
package com.melvodor.nakamap.live

enum class LiveType {
    FRONT_CAMERA,
    SCREEN
}
