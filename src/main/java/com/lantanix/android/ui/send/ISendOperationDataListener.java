/*
 * Callbacks for validating, saving and updating send data; validation rejects by throwing
 * IllegalArgumentException.
 */
package com.lantanix.android.ui.send;

public interface ISendOperationDataListener
{
	public void onValidateRequest(SendOperationData newData) throws IllegalArgumentException;
	public void onSaveRequest(SendOperationData data);
	public void onUpdate(SendOperationData data);
}
