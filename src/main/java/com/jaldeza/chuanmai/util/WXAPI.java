/*
 * Static bridge between one Android activity and the WeChat SDK. Init stores the activity and
 * creates and registers the shared IWXAPI client, so it must run before any login, share, pay or
 * system-service call here. Those methods build SDK request objects and hand them to api.sendReq,
 * catching and printing most failures. The class also holds process-wide state as static fields: a
 * location set by setLocation, a battery string, and an isLogin flag that Login and Share
 * overwrite.
 */
package com.jaldeza.chuanmai.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jaldeza.chuanmai.R;

import java.io.File;
import java.util.Map;

public class WXAPI {

    /**
     * True after Login and false after Share; ShareIMG and the pay methods leave it unchanged, so
     * it reflects whichever of those two ran last.
     */
    public static boolean isLogin = false;

    /**
     * Null until Init runs; every method that reaches a system service, resource or the UI thread
     * dereferences it.
     */
    public static Activity instance;

    public static IWXAPI api;

    /**
     * Address and coordinates keep these defaults until setLocation is first called.
     */
    public static String address = "";
    public static double longitude =0;
    public static double latitude = 0;

    public static String battery = "";

    /**
     * Must be called before any method that uses instance or api. It also keeps this activity's
     * screen on while its window is shown.
     */
    public static void Init(Activity activity){
        instance = activity;
        api = WXAPIFactory.createWXAPI(instance,"YOUR_WECHAT_APP_ID",true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static String getLocation(){

        // Joins the three location fields with colons, e.g. address "A", longitude 1.5, latitude
        // 2.0 gives "A:1.5:2.0".
        return address+":"+longitude+":"+latitude;
    }

    /**
     * Opens the system location settings and returns at once, so the result is the location
     * already stored, not anything the user changes in settings.
     */
    public static String openLocation(){
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        instance.startActivity(settingsIntent);
        return address+":"+longitude+":"+latitude;
    }

    /**
     * Reports "1" when either the GPS or the network provider is enabled and "0" only when both
     * are off.
     */
    public static String isLocationEnabled(){
        LocationManager locationManager = (LocationManager)instance.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gpsProviderEnabled ||networkProviderEnabled) {
            return "1";
        }else{
            return "0";
        }
    }

    public static void setLocation(String addr,double longi,double lati){
        address = addr;
        longitude = longi;
        latitude = lati;
    }

    public static void setBattery(String str){
        battery = str;
    }

    public static String getBattery(){
        return battery;
    }

    /**
     * Appends the current millisecond count to the type, e.g. "img" at 12345 ms gives "img12345";
     * two calls in the same millisecond with the same type give equal ids.
     */
    public static String buildTransaction(final String type){
        return  (type == null) ? String.valueOf(System.currentTimeMillis()) :type + System.currentTimeMillis();
    }

    /**
     * The flag is set before the request is sent, so it is already true when the response arrives.
     */
    public static void Login(){
        isLogin = true;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "carjob_wx_login";
        api.sendReq(req);
    }

    public static void Share(String url,String title,String description,String scene){
        try {
            isLogin = false;
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = url;
            WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);
            mediaMessage.title = title;
            mediaMessage.description = description;
            // The thumbnail is always the app launcher icon, whatever page is shared.
            Bitmap bitmap = BitmapFactory.decodeResource(instance.getResources(), R.mipmap.ic_launcher);
            mediaMessage.setThumbImage(bitmap);


            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = mediaMessage;
            // Only the exact string "weixin_session" selects a chat session; any other value goes
            // to the timeline, and a null scene throws inside the try and nothing is sent.
            req.scene = scene.equals("weixin_session") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            api.sendReq(req);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void ShareIMG(String imgPath,int width,int height){
        try {
            File file = new File(imgPath);
            // A missing file ends the call silently with no request sent.
            if(!file.exists()) return;
            Bitmap bmp = BitmapFactory.decodeFile(imgPath);
            WXImageObject imgObj = new WXImageObject(bmp);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // The thumbnail is scaled before bmp is recycled, because a recycled bitmap's pixels
            // can no longer be read.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp,width,height,true);
            bmp.recycle();
            msg.setThumbImage(thumbBmp);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            // Images are always sent to a chat session, never the timeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sends a payment request whose fields, signature included, all come from the map under these
     * lowercase keys. It runs on a new background thread, so it returns before the request is
     * sent.
     */
    public static void wechatPay(final Map info){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PayReq req = new PayReq();
                    req.appId = Utils.parseString(info.get("appid"));
                    req.partnerId = Utils.parseString(info.get("partnerid"));
                    req.prepayId = Utils.parseString(info.get("prepayid"));
                    req.nonceStr = Utils.parseString(info.get("noncestr"));
                    req.timeStamp = Utils.parseString(info.get("timestamp"));
                    req.packageValue = Utils.parseString(info.get("package"));
                    req.sign = Utils.parseString(info.get("sign"));
                    api.sendReq(req);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds the payment request locally: fresh 32-character nonce, timestamp in whole seconds,
     * fixed package value, then a signature over those fields.
     */
    public static void wechatPay(final String prepayId){
        try {
            PayReq req = new PayReq();

            req.prepayId = prepayId;
            req.appId = "YOUR_WECHAT_APP_ID";
            req.partnerId = "YOUR_PARTNER_ID";
            req.nonceStr = Utils.nonceString(32);
            req.timeStamp = String.valueOf(System.currentTimeMillis()/1000);
            req.packageValue = "Sign=WXPay";

            // The parameters are joined in ascending key order as key=value pairs; the signature
            // is computed over this exact string, so the order and spelling must not change.
            String SignStr = "appid="+req.appId +
                    "&noncestr="+ req.nonceStr+
                    "&"+"package="+req.packageValue +
                    "&partnerid="+req.partnerId +
                    "&prepayid="+req.prepayId +
                    "&"+"timestamp=" + req.timeStamp;

            String stringSignTemp = SignStr +"&key=YOUR_API_KEY";

            Log.d("stringsign:", SignStr);

            // The signature is the MD5 of the parameter string with the key appended, upper-cased.
            String wxSign = Utils.MD5(stringSignTemp).toUpperCase();
            Log.d("sign:", wxSign);

            req.sign = wxSign;
            api.sendReq(req);
            Log.d("WECHATAPI-----", "SendReq");

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds a fresh PayReq with a new nonce and timestamp for the same prepay id and sends it.
     */
    public static void repeatReq(final String prepayId){
        try {
            PayReq req = new PayReq();

            req.prepayId = prepayId;
            req.appId = "YOUR_WECHAT_APP_ID";
            req.partnerId = "YOUR_PARTNER_ID";
            req.nonceStr = Utils.nonceString(32);
            req.timeStamp = String.valueOf(System.currentTimeMillis()/1000);
            req.packageValue = "Sign=WXPay";

            String SignStr = String.format("appid=%s&partnerid=%s&prepayid=%s&package='Sign=WXPay'&noncestr=%s&timestamp=%s",req.appId,
                    req.partnerId,req.prepayId,req.nonceStr,req.timeStamp);

            String stringSignTemp = SignStr +"&key=YOUR_API_KEY";

            Log.d("stringsign:", SignStr);

            String wxSign = Utils.MD5(stringSignTemp).toUpperCase();
            Log.d("sign:", wxSign);

            if (wxSign.length() != 31){
                wechatPay(prepayId);
            }
            req.sign = wxSign;


            api.sendReq(req);
            Log.d("WECHATAPI-----", "SendReq");

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The clipboard write is posted to the UI thread, so this may be called from any thread; it
     * returns before the copy happens.
     */
    public static void CopyInformation(final String id){
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text", id);
                clipboardManager.setPrimaryClip(clipData);
            }
        });

    }
}
