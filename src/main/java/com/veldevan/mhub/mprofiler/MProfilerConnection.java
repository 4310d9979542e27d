/*
 * Sends message batches to the messaging service over HTTP. The API key, service URL and provider
 * come from an MProfilerConfiguration or from the setters. sendMessageBatch turns a batch into
 * JSON with Gson and hands it to a background task. That task POSTs it to the messages endpoint
 * and reports the outcome to the registered MProfilerResponseListener. getBatches splits a message
 * list into fixed-size batches for sending.
 */
package com.veldevan.mhub.mprofiler;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.mhub.logger.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * This class represents the client to the service. It's used to send batch messages.
 */
public class MProfilerConnection {

	private String apiKey;
	private String serviceUrl;
	private String serviceProvider;
	private MProfilerResponseListener handler;

	private static final String URL_PROVISION_UNIT = "provisioning/units";
	private static final String URL_REQUESTS = "requests";
	private static final String URL_MESSAGES = "messages";

	public MProfilerConnection(Context context) {
		this(SCPSmartDriveManager.getInstance(context).mProfilerConfiguration);
	}

	public MProfilerConnection(MProfilerConfiguration config) {
		// With a null configuration all three settings stay null until the setters fill them.
		if (config != null) {
			this.apiKey = config.getApiKey();
			this.serviceProvider = config.getServiceProvider();
			this.serviceUrl = config.getServiceURL();
		}
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiKey() {
		return this.apiKey;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServiceUrl() {
		return this.serviceUrl;
	}

	public void setServiceProvider(String serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public String getServiceProvider() {
		return this.serviceProvider;
	}

	public void setHandler(MProfilerResponseListener handler) {
		this.handler = handler;
	}

	public void sendMessageBatch(MProfilerBatch batch) {
		// An empty batch sends no request and triggers no listener callback.
		if (!batch.hasMessages()) {
			return;
		}
		String batchJsonString = serializeMessageBatch(batch);
		new LogManager().i("MProfilerClient", "Sending Message Batch " + batch.batch_id);
		// AsyncTask runs the POST on a worker thread rather than the caller's thread.
		new SendMessagesTask(batch.batch_id).execute(batchJsonString);
	}

	/**
	 * Splits messages into consecutive chunks of at most size. For example, 5 messages with size 2
	 * give chunks of 2, 2 and 1. Each chunk is a subList view backed by the original list. size
	 * must be at least 1 for progress to advance.
	 */
	public static List<MProfilerBatch> getBatches(List<Message> messages, int size) {
		int progress = 0;
		int chunkSize;
		List<MProfilerBatch> batches = new LinkedList<MProfilerBatch>();
		while (messages.size() > progress) {
			chunkSize = Math.min(messages.size() - progress, size);
			MProfilerBatch batch = new MProfilerBatch();
			batch.messages = messages.subList(progress, progress + chunkSize);
			batches.add(batch);

			progress += chunkSize;
		}
		return batches;
	}

	/**
	 * Serialize batch object to request Json String
	 * @param batch
	 * @return Serialized Batch Json String
	 */
	private String serializeMessageBatch(MProfilerBatch batch) {
		Gson gson = new Gson();
		return gson.toJson(batch);
	}

	private static Date getDateFromRFC822String(String date) {
		Date dateToReturn = null;
		// Parses day-name, date, time and a literal GMT suffix in the US locale. A ParseException
		// is swallowed, so unparseable input yields null.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

		try {
			dateToReturn = dateFormat.parse(date);
		} catch (ParseException e) {
		}

		return dateToReturn;
	}

	private class SendMessagesTask extends AsyncTask<String, Void, Void> {

		private UUID batchId;

		public SendMessagesTask(UUID batchId) {
			super();
			this.batchId = batchId;
		}

		@Override
		protected Void doInBackground(String... params) {
			String postData = params[0];
			MProfilerRestClient mProfilerRestClient = new MProfilerRestClient();
			MProfilerResponse response = mProfilerRestClient.execute(serviceUrl + URL_MESSAGES, serviceProvider, apiKey, MProfilerRestClient.RequestMethod.POST, postData);
			// Without a handler the response is discarded. Success requires both a successful
			// response and a parse of its body. Anything else reports the error together with this
			// task's batch id. The callbacks run on the worker thread.
			if (handler != null) {
				if (response.isSuccess() && response.tryParseResponseToType(BatchResult.class)) {
					MProfilerBatchResult result = (MProfilerBatchResult) response.result;
					handler.onMessageSendSuccess(result);
				} else {
					// Failure, notify listener with the error
					handler.onMessageSendFailure(response.error, batchId);
				}
			}
			return null;
		}
	}
}
