package com.iflytek.cloud;

/** Stand-in for the speech SDK (which no registry here serves): a recognition error. */
public class SpeechError extends Exception {
	public SpeechError(String message) {
		super(message);
	}
}
