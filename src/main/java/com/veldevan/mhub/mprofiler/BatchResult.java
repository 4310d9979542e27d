/*
 * Plain public fields for a batch response, repeating the batch's identifying fields and adding
 * Id, CreatedOn and IsValid.
 */
package com.veldevan.mhub.mprofiler;

/**
 * Batch response POJO 
 * 
 */
public class BatchResult {

	public String Id;
	public String BatchId;
	public String DeviceId;
	public String Username;
	public String Start;
	public String End;
	public String DeviceName;
	public String TripId;
	public String CreatedOn;
	public boolean ContainsTripEnd;
	public boolean ContainsTripStart;
	public boolean IsValid;

}
