/*
 * Runs on-device text recognition on an image file and delivers the recognized text through
 * caller-supplied callbacks. shibieBianhao decodes the file and reads its EXIF orientation.
 * rotateBitmap turns the pixels upright before the frame goes to the analyzer. The analyzer is
 * created anew on each call and kept in a field, and close releases the most recent one.
 */
package com.pelletro.adsys.adsys_bianhao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.text.MLText;
import com.huawei.hms.mlsdk.text.MLTextAnalyzer;

import java.io.IOException;

//--华为编号识别器--

public class HWShibie {

    //--定义动态识别器--
    private MLTextAnalyzer analyzer;

    /**
     * Returns at once. The text string or the exception is delivered later on the listeners passed
     * in.
     */
    public void shibieBianhao(String imgpath,OnSuccessListener<String> successListener,OnFailureListener failureListener){

        //--创建文本识别器--
        analyzer = MLAnalyzerFactory.getInstance().getLocalTextAnalyzer();
        //--获得识别图片的BitMap--
        Bitmap bitmap = BitmapFactory.decodeFile(imgpath);

        //--获取图片的旋转属性--
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        // An unreadable EXIF block leaves the orientation undefined, so the bitmap is used as
        // decoded.
        try {
            //--读取文件获取图片的旋转属性--
            ExifInterface exif = new ExifInterface(imgpath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //--进行图片旋转恢复--
        bitmap = rotateBitmap(bitmap, orientation);

        //--初始化识别对象--
        MLFrame frame = MLFrame.fromBitmap(bitmap);
        //--开始识别--
        analyzer.asyncAnalyseFrame(frame).addOnSuccessListener(new OnSuccessListener<MLText>() {
            // Passes on only the combined string value of the recognized text.
            @Override
            public void onSuccess(MLText mlText) {
                //--成功获得结果--
                successListener.onSuccess(mlText.getStringValue());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                //--出现意外情况--
                failureListener.onFailure(e);
            }
        });
    }

    /**
     * Only the analyzer from the latest shibieBianhao call is referenced, so only that one is
     * closed.
     */
    public void close() throws IOException {
        if (analyzer != null) {
            analyzer.close();
        }
    }

    //--按照EXIF方向处理照片的旋转--
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientationType) {
        Bitmap bm = null;
        Matrix m = new Matrix();
        // Each case builds a matrix that turns the stored pixels upright. For example,
        // ORIENTATION_ROTATE_270 is undone by a 90-degree counter-clockwise rotation.
        switch (orientationType) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A 180-degree turn followed by a horizontal mirror gives a vertical mirror.
                m.setRotate(180);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.setRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.setRotate(-90);
                m.postScale(-1, 1);
                break;
            default:
                // For normal or undefined orientation, the input bitmap is returned unchanged and
                // is not recycled.
                return bitmap;
        }
        try {
            // With filtering on, a new bitmap is produced. The input is then recycled, so callers
            // must use only the returned one.
            bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            bitmap.recycle();
            return bm;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        // Reached only after an OutOfMemoryError, so callers can receive null.
        return null;
    }
}
