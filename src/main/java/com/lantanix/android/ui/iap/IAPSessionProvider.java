/*
 * Lets a fragment obtain the IAPSession that its hosting activity supplies.
 */
package com.lantanix.android.ui.iap;

import com.lantanix.android.iap.IAPSession;

public interface IAPSessionProvider {

    public IAPSession requestSession();
}
