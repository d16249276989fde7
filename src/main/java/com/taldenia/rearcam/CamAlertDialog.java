package com.taldenia.rearcam;

import android.app.AlertDialog;
import android.content.Context;

public class CamAlertDialog {
	/**
	 * An AlertDialog.Builder whose dialog can be marked as an error.
	 */
	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}

		/**
		 * An error dialog shows the alert icon.
		 */
		public Builder setIsError(boolean isError) {
			if (isError)
				setIcon(android.R.drawable.ic_dialog_alert);
			return this;
		}
	}
}
