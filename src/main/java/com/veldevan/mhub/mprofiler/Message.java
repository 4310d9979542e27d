/*
 * Represents one message to upload: an id, the unit it belongs to, a template number and a string
 * body. All fields except id are private and reached through getters and setters.
 */
package com.veldevan.mhub.mprofiler;

public class Message {

	public int id;
	private String unit_id;
	private int template_id;
	private String body;

	public Message(int id, String unit_id, int template_id, String body) {
		this.id = id;
		this.unit_id = unit_id;
		this.template_id = template_id;
		this.body = body;
	}

	/**
	 * This constructor leaves id at its default of 0 until setId is called.
	 */
	public Message(String unit_id, int template_id, String body) {
		this.unit_id = unit_id;
		this.template_id = template_id;
		this.body = body;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUnitId() {
		return this.unit_id;
	}

	public void setUnitId(String unit_id) {
		this.unit_id = unit_id;
	}

	public int getTemplateId() {
		return this.template_id;
	}

	public void setTemplateId(int template_id) {
		this.template_id = template_id;
	}

	public String getBody() {
		return body;
	}
}
