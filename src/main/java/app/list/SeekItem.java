/*
 * An integer setting: the row shows the title and the stored number formatted with format, or
 * emptyText when it is 0, and a tap opens a number-entry dialog that stores the parsed input. When
 * minValue and maxValue differ, a SeekBar is also placed in the row, and its progress is the
 * stored value minus minValue. Every stored value goes through saveValue(), whose preference
 * change comes back through onKeyChanged() and refresh(), which redraws the label and moves the
 * slider without firing its listener.
 */
package app.list;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import com.talvenex.library.ColorRes;
import com.talvenex.library.DialogWrapper;
import com.talvenex.library.IdRes;

import java.util.Locale;

public class SeekItem extends BaseItem implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    String title;
    String format;
    String emptyText;
    /**
     * The slider progress shown when the stored value is 0.
     */
    private int defaultValue;

    private boolean signed = false;

    /**
     * Equal bounds, as with both at 0, mean createLayout() builds no slider.
     */
    private int minValue = 0;
    private int maxValue = 0;

    protected TextView valueView = null;
    protected SeekBar seekBar = null;

    public SeekItem(int level, String key, String title_, String format_, String emptyText_) {
        super(level, key, 5, 5);
        title = title_;
        format = format_;
        emptyText = emptyText_;
    }

    public SeekItem(int level, String key, int titleResId, int formatResId, int emptyResId) {
        this(level, key,
                SettingsFragment.current.get().getFormattedString(titleResId),
                SettingsFragment.current.get().getFormattedString(formatResId),
                SettingsFragment.current.get().getFormattedString(emptyResId)
        );
    }

    /**
     * A null bound is not checked, so clampValue(5, null, 3) gives 3 and clampValue(-2, 0, null)
     * gives 0.
     */
    protected static int clampValue(int value, Integer minValue, Integer maxValue) {
        if (minValue != null && value < minValue) {
            value = minValue;
        }
        if (maxValue != null && value > maxValue) {
            value = maxValue;
        }
        return value;
    }

    @Override
    protected LinearLayout createLayout(Context context) {
        LinearLayout lay = super.createLayout(context);
        boolean isRangeSlider = minValue != maxValue;
        TextView tvTitle = createLabel(context, title, android.R.attr.textAppearanceMedium);
        lay.addView(tvTitle);

        if (isRangeSlider) {
            lay.setOrientation(LinearLayout.HORIZONTAL);
            tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            Space space = new Space(context);
            space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
            lay.addView(space);

            seekBar = new SeekBar(context);
            // The slider range is offset by minValue; for example min 10 and max 50 give a max of
            // 40, and progress 15 stands for 25.
            seekBar.setMax(maxValue - minValue);
            LinearLayout.LayoutParams sblp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sblp.weight = 1.0f;
            seekBar.setLayoutParams(sblp);
            seekBar.setOnSeekBarChangeListener(this);
            lay.addView(seekBar);
        }

        valueView = createLabel(context, "", android.R.attr.textAppearanceSmall);
        lay.addView(valueView);
        refresh();
        lay.setOnClickListener(this);
        return lay;
    }

    @Override
    protected void refresh() {
        int value = settings.settings.getInt(key);
        // 0 shows emptyText rather than a formatted zero.
        valueView.setText(value != 0 ? String.format(Locale.getDefault(), format, value) : emptyText);
        if (seekBar != null) {
            // The listener is detached so that setProgress does not call onProgressChanged and
            // save again, which would set off another change notification.
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setProgress(value == 0 ? defaultValue : value - minValue);
            seekBar.setOnSeekBarChangeListener(this);
        }
    }

    /**
     * Digits only, with a sign allowed once setSigned(true) has been called.
     */
    protected int inputType() {
        return InputType.TYPE_CLASS_NUMBER | (signed ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0);
    }

    protected void fillInput(EditText input) {
        input.setText(String.format(Locale.getDefault(), "%d", settings.settings.getInt(key)));
    }

    @SuppressWarnings("UnusedReturnValue")
    public SeekItem setSigned(boolean signed_) {
        signed = signed_;
        return this;
    }

    protected void saveValue(Object newValue) {
        int value = (int) convertValue(newValue);
        settings.settings.putInt(key, value);
    }

    @Override
    public void onClick(View v) {
        DialogWrapper.DialogBuilder dlg = new DialogWrapper.DialogBuilder(settings.activity) {
            @SuppressLint("SetTextI18n")
            @Override
            public Dialog createDialog(Bundle state) {
                final EditText input = new EditText(settings.activity);
                input.setId(IdRes.input);
                input.setInputType(inputType());
                // With no saved state, getString on the null Bundle throws and the field is filled
                // with the stored value; after a rotation, the text saved by saveState is
                // restored.
                try {
                    input.setText(state.getString("input"));
                } catch (Exception e) {
                    fillInput(input);
                }
                input.setTextColor(settings.activity.getResources().getColor(ColorRes.itemText));
                setCustomView(input);
                return getDialog();
            }

            @Override
            public void saveState(Dialog dialog, Bundle outState) {
                EditText input = dialog.findViewById(IdRes.input);
                String value = input.getText().toString();
                outState.putString("input", value);
            }
        };
        dlg.setTitle(title);
        dlg.setPositiveButton(android.R.string.ok, new DialogWrapper.ButtonCallback() {
            @Override
            public boolean onClick(Dialog dlg) {
                EditText input = dlg.findViewById(IdRes.input);
                String value = input.getText().toString();
                // Text that does not parse, empty or too large, leaves n at 0, so the stored value
                // becomes 0 and the row shows emptyText.
                int n = 0;
                try {
                    n = Integer.parseInt(value);
                } catch (Exception e) {
                    // ignore
                }
                saveValue(n);
                return true;
            }
        });
        dlg.setNegativeButton(android.R.string.cancel, null);
        dlg.showWithTag(key);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for every progress change, user drags included, so each step is stored straight
        // away as minValue plus progress.
        saveValue(minValue + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Redraws once the drag ends, syncing the label and slider with what was stored.
        refresh();
    }
}
