/*
 * Shows a dialog built by a DialogDelegate. show stores the delegate on a new fragment and hands
 * the fragment to the activity's fragment manager; after that, onCreateDialog, onSaveInstanceState
 * and onDismiss each pass their work to the delegate. The delegate is kept only in a field and is
 * never written to saved state.
 */
package com.talvenex.library;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A DialogFragment whose dialog, saved state and dismissal are handled by a DialogDelegate.
 */
public class DelegatingDialogFragment extends DialogFragment {

	/**
	 * Each hook does nothing by default: it builds no dialog, saves no state, and onDismiss
	 * returns true, a result the fragment ignores.
	 */
	public static class DialogDelegate {
		public Dialog createDialog(Bundle savedInstanceState) {
			return null;
		}

		public void saveState(Dialog dialog, Bundle outState) {
		}

		public boolean onDismiss(DialogInterface dialog) {
			return true;
		}
	}

	private DialogDelegate delegate;

	public static void show(DialogDelegate delegate, BaseActivity activity, String tag) {
		DelegatingDialogFragment fragment = new DelegatingDialogFragment();
		fragment.delegate = delegate;
		fragment.show(activity.getSupportFragmentManager(), tag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment restored by the system has lost its delegate, so it closes again.
		if (delegate == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return delegate.createDialog(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (getDialog() != null)
			delegate.saveState(getDialog(), outState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		delegate.onDismiss(dialog);
	}
}
