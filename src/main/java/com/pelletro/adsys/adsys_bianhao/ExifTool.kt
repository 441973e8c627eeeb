/*
 * Writes EXIF tags to one image file, turning each value into text and saving them all in one
 * write.
 */
package com.pelletro.adsys.adsys_bianhao

import android.media.ExifInterface

/**
 * EXIF 工具
 */
class ExifTool(private val imgPath: String) {
    var exif = ExifInterface(imgPath)

    /**
     * 设置 EXIF 属性
     */
    fun setAttributes(values: Map<String, Any>) {
        values.forEach { item ->
            exif.setAttribute(item.key, item.value.toString())
        }

        // No tag reaches the file before this call.
        exif.saveAttributes()
    }
}
