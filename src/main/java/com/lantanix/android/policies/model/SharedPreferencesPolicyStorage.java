/*
 * Persists policies in a private SharedPreferences file named Policies, one entry per policy,
 * keyed by the decimal text of the policy id's ordinal and holding the JSON from Policy.serialize.
 * load reads every entry back through PolicyFactory.createFromJSON, which picks the class from the
 * policyId inside the JSON, not from the key. Storing a second policy with the same id replaces
 * the earlier entry.
 */
package com.lantanix.android.policies.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.lantanix.android.policies.IPolicyStorage;
import com.lantanix.android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SharedPreferencesPolicyStorage implements IPolicyStorage {

    private static final String TAG =
            SharedPreferencesPolicyStorage.class.getSimpleName();

    private static final String PREFS_NAME = "Policies";

    /** Reference to {@link SharedPreferences} object */
    private final SharedPreferences mSharedPrefs;

    public SharedPreferencesPolicyStorage(Context context) {
        mSharedPrefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    //
    // IPolicyStorage overrides
    //

    @Override
    public void store(Policy policy) throws IllegalArgumentException {
        // Create new JSON object
        JSONObject json = new JSONObject();

        try {
            // Serialize
            policy.serialize(json);
            mSharedPrefs.edit()
                .putString(String.valueOf(policy.getId()), json.toString())
                .commit();

        } catch (Throwable e) {
            // Any error from serializing or writing is logged and wrapped, so callers see only
            // IllegalArgumentException with the original as its cause.
            Log.e(TAG, "Serialize error: " + e);
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public List<Policy> load() throws IllegalStateException {
        List<Policy> policies = new ArrayList<Policy>();

        // Get all
        Map<String, ?> all = mSharedPrefs.getAll();

        // Iterate
        JSONObject json;
        String key, jsonString;
        for (Iterator<String> iterator = all.keySet().iterator();
             iterator.hasNext(); ) {
            // Extract raw JSON string
            key = iterator.next();
            // The cast assumes every entry in the file is a String; any other value fails here and
            // ends the load.
            jsonString = (String)all.get(key);

            try {
                // Create JSON object
                json = new JSONObject(jsonString);

                // Deserialize
                Policy policy = PolicyFactory.createFromJSON(json);
                Log.d(TAG, "Deserialized policy: " + policy);
                policies.add(policy);

            } catch (Throwable e) {
                Log.e(TAG, "Deserialize error: " + e);
                // One bad entry aborts the whole load and discards policies already read; this
                // exception carries no cause, only the log line above.
                throw new IllegalStateException();
            }
        }

        // Empty when nothing has been stored yet.
        return policies;
    }
}
