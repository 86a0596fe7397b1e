/*
 * Opens FileShowActivity for a file path and screen rectangle from a script call, and hands that
 * activity's JSON result back to the caller. jsmethod_create first closes any activity tracked by
 * APPAplication, then keeps the caller's context in mJsCallback and starts the activity for
 * result. onActivityResult answers that stored context once.
 */
package com.example.modulex5;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class APIModuleX5 extends UZModule {
	/**
	 * Context of the latest create call; it is cleared after one successful answer, so a later
	 * result with no pending caller is ignored.
	 */
	private UZModuleContext mJsCallback;

    public APIModuleX5(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_close(UZModuleContext moduleContext) {
        APPAplication.clearActivity();
    }

    static final int ACTIVITY_REQUEST_CODE_A = 100;
    /**
     * Requires a "rect" object holding x, y, w, h and a boolean isImmersive; a missing key makes
     * get throw JSONException, and a non-boolean isImmersive fails the cast.
     */
    private void SingleActivity(final UZModuleContext moduleContext) throws JSONException {
        APPAplication.clearActivity();
        Intent intent = new Intent(moduleContext.getContext(), FileShowActivity.class);

        mJsCallback = moduleContext;
        JSONObject opts = moduleContext.optJSONObject("rect");
        // Coordinates are passed on as strings, so a number 10 arrives in the extras as "10".
        String x = opts.get("x").toString();
        String y = opts.get("y").toString();
        String w = opts.get("w").toString();
        String h = opts.get("h").toString();
        boolean isImmersive = (Boolean) opts.get("isImmersive");
        intent.putExtra("filePath", moduleContext.optString("filePath"));
        intent.putExtra("x", x);
        intent.putExtra("y", y);
        intent.putExtra("w", w);
        intent.putExtra("h", h);
        intent.putExtra("isImmersive", isImmersive);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_A);
    }
    public void jsmethod_create(final UZModuleContext moduleContext) throws JSONException {
        SingleActivity(moduleContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 100 is handled; its "result" extra must be a JSON
        // object string, and a parse failure leaves mJsCallback set.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_REQUEST_CODE_A:
                    String value = data.getStringExtra("result");
                    if (value != null && mJsCallback != null) {
                        try {
                            JSONObject ret = new JSONObject(value);
                            mJsCallback.success(ret, true);
                            mJsCallback = null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * 结束指定的Activity
     */
    public static void finishSingleActivity(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }
}
