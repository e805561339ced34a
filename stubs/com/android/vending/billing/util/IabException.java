// Stand-in for com.android.vending.billing.util.IabException (Google Play billing helper, not
// reachable): the error a billing query can throw.
package com.android.vending.billing.util;

public class IabException extends Exception {
}
