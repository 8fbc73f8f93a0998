/*
 * Callback that receives a popup's request code when it is dismissed.
 */
package com.zenrarex.android.airbee.util;

public interface PopupDialogListener {
	void onDismissListener(int requestCode);
}
