package com.lantanix.android.iap;

import com.lantanix.android.operation.UserInfoOperation;
import com.lantanix.android.policies.IOnPolicyChangeListener;
import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.policies.model.Policy;
import com.lantanix.android.util.Log;

import java.util.List;

/**
 * Implements refreshing user account details flow.
 * Refreshing the account is a group of the following operations:
 * <OL>
 *     <LI>1. Fetch user account information - THIS CLASS IS RESPONSILE FOR PERFORMING THIS TASK</LI>
 *     <LI>2. Fetch policies - THIS CLASS IS RESPONSILE FOR PERFORMING THIS TASK</LI>
 *     <LI>3. Fetch available in-app products and any unfinished purchases exiting on customer's account</LI>
 *     <LI>4. Start purchase product production process</LI>
 *     <LI>5. Launch purchase flow to purchase product</LI>
 *     <LI>6. Notify server about purchase (purchase confirmation)</LI>
 *     <LI>7. Consume product purchase (consume confirmation, so the product will be available for purchase again)</LI>
 * </OL>
 */
public class IAPTaskUserAccountRefresh {
    private static final String TAG = IAPTaskUserAccountRefresh.class.getSimpleName();

    /**
     * Synchronously fetches user details information from MobCom server.
     * @throws InterruptedException The executing threads was interrupted.
     */
    public void refreshUserInfo() throws InterruptedException {
        final Object lock = new Object();
        // Written only inside the lock, and it tells a real completion apart from a spurious
        // wakeup.
        final boolean[] userInfoRefreshed = new boolean[1]; //will notify whether user info fetch is completed
        final UserInfoOperation operation = new UserInfoOperation();

        Log.d(TAG, "Retrieving user info...");
        // The lock is held while the request starts, so a callback on another thread cannot notify
        // before this thread waits.
        synchronized (lock) {
            operation.getUserInfo(new UserInfoOperation.UserInfoCB() {
                @Override
                public void onUserInfoComplete() {
                    synchronized (lock) {
                        userInfoRefreshed[0] = true;
                        lock.notifyAll();
                    }
                }
            });
            while(!userInfoRefreshed[0]) {
                lock.wait();
            }
        }
        Log.d(TAG, "User info retrieved");
    }

    /**
     * Initiates fetching application policies from MobCom server.
     * Synchronously waits until the policies are fetched.
     * @throws InterruptedException The executing threads was interrupted.
     * @see IAPTaskUserAccountRefresh#refreshUserInfo()
     */
    public void refreshPolicies() throws InterruptedException {
        final Object lock = new Object();
        final boolean[] policiesRefreshed = new boolean[1]; //will notify whether policies fetch was completed
        Log.d(TAG, "Refreshing policies...");
        synchronized (lock) {
            // The listener is registered before the refresh starts. A change reported during
            // refreshAllPolicies therefore still wakes the waiter.
            PolicyManager.getInstance().addOnPolicyChangeListener(new IOnPolicyChangeListener() {
                @Override
                public void onPolicyChange(PolicyManager policyManager, List<Policy> list) {
                    synchronized (lock) {
                        policiesRefreshed[0] = true;
                        lock.notifyAll();
                    }
                }
            });
            PolicyManager.getInstance().refreshAllPolicies();
            // Loops until the listener has fired at least once, ignoring spurious wakeups.
            while (!policiesRefreshed[0]) {
                lock.wait();
            }
        }
        Log.d(TAG, "Policies refreshed");
    }

}
