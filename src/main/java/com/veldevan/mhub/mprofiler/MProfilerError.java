package com.veldevan.mhub.mprofiler;

/**
 * Failure of an MProfiler REST call: HTTP status (0 = no answer) and message.
 */
public class MProfilerError {

	public int code;
	public String message;

	public MProfilerError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
