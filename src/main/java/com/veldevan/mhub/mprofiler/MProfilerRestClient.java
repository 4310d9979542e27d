/*
 * Makes one blocking HTTP request per execute call and never throws. Every failure is returned as
 * MProfilerResponse.error: the HTTP status for answers of 400 and above, or code 0 when no answer
 * arrived. The response body is read as UTF-8 text.
 */
package com.veldevan.mhub.mprofiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP client of the MProfiler REST endpoint (JSON body, provider and api key headers).
 * Blocking: call it off the main thread.
 */
public class MProfilerRestClient {

	public enum RequestMethod {
		GET, POST, PUT, DELETE
	}

	public MProfilerResponse execute(String url, String provider, String apiKey, RequestMethod method, String body) {
		MProfilerResponse response = new MProfilerResponse();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method.name());
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Provider", provider);
			connection.setRequestProperty("ApiKey", apiKey);
			// A GET never sends a body; other methods send one only when it is non-null.
			if (body != null && method != RequestMethod.GET) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			response.statusCode = connection.getResponseCode();
			// Status 400 and above is read from the error stream, which can be null; then body
			// stays null.
			InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			response.body = in == null ? null : read(in);
			if (response.statusCode >= 400) {
				response.error = new MProfilerError(response.statusCode, response.body);
			}
		} catch (IOException e) {
			// Covers connect, write and read failures; any status already read is kept.
			response.error = new MProfilerError(0, e.getMessage());
		} finally {
			// Runs on every path, releasing the connection.
			if (connection != null) connection.disconnect();
		}
		return response;
	}

	private static String read(InputStream in) throws IOException {
		// Closes the stream once it has been read to the end.
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
	}
}
