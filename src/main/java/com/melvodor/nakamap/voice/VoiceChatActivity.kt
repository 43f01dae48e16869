package com.melvodor.nakamap.voice

/**
 * Must differ from every other request code this activity handles in its results.
 */
private const val REQUEST_CODE_OPEN_DOCUMENT = 3
