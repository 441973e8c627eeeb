/*
 * Handles Flutter method-channel calls: "duibiImages" builds OpenCVDuibi from four numeric
 * arguments, runs imageDuibi on two source strings and returns its value, and any other method
 * gets notImplemented.
 */
package com.pelletro.adsys.adsys_duibi

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AdsysDuibiPlugin : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "duibiImages") {
            try {
                val src1 = call.argument<String>("src1")
                val src2 = call.argument<String>("src2")
                val p1 = call.argument<Int>("p1")
                val p2 = call.argument<Double>("p2")
                val p3 = call.argument<Int>("p3")
                val p4 = call.argument<Int>("p4")
                result.success(OpenCVDuibi(p1,p2,p3,p4).imageDuibi(src1, src2))
            }catch (e: Exception){
                // Any exception from the arguments or the OpenCVDuibi work lands here, so the
                // caller still gets exactly one reply.
                result.error("参数错误", "传入的参数错误。","")
            }
        } else {
            result.notImplemented()
        }
    }
}
