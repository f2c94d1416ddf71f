/*
 * Provides a settings row with a title and an on/off switch on one line and a summary line beneath
 * it, bound to a boolean stored under the item's key. createLayout builds the views and then calls
 * refresh, which loads the stored value into the switch and picks the summary text. Toggling the
 * switch writes the new value back through persistValue. The public constructors turn resource ids
 * into strings before handing them to the private one.
 */
package app.list;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvenex.library.ColorRes;
import com.talvenex.library.StringRes;
import com.talvenex.library.LocaleManager;
import com.talvenex.library.widget.Switch;

public class SwitchItem extends BaseItem implements CompoundButton.OnCheckedChangeListener {
	protected Switch toggle;
	private TextView summaryView;
	private String defaultSummary = "";
	/**
	 * When false, the switch is created disabled and the summary shows defaultSummary whatever the
	 * stored value.
	 */
	private boolean enabled = true;
	private String title;
	private String onSummary;
	private String offSummary;

	private SwitchItem(int level, String bindKey, String title, String onSummary, String offSummary) {
		super(level, bindKey, 5, 5);
		
		this.title = title;
		this.onSummary = onSummary;
		this.offSummary = offSummary;
	}

	public SwitchItem(int level, String bindKey, int title, int onSummary, final int offSummary) {
		// Arguments to this() cannot use the inherited settings field, so strings are resolved through
		// SettingsFragment.current.
		this(level, bindKey, SettingsFragment.current.get().getFormattedString(title), SettingsFragment.current.get().getFormattedString(onSummary), SettingsFragment.current.get().getFormattedString(offSummary));
	}

	public SwitchItem(int level, String bindKey, int title, String onSummary, final int offSummary) {
		this(level, bindKey, SettingsFragment.current.get().getFormattedString(title), onSummary, SettingsFragment.current.get().getFormattedString(offSummary));
	}

	@Override
	protected LinearLayout createLayout(Context context)
	{
		LinearLayout ll = super.createLayout(context);

		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setLayoutParams(ll.getLayoutParams());
		relativeLayout.setTag("relative");

		TextView titleView = createLabel(context, title, android.R.attr.textAppearanceMedium);

		toggle = new Switch(context);
		// The title's rule below anchors on this id.
		toggle.setId(View.generateViewId());
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Left to right, the title is pinned to the left edge and ends where the switch begins;
		// right to left mirrors this.
		rp.addRule(LocaleManager.isRtl ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rp.addRule(LocaleManager.isRtl ? RelativeLayout.RIGHT_OF : RelativeLayout.LEFT_OF, toggle.getId());
		titleView.setLayoutParams(rp);
		relativeLayout.addView(titleView);

		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(LocaleManager.isRtl ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		toggle.setLayoutParams(rp);
		// Read only here, so setEnabledSummary must run before the layout is built to affect the
		// switch itself.
		toggle.setEnabled(enabled);
		toggle.setTextOn(settings.getFormattedString(StringRes.switchOn));
		toggle.setTextOff(settings.getFormattedString(StringRes.switchOff));
		toggle.setOnCheckedChangeListener(this);
		toggle.setTag(key);
		relativeLayout.addView(toggle);
		
		ll.addView(relativeLayout);
		
		TypedValue tv = new TypedValue();
		Resources.Theme theme = context.getTheme();
		summaryView = new TextView(context);
		summaryView.setLayoutParams(ll.getLayoutParams());
		// If the theme lacks this attribute the summary keeps the TextView's default appearance.
		if(theme.resolveAttribute(android.R.attr.textAppearanceSmall, tv, true))
			summaryView.setTextAppearance(context, tv.data);
		summaryView.setTextColor(context.getResources().getColor(ColorRes.textColor));
		ll.addView(summaryView);
		
		// refresh dereferences toggle and summaryView, so it works only after this method has
		// created them.
		refresh();

		return ll;
	}

	@Override
	protected void refresh()
	{
		boolean val = settings.settings.getBoolean(key);
		toggle.setChecked(val);
		// Enabled and stored true shows onSummary, enabled and false shows offSummary, disabled
		// shows defaultSummary.
		summaryView.setText(enabled ? (val ? onSummary : offSummary) : defaultSummary);
	}

	/**
	 * Passing false disables the item, and the resolved disabledSummary replaces both on and off
	 * summaries.
	 */
	public SwitchItem setEnabledSummary(boolean enabledSummary, int disabledSummary) {
		enabled = enabledSummary;
		defaultSummary = settings.getFormattedString(disabledSummary);
		return this;
	}

	protected void persistValue(Object newValue) {
		// convertValue must return a Boolean or this cast throws.
		boolean val = (Boolean)convertValue(newValue);
		settings.settings.putBoolean(key, val);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// isChecked is boxed to a Boolean, so persistValue's convertValue receives an Object.
		persistValue(isChecked);
	}
}
