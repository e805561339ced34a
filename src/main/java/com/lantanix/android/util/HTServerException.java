/*
 * Server error carrying a code, a message and a title; for non-zero codes, a null or empty message
 * and an empty title are filled from MobComErrorMsg.
 */
package com.lantanix.android.util;

import org.json.JSONException;
import org.json.JSONObject;

public class HTServerException extends Exception
{
    private static final long serialVersionUID = 1L;

    private String message;
    private int errorCode;
    private String title;


    public HTServerException(int code, String message)
    {
        this(code, message, null);
    }

    public HTServerException(int code, String message, String title)
    {
        this.errorCode = code;
        // Code 0 keeps the message as given; otherwise a null or empty message is replaced by the
        // lookup for that code.
        this.message = (code == 0 || (message != null && !message.isEmpty())) ? message : MobComErrorMsg.getErrorMsg(code);
        // For a non-zero code only an empty, non-null title is replaced; a null title stays null.
        this.title = (code != 0 && title != null && title.isEmpty()) ? MobComErrorMsg.getErrorTitle(code) : title;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getServerMessageFromJSON()
    {
        String ret = "";

        try
        {
            // The stored message itself is parsed as JSON; text that is not a JSON object, or that
            // lacks the "message" key, gives an empty string.
            JSONObject obj = new JSONObject(message);
            ret = obj.getString("message");
        }
        catch (JSONException e)
        {
            // We'll return empty string for now if the json is no good
        }

        return ret;
    }
}
