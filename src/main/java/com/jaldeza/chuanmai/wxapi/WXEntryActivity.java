/*
 * Receives the result WeChat returns after a login authorization or a share, shows a toast for the
 * outcome, and relays it as a broadcast inside this app. onCreate hands the launching intent to
 * the SDK, which calls back onResp. onResp picks a message by error code, then routes by response
 * type to one of two helpers, each of which broadcasts the result and closes the activity.
 */
package com.jaldeza.chuanmai.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object is used only here: handleIntent reads the intent WeChat launched this
        // activity with and calls onReq or onResp on this handler.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {

        // Every branch forwards the result the same way, and only the toast differs, with ERR_OK
        // showing none. A response that is neither an auth nor a share response gets only the
        // toast, and because finish is called only in the helpers, the activity is not closed.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this,R.string.wechatpay_auth_denied, Toast.LENGTH_LONG).show();
                if (baseResp instanceof SendAuth.Resp) {
                    sendAuthResult((SendAuth.Resp)baseResp);
                } else if (baseResp instanceof SendMessageToWX.Resp) {
                    sendShareResult((SendMessageToWX.Resp)baseResp);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this,R.string.wechatpay_user_cancel, Toast.LENGTH_LONG).show();
                if (baseResp instanceof SendAuth.Resp) {
                    sendAuthResult((SendAuth.Resp)baseResp);
                } else if (baseResp instanceof SendMessageToWX.Resp) {
                    sendShareResult((SendMessageToWX.Resp)baseResp);
                }
                break;
            case BaseResp.ErrCode.ERR_OK:
                if (baseResp instanceof SendAuth.Resp) {
                    sendAuthResult((SendAuth.Resp)baseResp);
                } else if (baseResp instanceof SendMessageToWX.Resp) {
                    sendShareResult((SendMessageToWX.Resp)baseResp);
                }
                break;
            default:
                Toast.makeText(this,R.string.wechatpay_sent_result, Toast.LENGTH_LONG).show();
                if (baseResp instanceof SendAuth.Resp) {
                    sendAuthResult((SendAuth.Resp)baseResp);
                } else if (baseResp instanceof SendMessageToWX.Resp) {
                    sendShareResult((SendMessageToWX.Resp)baseResp);
                }
                break;
        }
    }

    /**
     * Listeners filter on the action string and read both extras. setPackage limits delivery to
     * receivers in this app's package, and the activity finishes right after sending.
     */
    private void sendAuthResult(SendAuth.Resp baseResp) {
        Intent intent = new Intent();
        intent.setAction("we_chat_auth_result");
        intent.setPackage(getPackageName());
        intent.putExtra("we_chat_auth_code", baseResp.code);
        intent.putExtra("we_chat_error_code", baseResp.errCode);

        sendBroadcast(intent);

        this.finish();
    }

    private void sendShareResult(SendMessageToWX.Resp baseResp) {
        Intent intent = new Intent();
        intent.setAction("we_chat_share_result");
        intent.setPackage(getPackageName());

        // The share response carries no auth code, so its transaction value goes under the same
        // extra key the auth broadcast uses.
        intent.putExtra("we_chat_auth_code", baseResp.transaction);
        intent.putExtra("we_chat_error_code", baseResp.errCode);

        sendBroadcast(intent);

        this.finish();
    }
}
