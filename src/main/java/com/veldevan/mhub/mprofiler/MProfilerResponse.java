/*
 * Holds the status, body and error of one call, and turns a JSON body into a typed result.
 */
package com.veldevan.mhub.mprofiler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * HTTP answer of the MProfiler REST endpoint; result is set by tryParseResponseToType.
 */
public class MProfilerResponse {

	public int statusCode;
	public String body;
	public Object result;
	public MProfilerError error;

	public boolean isSuccess() {
		// Needs both no error and a 2xx status, so a 304 or a failed parse returns false.
		return error == null && statusCode >= 200 && statusCode < 300;
	}

	public boolean tryParseResponseToType(Class<?> type) {
		try {
			result = new Gson().fromJson(body, type);
			// An empty or "null" body parses to null and gives false without setting error.
			return result != null;
		} catch (JsonSyntaxException e) {
			// A parse failure sets error, which makes isSuccess false even for a 2xx status.
			error = new MProfilerError(statusCode, e.getMessage());
			return false;
		}
	}
}
