/*
 * Answers the adsys_bianhao channel with four methods: image recognition through HWShibie, copying
 * a content URI into a file, writing EXIF tags through ExifTool, and moving the app behind the
 * home screen. Bad or missing arguments and caught exceptions are sent back as channel errors
 * instead of being thrown.
 */
package com.pelletro.adsys.adsys_bianhao

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlin.io.copyTo
import kotlin.io.use

class AdsysBianhaoPlugin(var context: Context) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "bianhaoShibie") {
            try {
                // The whole argument must be a String; a failed cast lands in the catch and is
                // reported as a parameter error.
                val img = call.arguments as String
                val shibie = HWShibie()
                // The reply is sent from the listeners, so this branch returns before recognition
                // ends; each listener closes shibie before replying.
                shibie.shibieBianhao(img, OnSuccessListener<String> {
                    shibie.close()
                    result.success(it)
                }, OnFailureListener {
                    shibie.close()
                    result.error("识别错误", it.message, "");
                })
            } catch (e: Exception) {
                result.error("参数错误", "传入的参数错误。", "");
            }
        } else if (call.method == "copyFromGallery") {
            try {
                val id = call.argument<String>("id")
                val path = call.argument<String>("path")

                // Both id and path are required; if either is missing, the call ends here with one
                // error reply.
                if (id == null || path == null) {
                    result.error("参数错误", "传入的参数错误。", "");
                    return
                }

                // Uri
                val idUri = Uri.parse(id)
                Log.i("复制文件", "从文件 URI ：${idUri.path} 到 ${path}")

                // 开始复制
                object : Runnable {
                    // run() is called at once on the same thread, so the copy is synchronous and
                    // any exception, including a null stream hitting !!, reaches the outer catch.
                    override fun run() {
                        // Input
                        val inputStream: InputStream =
                            context.contentResolver.openInputStream(idUri)!!

                        inputStream.use {
                            // Output
                            val outputStream: OutputStream = File(path).apply {
                                // createNewFile keeps an existing file, and outputStream then
                                // truncates it, so an existing target is overwritten; a missing
                                // parent directory makes this throw.
                                createNewFile()
                            }.outputStream()

                            // 传输
                            outputStream.use {
                                // The nested use blocks close the output and then the input, even
                                // when the copy fails.
                                inputStream.copyTo(it)
                            }
                        }

                        // Success.
                        result.success(true)
                    }
                }.run()
            } catch (e: Exception) {
                result.error("错误", "复制文件时发生错误。", e.message);
            }
        } else if (call.method == "setExif") {
            try {
                val path = call.argument<String>("path")
                val values = call.argument<Map<String, Any>>("values")

                if (path == null || values == null) {
                    result.error("参数错误", "传入的参数错误。", "");
                    return
                }

                // Opening the file here throws if it cannot be read, and that is reported as the
                // generic error below.
                val exifTool = ExifTool(path)
                exifTool.setAttributes(values)

                result.success(true)
            } catch (e: Exception) {
                result.error("错误", "设置属性时发生错误。", "");
            }
        } else if (call.method == "setToBack") {
            // 切到最后台
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            // NEW_TASK is needed because the context is the applicationContext passed in by
            // MainActivity, not an Activity.
            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ContextCompat.startActivity(context, startMain, null)
            result.success(true);
        } else {
            result.notImplemented()
        }
    }
}
