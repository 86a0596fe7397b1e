// Stand-in for the hybrid-app engine's application info, handed to delegates; it holds nothing here.
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {
}
