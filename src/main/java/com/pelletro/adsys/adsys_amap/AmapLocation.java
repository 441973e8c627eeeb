/*
 * Keeps a single AMap location client and the most recent coordinates in a latitude/longitude map.
 * The first call to getLastWeizhi starts the client in high-accuracy mode, either for one fix or
 * repeating every 2000 ms, and returns the map at once. The client's asynchronous
 * onLocationChanged callback then overwrites that same map. setOnce must be called before the
 * first getLastWeizhi, or after resetInit, because the mode is read only while the client is being
 * built. resetInit destroys the client so that the next call builds a new one.
 */
package com.pelletro.adsys.adsys_amap;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.HashMap;

public class AmapLocation implements AMapLocationListener {
    private final Context context;

    /**
     * Guards initAmap so that repeated getLastWeizhi calls reuse the running client. It becomes
     * true only after the client has started and the map has been seeded.
     */
    private boolean amap_init = false;//--true已经开启定位--

    //--是否单次定位--
    private boolean is_once = false;
    /**
     * The constructor is package-private, so instances are created only from within this package.
     */
    AmapLocation(Context context) {
        this.context = context;
    }

    /**
     * 释放定位占用，重新初始化实例
     */
    public void resetInit(){
        // Clearing the flag makes the next getLastWeizhi start a fresh client and replace the map
        // with a new one holding zeros.
        amap_init = false;
        if(null != mLocationClient){
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
    }

    /**
     * 设置定位模式
     * @param mode true 为单次定位
     */
    public void setOnce(boolean mode){
        // Has no effect on a client that is already running until resetInit is called.
        is_once = mode;
    }

    //----------------地图定位--------------
    private AMapLocationClient mLocationClient = null;

    //--最近一次定位的坐标--
    private HashMap<String,Double> weizhi;

    /**
     * 初始化Amap定位，任务已经初始化会直接返回
     * @throws Exception e
     */
    private void initAmap() throws Exception {
        if(!amap_init){
            // Privacy display and consent are registered with the SDK before the client is
            // constructed.
            AMapLocationClient.updatePrivacyShow(this.context,true,true);
            AMapLocationClient.updatePrivacyAgree(this.context,true);
            try {
                //--初始化定位--
                mLocationClient = new AMapLocationClient(this.context);
            }catch (Exception e){
                Log.e("amap", "初始化定位对象失败。");
                // On failure the flag stays false, so the next call tries again. On a first call
                // the map is still null, and that null is what getLastWeizhi returns.
                return;
            }
            //--设置异步回调--
            mLocationClient.setLocationListener(this);
            //--声明Amap定位参数--
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();

            //--设置定位模式本--
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

            if(is_once){
                //--设置单次定位--
                mLocationOption.setOnceLocation(true);
            }else{
                // Continuous mode requests a new fix every 2000 milliseconds until the client is
                // destroyed.
                mLocationOption.setInterval(2000);
            }
            //--设置是否返回地址信息（默认返回地址信息）--
            mLocationOption.setNeedAddress(false);

            //--给定位客户端对象设置定位参数--
            mLocationClient.setLocationOption(mLocationOption);
            //--启动定位--
            mLocationClient.startLocation();
            //--初始化所有坐标为0--
            weizhi = new HashMap<String,Double>();
            // startLocation reports asynchronously, so a caller gets 0.0 for both keys until the
            // first successful callback arrives.
            weizhi.put("latitude",0.0);//--纬度--
            weizhi.put("longitude", 0.0);//--经度--

            // Set last, so that a failed construction above leaves the client uninitialized.
            amap_init = true;

        }
    }

    /**
     * 方法在定位完成后被调用
     * @param location amap定位对象
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        // A null location or a nonzero error code leaves the previous coordinates in place.
        if (null != location) {
            if (location.getErrorCode() == 0) {
                //--解析定位结果,包含各种位置信息--
                weizhi.put("latitude",location.getLatitude());
                weizhi.put("longitude",location.getLongitude());
                // The flag stays true after this destroy, so later calls return these stored
                // coordinates without locating again.
                if(is_once){
                    //--为了节省性能，取消定位--
                    mLocationClient.onDestroy();
                    mLocationClient = null;
                }
            } else {
                Log.e("AmapError", "location Error, ErrCode:"
                        + location.getErrorCode() + ", errInfo:"
                        + location.getErrorInfo());
                // A failed single fix is not retried by its client, so the next call locates anew.
                if(is_once){
                    resetInit();
                }
            }
        }
    }

    /**
     * Returns the same map instance that callbacks keep updating, so a caller holding it sees
     * later fixes.
     */
    public HashMap<String,Double> getLastWeizhi() throws Exception {

        //--初始化定位程序--
        initAmap();

        return weizhi;
    }
}
