/*
 * Shows a delete confirmation for clearing the done tasks. newInstance stores the caller's
 * listener directly in the fragment. onCreateDialog builds an alert whose positive button calls
 * that listener. Cancel only dismisses the dialog.
 */
package com.ixtator.eisentasks.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixtator.eisentasks.R;

import java.io.Serializable;

import roboguice.fragment.RoboDialogFragment;

/**
 * Asks before the done tasks are cleared. Only a confirmation calls the listener.
 */
public class AskForCleanTaskDialogFragment extends RoboDialogFragment {

	/**
	 * Extends Serializable so that callers can pass their listeners as this type.
	 */
	public interface OnConfirmListener extends Serializable {
		public void onConfirm();
	}

	/**
	 * The listener is kept in a field, not in the arguments: the callers' listeners hold their
	 * activity, which cannot be serialized with the saved state.
	 */
	public static AskForCleanTaskDialogFragment newInstance(OnConfirmListener listener) {
		AskForCleanTaskDialogFragment frag = new AskForCleanTaskDialogFragment();
		// Set after construction. The framework's own recreation leaves this field null.
		frag.listener = listener;
		return frag;
	}

	private OnConfirmListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The positive button is labelled delete. A null listener for the negative button means it
		// only closes the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_confirm_delete)
				.setMessage(R.string.message_confirm_clear_done)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// A dialog recreated from saved state has no listener, and then only closes.
						if (listener != null) {
							// Runs in the click handler, so the dialog closes after onConfirm
							// returns.
							listener.onConfirm();
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}

}
