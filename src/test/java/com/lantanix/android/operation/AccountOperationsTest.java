package com.lantanix.android.operation;

import static com.lantanix.android.StandInServerRule.await;
import static com.lantanix.android.StandInServerRule.createUser;
import static com.lantanix.android.StandInServerRule.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lantanix.android.Common;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.policies.model.PolicyPinMaxAttempts;
import com.lantanix.android.policies.model.PolicyPinRequired;
import com.lantanix.android.policies.model.PolicySendControlExpiration;
import com.lantanix.android.util.HTServerException;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AccountOperationsTest {
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aNewAccountLogsInAndAWrongPasswordOrTakenEmailIsRefused() throws Exception {
        assertEquals(0, createUser("Ann", "Lee", "ann@example.com", "first pass").getErrorCode());
        assertEquals(MobCom.ERROR_ACCOUNT_ALREADY_EXISTS, createUser("Ann", "Lee", "ann@example.com", "other").getErrorCode());

        HTServerException wrong = login("ann@example.com", "not it");
        assertEquals(MobCom.ERROR_USER_NOT_FOUND, wrong.getErrorCode());
        assertEquals("The email or password is incorrect", wrong.getMessage());
        assertFalse(Common.isLoggedIn(context));

        assertEquals(0, login("ann@example.com", "first pass").getErrorCode());
        assertTrue(Common.isLoggedIn(context));
        assertEquals("ann@example.com", Common.getLoggedInUsername(context));
    }

    @Test
    public void userInfoReadsTheAccountBack() throws Exception {
        rule.signUpAndLogIn("bob@example.com", "pass");
        final CountDownLatch done = new CountDownLatch(1);
        new UserInfoOperation().getUserInfo(new UserInfoOperation.UserInfoCB() {
            @Override
            public void onUserInfoComplete() {
                done.countDown();
            }
        });
        await(done);

        SharedPreferences prefs = Common.getSharedPreferences(context);
        assertEquals(Common.Preferences.ACCOUNT_TYPE_BASIC, prefs.getString("LantaNix.accountType", null));
        assertEquals("Lite", prefs.getString("LantaNix.accountTypeName", null));
        assertEquals(2L * 1024 * 1024 * 1024, prefs.getLong("LantaNix.maxStorage", 0));
        assertEquals(rule.server.state().getJSONObject("accounts").getJSONObject("bob@example.com").getString("id"),
                prefs.getString("LantaNix.userId", null));
    }

    @Test
    public void aResetPasswordIsTheOneTheNextLoginNeeds() throws Exception {
        assertEquals(0, createUser("Cy", "Doe", "cy@example.com", "old pass").getErrorCode());
        final boolean[] ok = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        new ResetPasswordOperation().resetPassword("cy@example.com", new ResetPasswordOperation.ResetCallback() {
            @Override
            public void onResetPasswordSuccess() {
                ok[0] = true;
                done.countDown();
            }

            @Override
            public void onResetPasswordFail(HTServerException exception) {
                done.countDown();
            }
        });
        await(done);
        assertTrue(ok[0]);

        assertEquals(MobCom.ERROR_USER_NOT_FOUND, login("cy@example.com", "old pass").getErrorCode());
        String mailed = rule.server.lastMail("cy@example.com").getString("password");
        assertEquals(0, login("cy@example.com", mailed).getErrorCode());
    }

    @Test
    public void theLoginReadsTheAccountsPoliciesIntoPolicyManager() throws Exception {
        assertEquals(0, createUser("Di", "Fox", "di@example.com", "pass").getErrorCode());
        JSONObject policies = rule.server.state().getJSONObject("accounts").getJSONObject("di@example.com").getJSONObject("policies");
        policies.put("PinRequiredPolicy", new JSONObject().put("value", true));
        policies.put("PinMaxAttemptsPolicy", new JSONObject().put("value", 3));
        policies.put("SendFileExpirationPolicy", new JSONObject().put("value", true).put("userOverride", false).put("expiration", 1440));

        // LoginOperation reports the login once PolicyManager has refreshed the policies.
        assertEquals(0, login("di@example.com", "pass").getErrorCode());

        PolicyManager policyManager = PolicyManager.getInstance();
        assertTrue(policyManager.getPolicy(PolicyPinRequired.class).isPinRequired());
        assertEquals(3, policyManager.getPolicy(PolicyPinMaxAttempts.class).getPinMaxAttempts());
        assertEquals(1440, policyManager.getPolicy(PolicySendControlExpiration.class).getExpirationInMinutes());
        assertTrue(policyManager.getPolicy(PolicySendControlExpiration.class).isEnabled());
    }
}
