/*
 * Drives a full paid purchase from the plans screen and checks both the server's and the app's
 * side of it. A SellingStore replaces the billing helper inside the IAPManager singleton, so
 * pressing Buy completes at once with a purchase the store remembers. The rule's server accepts a
 * purchase report only when its JSON and signature match one the store sold. Once the screen's
 * session settles, the test checks the account on the server and in preferences, then the
 * confirming overlay, the success screen and its Get started button.
 */
package com.lantanix.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.ui.iap.IAPOverlayActivity;
import com.lantanix.android.ui.iap.IAPProductPurchaseSuccessfulFragment;
import com.lantanix.android.ui.iap.IAPProductsActivity;
import com.linearlistview.LinearListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    /**
     * A store that sells, for this test only: the billing stand-in answers unpaid, so the test
     * puts this subclass in the place where IabHelperHolder keeps the helper it has set up. It
     * remembers what it sold, so that the server stand-in can ask it about a purchase report.
     */
    static class SellingStore extends IabHelper {
        /**
         * Keyed by each purchase's original JSON and holding the signature it was sold with; the
         * server's check looks a report up here.
         */
        final Map<String, String> sold = new HashMap<>();

        SellingStore(Context context) {
            super(context, null);
        }

        @Override
        public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                       OnIabPurchaseFinishedListener listener, final String extraData) {
            // The JSON carries the requested sku, so the purchase the server records names the
            // product whose buy button was pressed, here pro_monthly.
            final String json = "{\"orderId\":\"order-1\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-1\"}";
            final String signature = "receipt-1";
            // Recorded before the listener runs, so the sale is already known when the app reports
            // it, even if it reports from inside the callback.
            sold.put(json, signature);
            // Answers synchronously with an OK result, and the Purchase's getters return the same
            // order id, token, sku and signature as the JSON, with extraData echoed back as the
            // payload.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchased"), new Purchase() {
                @Override public String getItemType() { return "inapp"; }
                @Override public String getOrderId() { return "order-1"; }
                @Override public String getSku() { return sku; }
                @Override public String getDeveloperPayload() { return extraData; }
                @Override public String getToken() { return "token-1"; }
                @Override public String getOriginalJson() { return json; }
                @Override public String getSignature() { return signature; }
            });
        }

        @Override
        public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
            // Consumption succeeds at once, so the flow after a purchase goes on without waiting.
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed"));
        }
    }

    @Test
    public void aPaidPurchaseIsReportedToTheServerAndTheSuccessScreenShowsThePlan() throws Exception {
        SellingStore store = new SellingStore(RuntimeEnvironment.getApplication());
        // The helper is swapped through reflection before the plans screen opens, so the purchase
        // started by its buy button reaches this store.
        ReflectionHelpers.setField(ReflectionHelpers.getField(IAPManager.getInstance(), "mIabHelperHolder"), "mHelper", store);
        // A report passes only when its signature equals the one recorded for that exact JSON; for
        // a JSON never sold, get returns null and equals yields false.
        rule.server.store = (json, signature) -> signature.equals(store.sold.get(json));

        IAPProductsActivity plans = PlansTest.openPlans(rule);
        PlansTest.row(plans).findViewById(R.id.iap_product_buy).performClick();
        PlansTest.settle(plans);

        JSONObject account = rule.server.state().getJSONObject("accounts").getJSONObject(PlansTest.EMAIL);
        assertEquals("PRO", account.getString("type"));
        assertEquals("pro_monthly", account.getJSONArray("purchases").getJSONObject(0).getString("productId"));
        assertEquals("PRO", Common.getSharedPreferences(plans).getString(Common.Preferences.KEY_ACCOUNT_TYPE, null));

        Intent overlay = shadowOf(plans).getNextStartedActivity();
        assertEquals(IAPOverlayActivity.class.getName(), overlay.getComponent().getClassName());
        IAPOverlayActivity confirming = Robolectric.buildActivity(IAPOverlayActivity.class, overlay).setup().get();
        // Once set up, the overlay finishes on its own with RESULT_OK, so it needs no input from
        // the test.
        assertTrue(confirming.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirming).getResultCode());

        Fragment success = plans.getFragmentManager().findFragmentById(R.id.container2);
        assertTrue(success instanceof IAPProductPurchaseSuccessfulFragment);
        // The success fragment sits in the second container, and the first one is left empty.
        assertNull(plans.getFragmentManager().findFragmentById(R.id.container));
        View screen = success.getView();
        assertEquals("Thank you! Your Lantanix account is now upgraded.", PlansTest.text(screen, R.id.iap_purchased_plan_info));
        LinearListView details = screen.findViewById(R.id.iap_purchased_plan_details);
        assertEquals("100 GB of storage", PlansTest.text(details.getChildAt(0), R.id.iap_details_entry_text));

        screen.findViewById(R.id.iap_get_started_button).performClick();
        assertTrue(plans.isFinishing());
    }
}
