package com.veldevan.mhub.mprofiler;

/**
 * Answer of the MProfiler REST endpoint to a message batch.
 */
public class MProfilerBatchResult {

	public String BatchId;
	public boolean IsValid;
}
