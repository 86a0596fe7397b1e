// Stand-in for the hybrid-app engine's widget info, handed to modules; it holds nothing here.
package com.uzmap.pkg.uzkit.data;

public class UZWidgetInfo {
}
