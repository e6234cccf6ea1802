package com.qy13.expresshandy;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
