/*
 * Opens the plans screen as a user would and checks what it lists and how a purchase ends when
 * billing is unavailable. openPlans, slide, settle, row and text are shared with PaidPurchaseTest.
 * openPlans seeds one product on the rule's server, logs an account in and walks from the start
 * screen through the folders drawer. slide and settle advance the main looper so that the drawer's
 * animation and the screen's session finish before any assertion. settle must follow every action
 * that starts session work, such as pressing Buy.
 */
package com.lantanix.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.iap.IAPErrorDialog;
import com.lantanix.android.ui.iap.IAPProductsActivity;
import com.linearlistview.LinearListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    static final String EMAIL = "ann@example.com";

    @Rule
    public StandInServerRule rule = new StandInServerRule();

    /**
     * Logs a Lite account in, offers one plan on the server and goes from the start to the plans
     * screen through the drawer of the folders screen, waiting for the products to load.
     */
    static IAPProductsActivity openPlans(StandInServerRule rule) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The product's id goes under the key productID, with a recurrence and two detail lines;
        // row relies on it being the only product.
        rule.server.state().getJSONArray("products").put(new JSONObject().put("productID", "pro_monthly")
                .put("recurrence", "Monthly").put("details", new JSONArray().put("100 GB of storage").put("Send controls")));
        rule.signUpAndLogIn(EMAIL, "secret");
        // The start screen's setup starts the folders screen, which is then built from the intent
        // it recorded.
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        DrawerLayout drawer = folders.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        // The drawer moves only while the looper and computeScroll are driven, so it is slid fully
        // open before its items are clicked.
        slide(drawer);
        View plansItem = folders.findViewById(R.id.nav_item_iap);
        assertEquals(View.VISIBLE, plansItem.getVisibility());
        plansItem.performClick();
        // The drawer starts its pick with startActivityIfNeeded once it has closed, which
        // Robolectric does not record; the pick is read where the drawer keeps it until then.
        Intent plans = ReflectionHelpers.getField(folders, "nextActivity");
        // The second slide lets the drawer finish closing, which the next assertion checks.
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(IAPProductsActivity.class.getName(), plans.getComponent().getClassName());
        IAPProductsActivity activity = Robolectric.buildActivity(IAPProductsActivity.class, plans).setup().get();
        settle(activity);
        return activity;
    }

    /** Runs the drawer's slide as the frames of its animation would. */
    private static void slide(DrawerLayout drawer) {
        // Sixty 16 ms steps advance about 960 ms of looper time, and each step calls computeScroll
        // so the drawer moves as it would at that frame.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /** Waits while the plans screen's session works (its steps answer on the main looper). */
    static void settle(IAPProductsActivity activity) throws InterruptedException {
        // Polls on wall-clock time with 10 ms sleeps for up to 15000 ms, idling the looper on each
        // pass so that answers posted by the session run; if the session is still busy at the
        // deadline, the test fails.
        for (long end = System.currentTimeMillis() + 15000; activity.requestSession().isOperationInProgress(); Thread.sleep(10)) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        // One more idle runs whatever the last step posted after the session stopped being busy.
        ShadowLooper.idleMainLooper();
    }

    static View row(IAPProductsActivity activity) {
        ListView list = activity.findViewById(R.id.iap_product_list);
        // Exactly one row is expected, matching the single product that openPlans puts on the
        // server.
        assertEquals(1, list.getChildCount());
        return list.getChildAt(0);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theDrawerLeadsToThePlansWhichListTheServersProductsWithTheirDetails() throws Exception {
        IAPProductsActivity plans = openPlans(rule);
        assertEquals("Plans", plans.getActionBar().getTitle());
        View row = row(plans);
        assertEquals("pro_monthly", text(row, R.id.iap_product_title));
        assertEquals("Monthly", text(row, R.id.iap_product_recurrence));
        LinearListView details = row.findViewById(R.id.iap_product_details);
        // Details start hidden; the switcher shows them and changes its own label to Fewer
        // details.
        assertEquals(View.GONE, details.getVisibility());

        row.findViewById(R.id.iap_product_details_switcher).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("100 GB of storage", text(details.getChildAt(0), R.id.iap_details_entry_text));
        assertEquals("Send controls", text(details.getChildAt(1), R.id.iap_details_entry_text));
        assertEquals("Fewer details", text(row, R.id.iap_product_details_switcher));
    }

    @Test
    public void aPurchaseThroughTheUnpaidStoreEndsWithTheErrorDialogAndTheAccountStaysLite() throws Exception {
        IAPProductsActivity plans = openPlans(rule);
        // With the billing helper left as it was set up, buying fails and the screen shows an
        // error dialog tagged with the dialog class's name.
        row(plans).findViewById(R.id.iap_product_buy).performClick();
        settle(plans);

        IAPErrorDialog dialog = (IAPErrorDialog) plans.getFragmentManager().findFragmentByTag(IAPErrorDialog.class.getName());
        View window = dialog.getDialog().getWindow().getDecorView();
        assertEquals("IAPException", text(window, R.id.title));
        assertTrue(((TextView) ((ViewGroup) window.findViewById(R.id.content)).getChildAt(0)).getText().toString()
                .contains("PURCHASE_FLOW_FAILURE_BILLING_UNAVAILABLE"));
        // The neutral button dismisses the dialog, and the idle lets the fragment's removal
        // complete before isAdded is checked.
        window.findViewById(R.id.neutral_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
        JSONObject account = rule.server.state().getJSONObject("accounts").getJSONObject(EMAIL);
        // The failed purchase leaves the account's type at BAS on the server and records no
        // purchases.
        assertEquals("BAS", account.getString("type"));
        assertFalse(account.has("purchases"));
        assertFalse(plans.isFinishing());
    }
}
