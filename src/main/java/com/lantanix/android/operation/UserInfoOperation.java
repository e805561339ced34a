/*
 * Fetches the signed-in user's account details through MobCom and caches them in the app's shared
 * preferences. getUserInfo stores the caller's callback and starts the request; onMCUserInfoCB
 * writes the values only on success, then notifies once.
 */
package com.lantanix.android.operation;

import android.content.SharedPreferences;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;

public class UserInfoOperation implements MobCom.MCUserInfoCB {

    public interface UserInfoCB {
        /**
         * Event fired when retrieving the user information completes.
         */
        public void onUserInfoComplete();
    };

    private UserInfoCB callback;


    /**
     * Retrieve the user information
     */
    public void getUserInfo(UserInfoCB userInfoCB) {
        callback = userInfoCB;
        MobCom comLib = MobComHolder.getMobComInst();
        comLib.getUserInfo(this);
    }

    @Override
    public void onMCUserInfoCB(MobCom.UserInfo userInfo, int errorCode, String errorMsg) {
        if (userInfo != null && errorCode == 0) {
            SharedPreferences prefs = Common.getSharedPreferences(HTApplication.getAppContext());

            SharedPreferences.Editor edit = prefs.edit();

            edit.putString("LantaNix.userId", userInfo.userID);
            edit.putString("LantaNix.accountType", userInfo.accountType);
            edit.putString("LantaNix.accountTypeName", userInfo.accountTypeName);
            edit.putBoolean("LantaNix.upgradable", userInfo.upgradable);
            edit.putLong("LantaNix.maxStorage", userInfo.maxStorage);

            // commit() writes synchronously, so the values are saved before the callback runs.
            edit.commit();
        }
        // The callback fires on failure too. Clearing it afterwards stops a repeat completion from
        // notifying twice.
        if (callback != null) {
            callback.onUserInfoComplete();
            callback = null;
        }
    }
}
