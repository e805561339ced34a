package com.lantanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lantanix.android.db.DBManager;
import com.lantanix.android.libmobcom.StandInServer;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.operation.CreateUserOperation;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.operation.LoginOperation;
import com.lantanix.android.operation.ShareFolderOperation;
import com.lantanix.android.operation.UserInfoOperation;
import com.lantanix.android.util.HTServerException;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server stand-in on a free port for one test and points the app at it through its own
 * server setting; helpers to wait for the app's callbacks and to sign up and log in.
 */
public class StandInServerRule extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        forgetSingletons();
        server = new StandInServer(0, null);
        Common.setAPIServerURL(RuntimeEnvironment.getApplication(), server.getUrl());
    }

    @Override
    protected void after() {
        server.stop();
        forgetSingletons();
    }

    /**
     * The app's singletons outlive a test in Robolectric's sandbox together with the context they
     * were made with; each test makes them anew with its own application.
     */
    private static void forgetSingletons() {
        ReflectionHelpers.setStaticField(MobComHolder.class, "instance", null);
        ReflectionHelpers.setStaticField(DBManager.class, "inst", null);
    }

    /** Waits for the latch while the main looper runs, as the app's callbacks may post to it. */
    public static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!latch.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no answer in time");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static HTServerException createUser(String first, String last, String email, String password) throws InterruptedException {
        final HTServerException[] result = new HTServerException[1];
        final CountDownLatch done = new CountDownLatch(1);
        new CreateUserOperation(first, last, email, password, new CreateUserOperation.CreateUserCB() {
            @Override
            public void onCreateUserComplete(HTServerException hse) {
                result[0] = hse;
                done.countDown();
            }
        }).createUser();
        await(done);
        return result[0];
    }

    public static HTServerException login(String email, String password) throws InterruptedException {
        final HTServerException[] result = new HTServerException[1];
        final CountDownLatch done = new CountDownLatch(1);
        new LoginOperation().login(email, password, MobCom.AuthMode.AUTH_MAN, new LoginOperation.LoginCB() {
            @Override
            public void onLoginUseAuthServer(MobCom.AuthMode mode, String starterSignOnUrl, String completionUrl) {
                fail("no company sign-in expected");
            }

            @Override
            public void onLoginComplete(HTServerException exception) {
                result[0] = exception;
                done.countDown();
            }
        });
        await(done);
        return result[0];
    }

    /** Shares a folder through ShareFolderOperation, as the share screens do. */
    public static void share(long folderId, List<String> emails, SRTShare.Permission permission) throws InterruptedException {
        final CountDownLatch shared = new CountDownLatch(1);
        new ShareFolderOperation(folderId, emails, "", permission, new ShareFolderOperation.ShareCB() {
            @Override
            public void onFolderShareSuccess() {
                shared.countDown();
            }

            @Override
            public void onFolderShareFailure(HTServerException ex) {
            }
        }).start();
        await(shared);
    }

    /**
     * Signs up through CreateUserOperation, logs in through LoginOperation and reads the account's
     * info through UserInfoOperation, as the login screen does.
     */
    public void signUpAndLogIn(String email, String password) throws InterruptedException {
        assertEquals(0, createUser("Ann", "Lee", email, password).getErrorCode());
        assertEquals(0, login(email, password).getErrorCode());
        final CountDownLatch done = new CountDownLatch(1);
        new UserInfoOperation().getUserInfo(new UserInfoOperation.UserInfoCB() {
            @Override
            public void onUserInfoComplete() {
                done.countDown();
            }
        });
        await(done);
    }
}
