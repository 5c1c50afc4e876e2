/*
 * Loads the messages bundle once, when the class initializes, and returns the text stored under
 * each key.
 */
package jp.bratenor.fortune.seeker;

import java.util.ResourceBundle;

/**
 * 画面の文字列をmessages.propertiesから読む。
 */
public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("jp.bratenor.fortune.seeker.messages");

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
