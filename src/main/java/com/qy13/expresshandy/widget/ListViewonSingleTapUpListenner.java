/*
 * Declares one no-argument callback, onSingleTapUp, for single-tap events.
 */
package com.qy13.expresshandy.widget;

public interface ListViewonSingleTapUpListenner {
	public void onSingleTapUp();
}
