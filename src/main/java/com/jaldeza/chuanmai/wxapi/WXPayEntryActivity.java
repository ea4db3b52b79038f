/*
 * Receives the outcome of a WeChat payment, logs it, shows a toast and relays it as a broadcast
 * inside this app. onCreate passes the launching intent to the SDK, which calls onResp. Every
 * error-code branch ends in sendPayResult, which broadcasts the result and finishes the activity.
 */
package com.jaldeza.chuanmai.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent parses the intent WeChat started this activity with and calls back onReq or
        // onResp on this object.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("wechatpay", "onPayFinish, errCode = " + resp.errCode);

        // The branches differ only in the toast. ERR_OK shows none, ERR_COMM shows a fixed text
        // rather than a string resource, and any other code shows the generic result message.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this,R.string.wechatpay_auth_denied, Toast.LENGTH_LONG).show();
                sendPayResult(resp);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this,R.string.wechatpay_user_cancel, Toast.LENGTH_LONG).show();
                sendPayResult(resp);
                break;
            case BaseResp.ErrCode.ERR_OK:
                sendPayResult(resp);
                break;
            case BaseResp.ErrCode.ERR_COMM:
                Toast.makeText(this,"Fail", Toast.LENGTH_LONG).show();
                sendPayResult(resp);
                break;
            default:
                Toast.makeText(this,R.string.wechatpay_sent_result, Toast.LENGTH_LONG).show();
                sendPayResult(resp);
                break;
        }
    }

    private void sendPayResult(BaseResp baseResp) {
        Intent intent = new Intent();
        intent.setAction("we_chat_pay_result");
        intent.setPackage(getPackageName());

        // Receivers of the pay action read the transaction from the extra named for an auth code,
        // the same key the share broadcast uses, with the raw error code beside it.
        intent.putExtra("we_chat_auth_code", baseResp.transaction);
        intent.putExtra("we_chat_error_code", baseResp.errCode);

        sendBroadcast(intent);

        this.finish();
    }
}
