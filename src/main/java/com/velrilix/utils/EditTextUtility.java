package com.velrilix.utils;

import android.widget.EditText;

/**
 * Checks on form fields.
 */
public class EditTextUtility {

	/**
	 * True when the field holds only blanks; the message is then set as the field's error.
	 */
	public static boolean isEmpty(EditText editText, String message) {
		if (editText.getText().toString().trim().length() == 0) {
			editText.setError(message);
			return true;
		}
		return false;
	}
}
