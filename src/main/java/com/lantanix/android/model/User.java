package com.lantanix.android.model;

import android.text.TextUtils;

/**
 * A user identified by email, display name and server user id.
 */
public class User {
    private String email;
    private String name;
    private String userId;

    public User(String email, String name, String userId) {
        this.email = email;
        this.name = name;
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * @return the name, or the email when the name is empty
     */
    public String getDisplayableName() {
        return !TextUtils.isEmpty(name) ? name : email;
    }
}
