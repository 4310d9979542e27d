package com.veldevan.mhub.mprofiler;

import java.util.UUID;

/**
 * Outcome of one MProfiler message batch. Subclasses override what they need.
 */
public class MProfilerResponseListener {

	public void onMessageSendSuccess(MProfilerBatchResult batchResult) {
	}

	public void onMessageSendFailure(MProfilerError error, UUID batchId) {
	}
}
