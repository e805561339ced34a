package com.lantanix.android.ui.send;

import com.lantanix.android.util.Util;

import java.util.Collection;

/**
 * Joins and splits recipient lists; whitespace around the separators is dropped when parsing.
 */
public class RecipientsHelper
{
	final public static String RECIPIENTS_SEPARATOR_REGEX = "\\s*,\\s*";
	final public static String RECIPIENTS_SEPARATOR = ", ";

	/**
	 * Generates a String in the form [recipient1][RECIPIENTS_SEPARATOR][recipient2]...[recipientN]
	 *
	 * @param recipients collections of recipients
	 * @return string representation of the recipients
	 */
	public static String collectionToString(Collection<String> recipients)
	{
		StringBuilder buffer = new StringBuilder(100);
		String sep = "";
		// The separator goes before every recipient except the first. An empty collection gives
		// "".
		for (String recipient : recipients)
		{
			buffer.append(sep).append(recipient);
			sep = RECIPIENTS_SEPARATOR;
		}
		return buffer.toString();
	}

	public static String[] parseRecipients(String recipientsString) throws IllegalArgumentException
	{
		String[] recipients = recipientsString.split(RECIPIENTS_SEPARATOR_REGEX);
		for (String recipient : recipients)
		{
			if (recipient == null || "".equals(recipient))
			{
				throw new IllegalArgumentException();
			}
			if (!Util.isValidEmail(recipient))
			{
				throw new IllegalArgumentException();
			}
		}
		return recipients;
	}
}
