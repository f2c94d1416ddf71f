/*
 * Handles two widget actions once the purchase check passes. WIDGET_PROFILE lists saved brightness
 * profiles, then activates and saves the one tapped. WIDGET_STATS shows a table of how recorded
 * brightness samples spread across equal ranges. The stats path starts and binds the brightness
 * service, builds the table when the connection arrives and then unbinds at once; statsConnection
 * stays non-null from binding until that point, which onDestroy relies on. Any other action, or
 * none, leaves the activity without content.
 */
package com.talvenex.auto.brightness;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talvenex.auto.brightness.graph.LuxCurve;
import com.talvenex.auto.brightness.tasks.WidgetGraphTask;
import com.talvenex.library.BaseFragment;
import com.talvenex.library.DialogWrapper.ButtonCallback;
import com.talvenex.library.DialogWrapper.DialogBuilder;
import com.talvenex.library.DialogWrapper.ItemCallback;
import com.talvenex.library.LocaleManager;
import com.talvenex.library.TaskScheduler;
import com.talvenex.library.TalvenexLog;
import com.twofortyfouram.spackle.bundle.BundleScrubber;

import java.util.Locale;

public class WidgetDialog extends Activity {
    /**
     * Builds the profile name list with a placeholder entry when no profiles exist, and passes -1
     * as the preselected position rather than an index into names. Tapping an entry activates that
     * profile by name, persists it with saveSettings and closes the activity.
     */
    private void showPresetPicker() {
    	final BrightnessSettings bset=new BrightnessSettings(this, new LuxCurve(this));
    	final String[] names=new String[bset.profiles.size()==0?1:bset.profiles.size()];
    	if (bset.profiles.size()>0) {
    		int i=0;
    		for (PresetEntry preset:bset.profiles) names[i++]=preset.name;
    	} else names[0]=BaseFragment.getStringRes(this,R.string.no_profiles_stored);
    	DialogBuilder builder=new DialogBuilder(this);
        builder.setTitle(R.string.select_profile);
        
        builder.setItems(names, -1, new ItemCallback() {
			@Override
			public boolean onItemSelected(Dialog dialog, int item) {
				bset.activateProfile(names[item]);
				bset.saveSettings();
				finish();
				return true;
			}
        });
        
        builder.setNegativeButton(android.R.string.cancel,new ButtonCallback() {
			@Override
			public boolean onClick(Dialog dialog) {
				finish();
				return true;
			}
        });
        builder.show();
    }
    /**
     * Set while the stats bind is pending and cleared once the table is built, so onDestroy can
     * tell whether an unbind is still owed.
     */
    private ServiceConnection statsConnection=null;
    private void bindStatsService() {
    	statsConnection=new ServiceConnection() {
    		@Override
    		public void onServiceConnected(ComponentName name,IBinder service) {
    	        // Settings are read through the service's static instance rather than the IBinder,
    	        // so this relies on instance already being set when the connection arrives.
    	        final BrightnessSettings settings=Auto_Brightness_Service.instance.settings;
    			ScrollView scrollView=new ScrollView(WidgetDialog.this);
    			TableLayout table=new TableLayout(WidgetDialog.this);

    	        Resources.Theme currentTheme=getTheme();
    			TypedValue tv=new TypedValue();
    			currentTheme.resolveAttribute(android.R.attr.textAppearanceMedium, tv, true);
    			// Each row covers widgetStatsInterval percent of the range; with interval 25 the
    			// step is 0.25001 and the rows run 0–25%, 25–50%, 50–75% and 75–100%. The tiny
    			// addition keeps float rounding from leaving end a hair below 1.0 after the last
    			// intended step, which would add a stray extra row.
    			float start=0.f,end=0.f,step=(float)settings.widgetStatsInterval/100+0.00001f;
    			WidgetGraphTask task=(WidgetGraphTask) TaskScheduler.findTask(WidgetGraphTask.class);
                // With no graph task found there are no samples, and every row shows 0.
                int count=(task==null)?0:task.history.length;
    			// One row per brightness range with the share of recorded samples inside it
    			while (end<1.f) {
    				start=end;end+=step;
    				TableRow row=new TableRow(WidgetDialog.this);
    				int found=0;
    				for (int h=0;h<count;h++)
    					if (task.history[h]>=start*256.f&&task.history[h]<end*256.f) found++;
    				TextView label=new TextView(WidgetDialog.this);
    				// In right-to-left layouts the range is printed from end to start with the
    				// percent sign before each number, and the value cell is added first.
    				if (LocaleManager.isRtl) label.setText(String.format(Locale.GERMAN, "%%%.0f - %%%.0f", 100.f*end,100.f*start));
    				else label.setText(String.format(Locale.GERMAN, "%.0f%% - %.0f%%", 100.f*start,100.f*end));
    				TableRow.LayoutParams rp=new TableRow.LayoutParams();rp.weight=1.f;
    				if (LocaleManager.isRtl) rp.gravity=Gravity.RIGHT;
    				label.setLayoutParams(rp);
    				label.setTextAppearance(WidgetDialog.this,tv.data);
    				TextView value=new TextView(WidgetDialog.this);
    				// The share is found*100/count, so 3 of 12 samples gives 25.00; a count of 0
    				// prints 0 instead of dividing by zero.
    				value.setText(String.format(Locale.getDefault(), (LocaleManager.isRtl?"%%%.2f":"%.2f%%"), count == 0 ? 0f : (float)(100*found)/count));
    				value.setTextAppearance(WidgetDialog.this,tv.data);
    				row.addView(LocaleManager.isRtl?value:label);row.addView(LocaleManager.isRtl?label:value);table.addView(row);
    			}
    			scrollView.addView(table);
    			setContentView(scrollView);
    			// Unbinding right after the table is built makes this a one-shot read; nulling the
    			// field keeps onDestroy from unbinding a second time.
    			unbindService(statsConnection);
    			statsConnection=null;
    		}
    		@Override
    		public void onServiceDisconnected(ComponentName name) {
    		}
    	};
    	if (TalvenexLog.verbosity>=7) TalvenexLog.info("Auto_Brightness.startService", "Attempting to start the service");
        Intent serviceIntent=new Intent(this, Auto_Brightness_Service.class);
        serviceIntent.putExtra("screen_on",true);
        // Starting the service as well as binding it means the service is not stopped when this
        // activity unbinds.
        startService(serviceIntent);
    	if (TalvenexLog.verbosity>=7) TalvenexLog.info("Auto_Brightness.startService", "Attempting to bind the service");
        bindService(serviceIntent, statsConnection, Context.BIND_AUTO_CREATE);
    }
    private void showStatsScreen() {
        setTitle(BaseFragment.getStringRes(this,R.string.brightness_stats));
    	bindStatsService();
    }
    @Override
    protected void onDestroy() {
        // Still bound when the screen closes before the service connected.
        if (statsConnection!=null) unbindService(statsConnection);
        super.onDestroy();
    }
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BundleScrubber.scrub(getIntent());
        BundleScrubber.scrub(getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));
        TalvenexLog.info("WidgetDialog","WidgetDialog called "+WidgetDialog.class.getName());
        Bundle b=getIntent().getExtras();
        // Null extras and null values are skipped, so this logging cannot throw.
        if (b!=null) {
            for(String key:b.keySet()) {
            	Object value=b.get(key);
            	if (value!=null) TalvenexLog.info("WidgetDialog",String.format("Bundle params - Key: %s data: %s", key,value.toString()));
            }
        }
        
        String action=getIntent().getAction();
        // The purchase check applies to both actions; when it fails, nothing is shown.
        if (!StorePurchases.checkTaskerBought(this,Auto_Brightness.class))
        	return;
        
        if ("com.talvenex.auto.brightness.WIDGET_PROFILE".equals(action))
        	showPresetPicker();
        else if ("com.talvenex.auto.brightness.WIDGET_STATS".equals(action))
        	showStatsScreen();
    }
}
