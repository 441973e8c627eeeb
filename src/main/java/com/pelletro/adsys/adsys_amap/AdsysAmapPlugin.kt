/*
 * Answers the adsys_amap channel: setOnce passes a flag to the location helper and remembers it,
 * and getLocation returns the helper's stored lastWeizhi value.
 */
package com.pelletro.adsys.adsys_amap

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AdsysAmapPlugin(context: Context) : MethodChannel.MethodCallHandler {
    /**
     * LastOnceStatus sits in the companion, so every handler instance shares it, and it starts as
     * null.
     */
    companion object {
        // 最后一个 once 设置状态
        var LastOnceStatus: Boolean? = null
    }

    // 高德地图定位
    private val location = AmapLocation(context)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "setOnce") {
            val isOnce = call.argument<Boolean>("isOnce") ?: false
            location.setOnce(isOnce)

            // Only a switch from true to false calls resetInit; a first call (null) or false after
            // false does not.
            if ((LastOnceStatus != null && LastOnceStatus == true) && isOnce == false) {
                location.resetInit()
            }

            LastOnceStatus = isOnce
            result.success(true)
        } else if (call.method == "getLocation") {
            result.success(this.location.lastWeizhi)
        } else {
            result.notImplemented()
        }
    }
}
