/*
 * Holds a contact's display name and email address, built directly, from an address alone (used as
 * both fields) or from the current row of an Android contacts email cursor. Equality and the hash
 * both use the two fields, and toString shows only the address.
 */
package com.lantanix.android.model;

import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Makes a screen friendly version of an email contact.
 *
 */
public class Contact
{
    private String displayName;
    private String email;

    public Contact()
    {
    }

    public Contact(String displayName, String email)
    {
        this.displayName = displayName;
        this.email = email;
    }

    /**
     * Because the address doubles as the name, this contact equals another only if that one's
     * display name is also the address.
     */
    public Contact(String email)
    {
        this.displayName = email;
        this.email = email;
    }

    /**
     * Reads whatever row the cursor is on, so it must already be positioned; getColumnIndexOrThrow
     * throws IllegalArgumentException if the projection lacks the display-name or data column.
     */
    public Contact(Cursor cursor)
    {
        this.displayName = cursor
                .getString(cursor
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
        this.email = cursor.getString(cursor
                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getEmail()
    {
        return email;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = true;

        if (this == o)
        {
            result = true;
        }
        else if (o instanceof Contact)
        {
            Contact contact = (Contact) o;
            result = this.email.equals(contact.getEmail()) && this.displayName.equals(contact.getDisplayName());
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        // Views that rely on toString show the address, never the display name.
        return email;
    }
}
