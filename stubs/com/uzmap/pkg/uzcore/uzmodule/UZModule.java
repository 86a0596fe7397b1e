// Stand-in for the hybrid-app engine's module base class: a module lives on the activity of the
// web view it is built on, and starts activities from it.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

public class UZModule {
    private final UZWebView webView;
    private final UZWidgetInfo widgetInfo = new UZWidgetInfo();

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity getContext() {
        return webView.getActivity();
    }

    public UZWidgetInfo getWidgetInfo() {
        return widgetInfo;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        getContext().startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
