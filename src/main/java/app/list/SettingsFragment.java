/*
 * Base screen for the settings list: it builds a scroll view with an empty content column, creates
 * the Prefs wrapper and the root category, and publishes itself in the static current reference so
 * item constructors can reach it. Items register as key listeners, and each change reported by the
 * default SharedPreferences is forwarded to all of them. Subclasses must create their items and
 * groups after createContentView() has run, because they read current, settings and the root
 * category.
 */
package app.list;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talvenex.library.BaseActivity;
import com.talvenex.library.BaseFragment;
import com.talvenex.library.IdRes;
import com.talvenex.library.Prefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class SettingsFragment extends BaseFragment implements Categorized,
        SharedPreferences.OnSharedPreferenceChangeListener {

    public BaseActivity activity = null;
    public Prefs settings = null;
    protected Categorized.CategoryNode rootCategory = null;
    private List<PreferenceKeyListener> listeners = new ArrayList<>();
    /**
     * A weak reference, so the static field does not keep a destroyed fragment alive; get()
     * returns null before createContentView() runs or after the fragment has been collected.
     */
    public static WeakReference<SettingsFragment> current = new WeakReference<>(null);

    public void addListener(PreferenceKeyListener listener) {
        listeners.add(listener);
    }

    /**
     * The order matters: activity is needed by Prefs and the views, and current must be set before
     * any item is constructed.
     */
    protected View createContentView()
    {
        activity = getBaseActivity();
        current = new WeakReference<>(this);
        settings = new Prefs(activity);
        // Gives settings_level a default of 0, so only items whose level is 0 show until it is
        // changed.
        Prefs.setDefault("settings_level", 0);
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
        rootCategory = new CategoryNode(0, null);
        ScrollView sv = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setId(IdRes.settingsContent);
        sv.addView(content);
        return sv;
    }

    @SuppressWarnings("UnusedReturnValue")
    public interface PreferenceKeyListener {
        void onKeyChanged(String key);
    }

    @Override
    public CategoryNode getCategory() {
        return rootCategory;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are dropped and the fragment unregisters from the default preferences, so
        // items from this screen stop receiving changes.
        listeners.clear();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String name) {
        // Every change is sent to each listener in the order they registered; each item checks
        // whether the key is its own.
        for (PreferenceKeyListener l : listeners) {
            l.onKeyChanged(name);
        }
    }
}
