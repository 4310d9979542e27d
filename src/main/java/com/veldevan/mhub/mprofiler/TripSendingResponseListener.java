package com.veldevan.mhub.mprofiler;

import com.veldevan.ibeacons.api.ServiceError;

/**
 * Outcome of one submitted trip batch (CCHelper.sendTripEvents). Subclasses override and call super.
 */
public class TripSendingResponseListener {

	public void onMessageSendSuccess(BatchResult batchResult) {
	}

	public void onMessageSendFailure(ServiceError error, String batchId) {
	}
}
