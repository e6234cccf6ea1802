package com.iflytek.cloud;

/** Stand-in for the speech SDK (which no registry here serves): one result in its JSON form. */
public class RecognizerResult {
	private final String json;

	public RecognizerResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
