/*
 * Exposes the shared send data, a change notification that EditPasswordDialog calls after editing
 * it, and listener registration.
 */
package com.lantanix.android.ui.send;

public interface ISendOperationDataProvider
{
	public SendOperationData getSendOperationData();
	public void notifyDataChanged();

	public void addSendOperationDataListener(ISendOperationDataListener listener);
	public void removeSendOperationDataListener(ISendOperationDataListener listener);
}
