package com.melvodor.nakamap.chat

import com.melvodor.libnakamap.value.AssetValue

/**
 * 動画サムネイルのタップ.
 */
interface VideoThumbnailOnClickListener {
    /** サムネイルや枠がタップされた */
    fun onClickVideoImage()

    /** 再生ボタンがタップされた */
    fun onClickPlayButton(assetValue: AssetValue)
}
