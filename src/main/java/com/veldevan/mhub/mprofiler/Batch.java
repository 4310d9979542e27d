/*
 * Holds one upload batch: device, user and trip identifiers, start and end strings, trip start and
 * end flags, and a list of messages, all under a random batch id.
 */
package com.veldevan.mhub.mprofiler;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Batch POJO with required identifying information and messages
 */
public class Batch {

	public Boolean ForceSimplifiedProcessing;
	public String DeviceId;
	public List<Message> Events;
	public String Start;
	public String End;
	public String Username;
	public String DeviceName;
	public String TripId;
	public boolean ContainsTripEnd = false;
	public boolean ContainsTripStart = false;
	public String batch_id;

	public Batch() {
		batch_id = UUID.randomUUID().toString();
		Events = new LinkedList<Message>();
	}

	public void addMessage(Message message) {
		Events.add(message);
	}

	public boolean hasMessages() {
		return Events.size() > 0;
	}

	public void clearMessages() {
		// A fresh id is issued along with the clear, so a refilled batch does not reuse the id of
		// the messages just dropped.
		batch_id = UUID.randomUUID().toString();
		Events.clear();
	}
}
