package com.talronex.bigslots.googleplay;

/**
 * Title and text of an alert that MessageHandler shows for SHOW_DIALOG.
 */
public class DialogMessage {
	public String title;
	public String message;
}
