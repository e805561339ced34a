/*
 * Collects column values into a ContentValues while leaving out nulls and, for Integer, Short,
 * Long, Float and Double, the value -1, so those keys stay unset rather than being written.
 * Callers fill it through the put overloads and then read the underlying object with
 * getContentValues.
 */
package com.lantanix.android.util;

import android.content.ContentValues;

/**
 * Wrapper class around {@link android.content.ContentValues} that skips null values,
 * and -1 for the numeric types other than Byte.
 */ 
public class UnsetNullContentValues {

    private ContentValues cv;

    public UnsetNullContentValues(int size) {
        cv = new ContentValues(size);
    }

    public ContentValues getContentValues() {
        // Returns the held instance itself, so later puts remain visible through it.
        return cv;
    }

    /**
     * A Byte of -1 is stored; only null is skipped for this type.
     */
    public void put(String key, Byte value) {
        if (value != null) {
            cv.put(key, value);
        }
    }

    public void put(String key, Integer value) {
        // The boxed value is unboxed for the comparison, so put("id", -1) leaves "id" unset while
        // put("id", 0) stores 0.
        if (value != null && value != -1) {
            cv.put(key, value);
        }
    }

    public void put(String key, Float value) {
        // Compared as -1.0f, so -1.5f is still stored.
        if (value != null && value != -1) {
            cv.put(key, value);
        }
    }

    public void put(String key, Short value) {
        if (value != null && value != -1) {
            cv.put(key, value);
        }
    }

    public void put(String key, byte[] value) {
        if (value != null) {
            cv.put(key, value);
        }
    }

    public void put(String key, String value) {
        if (value != null) {
            cv.put(key, value);
        }
    }

    public void put(String key, Double value) {
        if (value != null && value != -1) {
            cv.put(key, value);
        }
    }

    public void put(String key, Long value) {
        if (value != null && value != -1) {
            cv.put(key, value);
        }
    }

    public void put(String key, Boolean value) {
        if (value != null) {
            cv.put(key, value);
        }
    }
}
