package com.veldevan.mhub.mprofiler;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * A batch of messages for the MProfiler REST endpoint.
 */
public class MProfilerBatch {

	public UUID batch_id;
	public List<Message> messages;

	public MProfilerBatch() {
		batch_id = UUID.randomUUID();
		messages = new LinkedList<Message>();
	}

	public boolean hasMessages() {
		return messages != null && messages.size() > 0;
	}
}
