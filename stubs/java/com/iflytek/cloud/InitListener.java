package com.iflytek.cloud;

/** Stand-in for the speech SDK (which no registry here serves): told when an engine is ready. */
public interface InitListener {
	void onInit(int code);
}
