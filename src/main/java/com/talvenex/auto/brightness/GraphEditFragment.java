/*
 * Shows one of three panels from one layout, picked by the "int_param" argument: 0 edits the
 * service's brightness curve as text, 1 shows the change log, and 2 shows an about panel with the
 * version and a homepage link. onResume calls setupViews, which fills the chosen panel and routes
 * clicks to onClick. In the editor, OK first parses the text on a throwaway LuxCurve and copies it
 * into the service's curve and saves it only if that parse does not fail.
 */
package com.talvenex.auto.brightness;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvenex.auto.brightness.graph.LuxCurve;
import com.talvenex.library.BaseFragment;
import com.talvenex.library.TalvenexLog;

public class GraphEditFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * With no arguments the fragment falls back to 0, the curve editor.
	 */
	protected int getModeArg() {
		Bundle b = getArguments();
		if (b != null) {
			return b.getInt("int_param");
		}
		return 0;
	}

	void setupViews() {
		Auto_Brightness act = (Auto_Brightness) requireActivity();
		switch (getModeArg()) {
			case 0:
				final TextView edit = getView().findViewById(R.id.graphedit_edit);
				if ((edit != null) && (act.service != null) && (act.service.curvePoints != null)) {
					// The serialized curve separates entries with ";"; here each entry gets its
					// own line, and OK turns newlines back into ";" before parsing.
					edit.setText(act.service.curvePoints.serialize().replace(";", "\n"));
				}
				getView().findViewById(R.id.graphedit_buttoncancel).setOnClickListener(this);
				getView().findViewById(R.id.graphedit_buttonok).setOnClickListener(this);
				// Entering the editor clears any warning left from an earlier failed OK.
				showWarning(act, 0);
				break;
			case 1:
				getView().findViewById(R.id.graphedit_edit).setVisibility(View.GONE);
				getView().findViewById(R.id.graphedit_buttons).setVisibility(View.GONE);
				final TextView warning = getView().findViewById(R.id.graphedit_warning);
				warning.setText(R.string.change_log);
				warning.setVisibility(View.VISIBLE);

				Resources.Theme currentTheme = act.getTheme();
				TypedValue typedValue = new TypedValue();
				if (currentTheme.resolveAttribute(android.R.attr.textAppearanceSmall, typedValue, true)) {
					warning.setTextAppearance(act, typedValue.data);
				}
				break;
			case 2:
				getView().findViewById(R.id.graphedit_edit).setVisibility(View.GONE);
				getView().findViewById(R.id.graphedit_buttons).setVisibility(View.GONE);
				getView().findViewById(R.id.graphedit_about).setVisibility(View.VISIBLE);
				TextView description = getView().findViewById(R.id.graphedit_about_lbl);
				try {
					description.setText(getString(R.string.app_name) + " " + act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName
							+ "\n\n" + getString(R.string.Enjoying_Auto_Brightness));
				} catch (PackageManager.NameNotFoundException e) {
					TalvenexLog.exception("About dialog", e);
				}

				getView().findViewById(R.id.graphedit_blog).setOnClickListener(this);

				break;
		}
	}

	/**
	 * Finds the warning through the activity, not the fragment view; 0 hides it, any other value
	 * is a string resource shown as the message.
	 */
	void showWarning(Activity act, int msgRes) {
		final TextView warning = act.findViewById(R.id.graphedit_warning);
		if (msgRes == 0) {
			warning.setVisibility(View.GONE);
		} else {
			warning.setText(getString(msgRes));
			warning.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_graph_edit, container, false);
	}

	@Override
	public void onClick(View v) {
		Auto_Brightness act = (Auto_Brightness) requireActivity();
		LuxCurve cp;
		String s;
		switch (v.getId()) {
			case R.id.graphedit_blog:
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.www_homepage)));
				act.startActivity(i);
				break;
			case R.id.graphedit_buttoncancel:
				// Throws away the edited text by reloading the service's current curve and hiding
				// the warning.
				setupViews();
				break;
			case R.id.graphedit_buttonok:
				s = ((TextView) getView().findViewById(R.id.graphedit_edit)).getText().toString().replace("\n", ";");
				// validate on a scratch curve before applying to the service
				cp = new LuxCurve(act);
				int err = cp.parseCurve(s);
				// -1 shows graph_edit_err_0 and any lower value graph_edit_err_point, with nothing
				// applied; 0 applies and hides the warning; a positive value applies the curve but
				// still shows graph_edit_err_point. With no service nothing changes.
				if (err <= -1) {
					showWarning(act, err == -1 ? R.string.graph_edit_err_0 : R.string.graph_edit_err_point);
				} else if (act.service != null) {
					showWarning(act, err > 0 ? R.string.graph_edit_err_point : 0);
					// The same text is parsed again into the live curve, then saved as the active
					// graph.
					act.service.curvePoints.parseCurve(s);
					act.service.settings.saveActiveGraph();
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refilling on every resume makes the editor show the service's current curve each time
		// the fragment comes back.
		setupViews();
	}
}
