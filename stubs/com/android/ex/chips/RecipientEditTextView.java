// Stand-in for com.android.ex.chips.RecipientEditTextView from AOSP's chips library (not served by
// any registry): a recipients field whose "chips" are plain RFC 822 text tokens ("Name <address>, "),
// with a dropdown of recent recipients and of matching contacts.
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.recipientchip.AllContactsAdapter;
import com.android.ex.chips.recipientchip.RecentEmailAdapter;
import com.lantanix.android.R;
import com.lantanix.android.db.MRUDBHelper;

import java.util.ArrayList;
import java.util.List;

public class RecipientEditTextView extends MultiAutoCompleteTextView {

    // In MRUDBHelper.ALL_COLUMNS order, which the adapters and RecipientEntry read by position;
    // the row's _id comes last because CursorAdapter needs a column of that name.
    private static final String[] CONTACT_COLUMNS = { Email.CONTACT_ID, Contacts.DISPLAY_NAME, Email.ADDRESS,
            Contacts.PHOTO_THUMBNAIL_URI, Email._ID };
    private static final String[] FROM = { Contacts.DISPLAY_NAME, Email.ADDRESS };
    private static final int[] TO = { android.R.id.title, android.R.id.text1 };

    private RecentEmailAdapter mRecentAdapter;
    private AllContactsAdapter mContactsAdapter;
    private boolean mShrinkOnFocusLoss = true;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When true (the default) the field shows a single line while it does not have focus.
     */
    public void setOnFocusListShrinkRecipients(boolean shrink) {
        mShrinkOnFocusLoss = shrink;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (mShrinkOnFocusLoss) {
            setMaxLines(focused ? Integer.MAX_VALUE : 1);
        }
    }

    /**
     * Sets up the dropdown: typed text is completed from the contacts' e-mail addresses, and a
     * picked recipient is stored as recently used.
     */
    public void initDefaultList() {
        mRecentAdapter = new RecentEmailAdapter(getContext(), R.layout.chips_recipient_dropdown_item, null, FROM, TO, 0);
        mContactsAdapter = new AllContactsAdapter(getContext(), R.layout.chips_recipient_dropdown_item, null, FROM, TO, 0);
        mContactsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return queryContacts(constraint);
            }
        });
        setAdapter(mContactsAdapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecipientEntry entry = RecipientEntry.constructEntryFromCursor((Cursor) getAdapter().getItem(position));
                // The header row of the recent list has an empty address.
                if (!TextUtils.isEmpty(entry.getDestination())) {
                    MRUDBHelper.addContact(entry);
                }
            }
        });
    }

    private Cursor queryContacts(CharSequence constraint) {
        Uri uri = TextUtils.isEmpty(constraint) ? Email.CONTENT_URI
                : Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(constraint.toString()));
        return getContext().getContentResolver().query(uri, CONTACT_COLUMNS, null, null, Contacts.DISPLAY_NAME);
    }

    /**
     * Opens the dropdown at the end of the field: the recent recipients under their header, or
     * all contacts when nobody was picked yet.
     */
    public void showContactList() {
        requestFocus();
        setSelection(length());
        if (MRUDBHelper.getRowCount() > 0) {
            mRecentAdapter.changeCursor(MRUDBHelper.getCursorWithFirstDummy());
            setAdapter(mRecentAdapter);
        } else {
            mContactsAdapter.changeCursor(queryContacts(null));
            setAdapter(mContactsAdapter);
        }
        showDropDown();
    }

    @Override
    protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
        // Typing always searches the contacts, also after showContactList showed the recent list.
        if (getAdapter() != mContactsAdapter) {
            setAdapter(mContactsAdapter);
        }
        super.performFiltering(text, start, end, keyCode);
    }

    @Override
    protected void replaceText(CharSequence text) {
        // The recent list's header row converts to a token without address and adds nothing.
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
        if (tokens.length > 0 && !TextUtils.isEmpty(tokens[0].getAddress())) {
            super.replaceText(text);
        }
    }

    /**
     * Returns the addresses of all recipients in the field, in order.
     */
    public List<String> getEmailList() {
        List<String> emails = new ArrayList<String>();
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(getText())) {
            emails.add(token.getAddress());
        }
        return emails;
    }

    /**
     * Removes every recipient whose address equals the given one, ignoring case.
     */
    public void removeChip(String email) {
        rewriteRecipients(email);
    }

    /**
     * Completes the text still being typed into a recipient, like one picked from the dropdown.
     */
    public void flushEmails() {
        rewriteRecipients(null);
    }

    private void rewriteRecipients(String removedEmail) {
        StringBuilder text = new StringBuilder();
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(getText())) {
            if (!token.getAddress().equalsIgnoreCase(removedEmail)) {
                // A bare address is written without the angle brackets Rfc822Token adds.
                text.append(TextUtils.isEmpty(token.getName()) ? token.getAddress() : token.toString()).append(", ");
            }
        }
        setText(text);
        setSelection(text.length());
    }
}
