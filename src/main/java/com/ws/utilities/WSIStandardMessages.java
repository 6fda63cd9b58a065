package com.ws.utilities;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The server's message catalogue, WSIStandardMessages.properties beside this class.
 */
public final class WSIStandardMessages {

	/**
	 * Loaded once with the class. If the bundle is missing, the class fails to initialise and no
	 * message can be had.
	 */
	private static final ResourceBundle mMessages = ResourceBundle.getBundle("com.ws.utilities.WSIStandardMessages");

	private WSIStandardMessages() {
	}

	/**
	 * The message of that key with its {n} places filled from args; an unknown key comes back as
	 * the key itself.
	 */
	public static String getMessage(String key, Object[] args) {
		try {
			// MessageFormat treats a single quote as an escape, so the texts must double an
			// apostrophe.
			return MessageFormat.format(mMessages.getString(key), args);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
