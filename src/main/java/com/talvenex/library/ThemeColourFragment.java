/*
 * Builds a colour picker in code. onCreateView reads the stored base and accent colours and lays
 * out one swatch row for each, taken from the theme_colours array, followed by a default-theme
 * checkbox and an Apply button. A swatch click only changes the base or accent field and redraws
 * the check marks. The choice leaves the fragment only when Apply passes it to the activity.
 */
package com.talvenex.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lets the user pick a base and an accent colour, and whether the default theme is used under
 * them; Apply hands the choice to BaseActivity.applyTheme.
 */
public class ThemeColourFragment extends BaseFragment {
	private int[] colours;
	private Button[] baseButtons, accentButtons;
	private int base, accent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A stored colour that is not in the array leaves its row without a mark; a missing key
		// reads as the default registered in Prefs, or 0.
		Prefs prefs = new Prefs(getActivity());
		base = prefs.getInt("theme_base");
		accent = prefs.getInt("theme_accent");
		colours = getResources().getIntArray(R.array.theme_colours);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Ten density-independent pixels, e.g. 20 px at density 2.
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(label(R.string.theme_base_colour));
		baseButtons = addSwatches(layout, true);
		layout.addView(label(R.string.theme_accent_colour));
		accentButtons = addSwatches(layout, false);
		final CheckBox useDefault = new CheckBox(getActivity());
		useDefault.setText(R.string.theme_use_default);
		useDefault.setChecked(getBaseActivity().usesDefaultTheme());
		layout.addView(useDefault);
		Button apply = new Button(getActivity());
		apply.setText(R.string.theme_apply);
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getBaseActivity().applyTheme(base, accent, useDefault.isChecked());
			}
		});
		layout.addView(apply);
		markSelected();
		return layout;
	}

	private TextView label(int text) {
		TextView label = new TextView(getActivity());
		label.setText(text);
		label.setTextColor(getResources().getColor(ColorRes.itemText));
		return label;
	}

	private Button[] addSwatches(LinearLayout layout, final boolean isBase) {
		LinearLayout row = new LinearLayout(getActivity());
		Button[] buttons = new Button[colours.length];
		for (int i = 0; i < colours.length; i++) {
			// Each loop pass captures its own colour, so a click sets the value of the swatch that
			// was pressed.
			final int colour = colours[i];
			buttons[i] = new Button(getActivity());
			buttons[i].setBackgroundColor(colour);
			// Width 0 with weight 1 gives every swatch an equal share of the row, however many
			// colours the array holds.
			buttons[i].setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			buttons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isBase)
						base = colour;
					else
						accent = colour;
					markSelected();
				}
			});
			row.addView(buttons[i]);
		}
		layout.addView(row);
		return buttons;
	}

	/**
	 * The chosen swatch of each row carries a check mark.
	 */
	private void markSelected() {
		// Both arrays hold one button per colour, so one index walks both rows; every button whose
		// colour equals the current choice gets the mark.
		for (int i = 0; i < colours.length; i++) {
			baseButtons[i].setText(colours[i] == base ? "\u2713" : "");
			accentButtons[i].setText(colours[i] == accent ? "\u2713" : "");
		}
	}
}
