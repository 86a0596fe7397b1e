// Stand-in for the hybrid-app engine's application class: a plain Application.
package com.uzmap.pkg.uzapp;

import android.app.Application;

public class UZApplication extends Application {
}
