/*
 * Base for one settings row: each item registers with the current SettingsFragment as a key
 * listener, builds its own vertical row layout and records it in its CategoryNode, so visibility
 * by settings level can be toggled later. Subclasses supply refresh(), which runs whenever the
 * preference named by key changes, and may override convertValue() to change values before they
 * are stored. The nested DividerView is the thin bar that groups place between rows and that
 * CategoryNode hides after the last visible row.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenex.library.ColorRes;
import com.talvenex.library.LocaleManager;

public abstract class BaseItem implements Categorized, SettingsFragment.PreferenceKeyListener {

    protected SettingsFragment settings;
    /**
     * Starts with no view; createLayout() fills it, so getCategory().update() only affects this
     * row after the layout has been built.
     */
    private final Categorized.CategoryNode category;
    private final int padBottom;
    protected final String key;
    private final int padTop;

    /**
     * Must run while SettingsFragment.current holds a live fragment, because settings is read from
     * it and the item subscribes to every preference change from then on.
     */
    public BaseItem(int level, String key_, int padTop_, int padBottom_) {
        category = new Categorized.CategoryNode(level, null);
        padTop = padTop_;
        padBottom = padBottom_;
        key = key_;
        settings = SettingsFragment.current.get();
        settings.addListener(this);
    }

    protected abstract void refresh();

    /**
     * Every registered item hears every changed key; only the one whose key matches redraws
     * itself.
     */
    @Override
    public void onKeyChanged(String key_) {
        if (key.equals(key_)) {
            refresh();
        }
    }

    @SuppressLint("RtlHardcoded")
    TextView createLabel(Context context, String title, int textAppearance) {
        Resources.Theme theme = context.getTheme();
        TypedValue tv = new TypedValue();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (LocaleManager.isRtl) {
            param.gravity = Gravity.RIGHT;
        }
        TextView tvName = new TextView(context);
        tvName.setLayoutParams(param);
        tvName.setText(title);
        // The text appearance is applied only if the theme defines the attribute; the item text
        // colour is set afterwards in all cases.
        if (theme.resolveAttribute(textAppearance, tv, true)) {
            tvName.setTextAppearance(context, tv.data);
        }
        tvName.setTextColor(context.getResources().getColor(ColorRes.itemText));
        return tvName;
    }

    protected LinearLayout createLayout(Context context) {
        LinearLayout lay = new LinearLayout(context);
        lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lay.setOrientation(LinearLayout.VERTICAL);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Horizontal padding is fixed at 10dp, vertical padding comes from the constructor in dp;
        // for example padTop 5 at density 2.0 gives 10 pixels.
        lay.setPadding(
                (int) (10 * dm.density),
                (int) (padTop * dm.density),
                (int) (10 * dm.density),
                (int) (padBottom * dm.density)
        );
        // setView replaces whatever views the category held, so dividers must be added to the
        // category after this call, as CollapsibleGroup does.
        category.setView(lay);
        return lay;
    }

    @SuppressWarnings("UnusedReturnValue")
    public BaseItem setVisible(boolean visible_) {
        category.setVisibleFlag(visible_);
        return this;
    }

    @Override
    public CategoryNode getCategory() {
        return category;
    }

    protected Object convertValue(Object newValue) {
        return newValue;
    }

    @SuppressLint("ViewConstructor")
    static class DividerView extends View {
        public DividerView(Context context, int height, int colorResId) {
            super(context);
            float scale = context.getResources().getDisplayMetrics().density;
            // When the density is below height, height is used as raw pixels; otherwise it is
            // scaled and rounded. For example height 1 at density 2.0 gives (int)(1*2+0.5) = 2px,
            // while height 3 at density 2.0 stays 3px.
            int paddedHeight = scale < (float) height ? height : (int) ((float) height * scale + 0.5f);
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, paddedHeight));
            setBackgroundColor(context.getResources().getColor(colorResId));
        }

        public DividerView(Context context, int height) {
            this(context, height, ColorRes.divider);
        }
    }
}
