package com.melvodor.libnakamap.live.rtc.ss

class ImgTexFormat(val mWidth: Int, val mHeight: Int)

/**
 * One frame in an OES texture: its size, texture id, texture transform and time stamp (ms).
 */
class ImgTexFrame(val mFormat: ImgTexFormat, val mTextureId: Int, val mTexMatrix: FloatArray, val pts: Long)
