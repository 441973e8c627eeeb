/*
 * Sets up the Flutter engine: registers the generated plugins, tries to load OpenCV, then binds
 * three method channels by name, each to its own handler object, which the Dart side must call
 * using those exact channel names.
 */
package com.pelletro.adsys

import android.util.Log
import com.pelletro.adsys.adsys_amap.AdsysAmapPlugin
import com.pelletro.adsys.adsys_bianhao.AdsysBianhaoPlugin
import com.pelletro.adsys.adsys_duibi.AdsysDuibiPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.opencv.android.OpenCVLoader

class MainActivity: FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {

        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // 初始化 OpenCV
        if (!OpenCVLoader.initDebug()) {
            // A failed OpenCV load is only logged; setup carries on and the channels below are
            // still bound.
            Log.d("opencv", "初始化 OpenCV 失败……")
        } else {
            Log.d("opencv", "初始化 OpenCV 成功！")
        }

        // adsys 插件接口
        // 高德地图插件
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsys_amap").setMethodCallHandler(AdsysAmapPlugin(applicationContext))
        // 照片对比插件
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsys_duibi").setMethodCallHandler(AdsysDuibiPlugin())
        // 照片编号获取插件
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsys_bianhao").setMethodCallHandler(AdsysBianhaoPlugin(applicationContext))

    }
}
