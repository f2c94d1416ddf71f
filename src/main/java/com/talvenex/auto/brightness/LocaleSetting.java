/*
 * Serves as the configuration screen for a plugin host: the activity alias that launched it picks
 * one setting or condition, and a single dialog edits it. Each dialog seeds its controls from the
 * BUNDLE extra of the launching intent through the getBundle helpers, which fall back to false, 0
 * or an empty string when that extra is absent. Confirming builds a new Bundle holding "setName"
 * plus the edited value, returns it with a readable BLURB through setResult(RESULT_OK) and
 * finishes, while cancelling returns RESULT_CANCELED. onCreate must run first, since it scrubs the
 * incoming extras and loads the sensor descriptions that two of the toggles show.
 */
package com.talvenex.auto.brightness;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvenex.auto.brightness.graph.LuxCurve;
import com.talvenex.library.BaseFragment;
import com.talvenex.library.DialogWrapper.ButtonCallback;
import com.talvenex.library.DialogWrapper.DialogBuilder;
import com.talvenex.library.DialogWrapper.ItemCallback;
import com.talvenex.library.widget.Switch;
import com.twofortyfouram.spackle.bundle.BundleScrubber;

import java.util.Arrays;

public class LocaleSetting extends Activity {
	/**
	 * Sensor descriptions read from default SharedPreferences in onCreate; they become the "on"
	 * text of the lux and proximity toggles, and are empty strings when nothing is stored.
	 */
	private String luxSensorValue,proximitySensorValue;
    /**
     * Edits a comparison condition stored as two entries: key+"_above" (true for above, false for
     * below) and key+"_value" (the SeekBar position, 0..max). For example, key "proximity" with
     * max 15 writes proximity_above and proximity_value. The label is rebuilt from the same
     * three-argument format (direction text, number, unit) whenever either control changes, and
     * its final text becomes the blurb.
     */
    private void showThresholdDialog(final String key,String title,final int max,final String unit) {
    	DialogBuilder builder=new DialogBuilder(this);
        builder.setTitle(title);
        
        LinearLayout layout=createPaddedLayout(5, 5);
        RadioGroup radioGroup=new RadioGroup(this);
        radioGroup.setOrientation(LinearLayout.VERTICAL);
        
        final RadioButton aboveButton=new RadioButton(this);
        aboveButton.setText(getLocalizedText(R.string.above));
        // Both buttons are seeded from the same stored flag, one of them negated, so exactly one
        // starts checked; with no stored bundle the flag reads false and below is selected.
        aboveButton.setChecked(this.getBundleBoolean(key+"_above"));
        // Each button needs its own id so the RadioGroup can track which one is checked; two
        // existing resource ids are reused for that.
        aboveButton.setId(R.id.graphedit_buttonok);
        radioGroup.addView(aboveButton);
        final RadioButton belowButton=new RadioButton(this);
        belowButton.setText(getLocalizedText(R.string.below));
        belowButton.setChecked(!this.getBundleBoolean(key+"_above"));
        belowButton.setId(R.id.graphedit_buttoncancel);
        radioGroup.addView(belowButton);

        layout.addView(radioGroup);
        final SeekBar bar=new SeekBar(this);
        bar.setMax(max);
        // A missing stored value reads 0, and SeekBar clamps anything above max down to max.
        bar.setProgress(this.getBundleInt(key+"_value"));
        builder.setCustomView(bar);
        
        final TextView label=createStyledTextView(String.format(getLocalizedText(R.string.below_x_percent),(this.getBundleBoolean(key+"_above")?getLocalizedText(R.string.above):getLocalizedText(R.string.below)),this.getBundleInt(key+"_value"),unit), android.R.attr.textAppearanceMedium);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(
					SeekBar bar,int progress,boolean fromUser) {
				label.setText(String.format(getLocalizedText(R.string.below_x_percent),aboveButton.isChecked()?getLocalizedText(R.string.above):getLocalizedText(R.string.below), progress,unit));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				// The radio listener receives no progress value, so the current position is reread
				// from the bar; the direction comes from aboveButton because the group holds only
				// two buttons.
				label.setText(String.format(getLocalizedText(R.string.below_x_percent),aboveButton.isChecked()?getLocalizedText(R.string.above):getLocalizedText(R.string.below), bar.getProgress(),unit));
			}
        });
        layout.addView(bar);
        layout.addView(label);
        
        builder.setCustomView(layout);
        
        builder.setPositiveButton(R.string.ok,new ButtonCallback() {
			@Override
			public boolean onClick(Dialog dialog) {
				Intent resultIntent=new Intent();
		        Bundle resultBundle=new Bundle();
		        // setName tells the receiver which key this bundle carries, since every variant
		        // shares the same extra names.
		        resultBundle.putString("setName", key);
		        resultBundle.putBoolean(key+"_above", aboveButton.isChecked());
		        resultBundle.putInt(key+"_value", bar.getProgress());
		        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
		        // The blurb is whatever the label shows at confirm time, so it always matches the
		        // stored direction and value.
		        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", label.getText());
		        setResult(RESULT_OK,resultIntent);
				finish();
				return true;
			}
		});
        builder.setNegativeButton(android.R.string.cancel,new ButtonCallback() {
			@Override
			public boolean onClick(Dialog dialog) {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
        });
        builder.show();
    }
    /**
     * Resolves a theme attribute such as textAppearanceMedium to the style it references; with
     * resolveRefs true, v.data holds that style's resource id. If the theme lacks the attribute,
     * the view keeps its default text appearance.
     */
    private TextView createStyledTextView(String text,int style) {
        Resources.Theme t=getTheme();
		TypedValue v=new TypedValue();
		ViewGroup.LayoutParams wrap=new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView=new TextView(this);
        textView.setLayoutParams(wrap);
        textView.setText(text);

        if(t.resolveAttribute(style,v,true))
        	textView.setTextAppearance(this,v.data);
        return textView;
    }

    /**
     * Builds a vertical, full-width container with 10dp padding on the left and right and the
     * given top and bottom padding in dp, converted to pixels by display density and truncated: at
     * density 2.0, the arguments 5 and 5 give 20px sides and 10px top and bottom.
     */
    private LinearLayout createPaddedLayout(int top,int bottom) {
    	final DisplayMetrics metrics=getResources().getDisplayMetrics();
        ViewGroup.LayoutParams fill=new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout=new LinearLayout(this);
        layout.setLayoutParams(fill);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int) (10.f * metrics.density),(int) (top * metrics.density), (int) (10.f * metrics.density),(int) (bottom * metrics.density));
        return layout;
    }
    /**
     * Maps the string stored under key to its position in presets so the choice list can preselect
     * it. A missing or empty stored value is replaced by the localized custom-preset label before
     * the lookup, and any value not found gives 0; for presets {"Day","Night"}, a stored "Night"
     * gives 1 and a stored "Evening" gives 0.
     */
    private int findPresetIndex(String key, String[] presets)
    {
    	String preset=this.getBundleString(key);
    	if (preset==null||preset.length()==0) preset=getLocalizedText(R.string.preset_custom);
    	int index=Arrays.asList(presets).indexOf(preset);
    	return index==-1?0:index;
    }
    /**
     * Any failure while reading, including a launching intent with no BUNDLE extra (bundle is then
     * null), yields false; an absent key also reads false through Bundle's default.
     */
    private boolean getBundleBoolean(String key) {
    	try {
		        Bundle bundle = getIntent().getBundleExtra(
		               "com.twofortyfouram.locale.intent.extra.BUNDLE");
		        return (bundle.getBoolean(key));
    	} catch (Exception e) {
    		return false;
    	}
    }
    /**
     * Same fallback scheme as getBundleBoolean, giving 0 when reading fails or the key is absent.
     */
    private int getBundleInt(String key) {
    	try {
		        Bundle bundle = getIntent().getBundleExtra(
		               "com.twofortyfouram.locale.intent.extra.BUNDLE");
		        return (bundle.getInt(key));
	    } catch (Exception e) {
	    	return 0;
	    }
    }
    /**
     * Returns "" only when reading throws; an existing bundle without the key gives null instead,
     * so callers have to handle both, as findPresetIndex does.
     */
    private String getBundleString(String key) {
    	try {
		        Bundle bundle = getIntent().getBundleExtra(
		               "com.twofortyfouram.locale.intent.extra.BUNDLE");
		        return (bundle.getString(key));
    	} catch (Exception e) {
    		return "";
    	}
    }
    /**
     * Edits one int stored directly under key. fmt takes a single integer argument, and zero is
     * the text shown instead whenever the value is 0; with a format such as "%d ms" and input 250,
     * the label reads "250 ms".
     */
    private void showIntegerInputDialog(final String key,String title,final String fmt, final String zero) {
    	DialogBuilder builder=new DialogBuilder(this);
        builder.setTitle(title);
        
        LinearLayout layout=createPaddedLayout(5, 5);

        final EditText edittext=new EditText(this);
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittext.setText(Integer.toString(this.getBundleInt(key)));
        builder.setCustomView(edittext);
        layout.addView(edittext);
        
        final TextView label=createStyledTextView(this.getBundleInt(key)==0?zero:String.format(fmt, this.getBundleInt(key)), android.R.attr.textAppearanceMedium);
        edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty text, or digits too large for an int, fail to parse and leave value at 0,
				// so the zero text is shown rather than an error.
				int value=0;
				try {
					value=Integer.parseInt(s.toString());
				} catch (Exception e) {
				}
				label.setText(value==0?zero:String.format(fmt, value));
			}
        });
        layout.addView(label);
        
        builder.setCustomView(layout);
        
        builder.setPositiveButton(getLocalizedText(android.R.string.ok),new ButtonCallback() {
			@Override
			public boolean onClick(Dialog dialog) {
				int value=0;
				try {
					// Parsed again from the field rather than taken from the label, with the same
					// fallback to 0; that 0 is then stored as the value.
					value=Integer.parseInt(edittext.getText().toString());
				} catch (Exception e) {
				}
				Intent resultIntent=new Intent();
		        Bundle resultBundle=new Bundle();
		        resultBundle.putString("setName", key);
		        resultBundle.putInt(key, value);
		        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
		        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", value==0?zero:String.format(fmt, value));
		        setResult(RESULT_OK,resultIntent);
				finish();
				return true;
			}
		});
        builder.setNegativeButton(getLocalizedText(android.R.string.cancel),new ButtonCallback() {
			@Override
			public boolean onClick(Dialog dialog) {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
        });
        builder.show();
    }
    /**
     * Offers names as a single-choice list and stores values[item] under key, so both arrays must
     * be the same length and parallel. The preselected row comes from findPresetIndex over values.
     * Picking a row finishes at once and returns names[item] as the blurb; there is no confirm
     * button.
     */
    private void showChoiceDialog(final String key,String title,final String[] names,final String[] values) {
    	DialogBuilder builder=new DialogBuilder(this);
        builder.setTitle(title);
        
        builder.setItems(names, findPresetIndex(key,values), new ItemCallback() {
			@Override
			public boolean onItemSelected(Dialog dialog, int item) {
				Intent resultIntent=new Intent();
		        Bundle resultBundle=new Bundle();
		        resultBundle.putString("setName", key);
		        resultBundle.putString(key, values[item]);
		        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
		        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", names[item]);
		        setResult(RESULT_OK,resultIntent);
				finish();
				return true;
			}            	
        });
        
        builder.setNegativeButton(R.string.cancel,new ButtonCallback() {
			@Override
			public boolean onClick(Dialog dialog) {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
        });
        builder.show();
    }
    /**
     * Edits a boolean stored under key with a Switch; the label swaps between onText and offText
     * as the switch flips, and the chosen text becomes the blurb. The lint suppression covers
     * setTextOn and setTextOff, which run only behind the SDK check.
     */
    @SuppressLint("NewApi")
	private void showToggleDialog(final String key,String title,final String onText,final String offText) {
    	DialogBuilder builder=new DialogBuilder(this);
        builder.setTitle(title);
        
        LinearLayout layout=createPaddedLayout(5, 5);
        
        final Switch button=new Switch(this);
        button.setChecked(this.getBundleBoolean(key));
        // On/off captions are set only from API 14 on; on older devices the switch keeps whatever
        // captions it already has.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setTextOn(getLocalizedText(R.string.on));
            button.setTextOff(getLocalizedText(R.string.off));
        } 
        layout.addView(button);
        
        final TextView label=createStyledTextView(this.getBundleBoolean(key)?onText:offText, android.R.attr.textAppearanceMedium);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				label.setText(checked?onText:offText);
			}
        });
        layout.addView(label);
        
        builder.setCustomView(layout);
        
        builder.setPositiveButton(getLocalizedText(android.R.string.ok),new ButtonCallback() {
			@Override
			public boolean onClick(Dialog dialog) {
				Intent resultIntent=new Intent();
		        Bundle resultBundle=new Bundle();
		        resultBundle.putString("setName", key);
		        resultBundle.putBoolean(key, button.isChecked());
		        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
		        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", button.isChecked()?onText:offText);
		        setResult(RESULT_OK,resultIntent);
				finish();
				return true;
			}
		});
        builder.setNegativeButton(getLocalizedText(android.R.string.cancel),new ButtonCallback() {
			@Override
			public boolean onClick(Dialog dialog) {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
        });
        builder.show();
    }
    /**
     * All localized strings pass through BaseFragment.getStringRes, with this activity as the
     * context.
     */
    private String getLocalizedText(int resource) {
    	return BaseFragment.getStringRes(this, resource);
    }
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent and its BUNDLE extra are scrubbed before any getter reads them, so malformed
        // extras are dropped here instead of failing later.
        BundleScrubber.scrub(getIntent());
        BundleScrubber.scrub(getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));

        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        luxSensorValue=prefs.getString("sensor_lux", "");
        proximitySensorValue=prefs.getString("sensor_proximity", "");

    	// Logs every extra for diagnosis; missing extras or a null value throw, which is swallowed
    	// and simply ends the logging.
    	try {
            Log.i("talvenex.VAB","LocaleActivity called "+LocaleSetting.class.getName());
            Bundle b=getIntent().getExtras();
            for(String key:b.keySet())
            	Log.i("talvenex.VAB",String.format("Key: %s data: %s", key,b.get(key).toString()));
    	} catch (Exception e) {}
    	
        // The setting variant is chosen by the activity alias that was launched
        String cls=getComponentName().getShortClassName();
        // Every variant except the profile preset requires checkTaskerBought to pass; when it
        // fails, the method returns without opening a dialog or setting a result.
        if(!cls.equals(".LocaleSetting_preset")&&!StorePurchases.checkTaskerBought(this,Auto_Brightness.class)) {
        	return;
        }
        // Each alias maps to one dialog and one storage key; an alias name matching no branch
        // falls through and shows nothing.
        if(cls.equals(".LocaleSetting")) showToggleDialog("enable_auto", getLocalizedText(R.string.enable_auto_brightness),getLocalizedText(R.string.Enjoying_Auto_Brightness),getLocalizedText(R.string.Missing_fun));
        else if(cls.equals(".LocaleSetting_enable_lux")) showToggleDialog("enable_lux", getLocalizedText(R.string.Brightness_sensor),luxSensorValue,getLocalizedText(R.string.Brightness_sensor_not_used));
        else if(cls.equals(".LocaleSetting_enable_proximity")) showToggleDialog("enable_proximity", getLocalizedText(R.string.Proximity_sensor),proximitySensorValue,getLocalizedText(R.string.Proximity_sensor_not_used));
        else if(cls.equals(".LocaleSetting_change_sensitivity")) showIntegerInputDialog("sensitivity_jitter", getLocalizedText(R.string.Brightness_change_sensitivity),getLocalizedText(R.string.sensitivity_jitter_summary),getLocalizedText(R.string.sensitivity_jitter_summary0));
        else if(cls.equals(".LocaleSetting_smooth_time")) showIntegerInputDialog("sensitivity_avg_time", getLocalizedText(R.string.Smoothing_time),getLocalizedText(R.string.sensitivity_avg_summary),getLocalizedText(R.string.sensitivity_avg_none));
        else if(cls.equals(".LocaleSetting_preset")) {
        	final BrightnessSettings bset=new BrightnessSettings(this, new LuxCurve(this));
        	// The list always has at least one entry: with no saved profiles, it holds a single
        	// placeholder label.
        	final String[] profiles=new String[bset.profiles.size()==0?1:bset.profiles.size()];
        	if (bset.profiles.size()>0) {
        		int i=0;
        		for (PresetEntry preset:bset.profiles) profiles[i++]=preset.name;
        	} else profiles[0]=getLocalizedText(R.string.no_profiles_stored);
        	// The same array serves as both displayed names and stored values, so the profile's
        	// name itself is saved under "profile".
        	showChoiceDialog("profile", getLocalizedText(R.string.select_profile), profiles, profiles);
        } else if(cls.equals(".LocaleCondition_lux")) showThresholdDialog("lux", getLocalizedText(R.string.current_lux_value),15000,getLocalizedText(R.string.unit_lux));
        else if(cls.equals(".LocaleCondition_proximity")) showThresholdDialog("proximity", getLocalizedText(R.string.current_proximity_value),15,getLocalizedText(R.string.unit_cm));
        else if(cls.equals(".LocaleCondition_calc_brightness")) showThresholdDialog("brightness", getLocalizedText(R.string.calculated_screen_brightness),100,getLocalizedText(R.string.unit_percent));
        else if(cls.equals(".LocaleCondition_screen_on")) showToggleDialog("screen_on", getLocalizedText(R.string.screen_on),getLocalizedText(R.string.on),getLocalizedText(R.string.off));
    }
}
