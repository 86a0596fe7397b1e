// Stand-in for the hybrid-app engine's application delegate: the hooks the engine calls, doing
// nothing unless a module overrides them.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

public class ApplicationDelegate {
    public void onApplicationCreate(Context context, AppInfo appInfo) {
    }

    public void onActivityResume(Activity activity, AppInfo appInfo) {
    }

    public void onActivityPause(Activity activity, AppInfo appInfo) {
    }

    public void onActivityFinish(Activity activity, AppInfo appInfo) {
    }

    public boolean supportMulti() {
        return false;
    }
}
