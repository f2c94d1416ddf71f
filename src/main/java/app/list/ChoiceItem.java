/*
 * A setting chosen from a fixed list: the row shows the title and the name of the stored choice,
 * and a tap opens a list dialog whose OK button stores the highlighted choice. Choices are
 * name/value pairs built by the static factories, either with integer indices as values or with
 * strings. The stored preference is read as an int by default, or as a string after useValues(),
 * and that mode must match the kind of values in choices, because selectedIndex() and
 * saveSelection() cast them accordingly.
 */
package app.list;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenex.library.DialogWrapper;
import com.talvenex.library.StringRes;

import java.util.Locale;

public class ChoiceItem extends BaseItem implements View.OnClickListener {
    /**
     * True means the preference is stored as an int and compared with Integer values; useValues()
     * switches to String storage.
     */
    boolean useIndex = true;
    @SuppressWarnings("FieldCanBeLocal")
    protected boolean dismissible = true;
    String title;
    NameValuePair[] choices;
    TextView valueView;

    public ChoiceItem(int level, String key, int titleResId, NameValuePair[] choices_) {
        super(level, key, 5, 5);
        title = settings.getFormattedString(titleResId);
        choices = choices_;
    }

    /**
     * Each value is the array position, so this pairs with the default int mode.
     */
    public static NameValuePair[] choicesFromResource(int resId) {
        String[] stringChoices = SettingsFragment.current.get().getStringArray(resId);
        NameValuePair[] choices = new NameValuePair[stringChoices.length];
        for (int i = 0; i < stringChoices.length; i++) {
            choices[i] = new NameValuePair(stringChoices[i], i);
        }
        return choices;
    }

    /**
     * An empty entry is labelled with the default-language string; any other entry is read as a
     * language code and labelled with that language's name in its own language, first letter
     * upper-cased, for example "fr" becomes "Français".
     */
    public static NameValuePair[] choicesFromValues(String[] values) {
        NameValuePair[] choices = new NameValuePair[values.length];
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals("")) {
                choices[i] = new NameValuePair(SettingsFragment.current.get().getFormattedString(StringRes.defaultLanguage), values[i]);
            } else {
                Locale loc = new Locale(values[i]);
                String name = loc.getDisplayLanguage(loc);
                name = name.substring(0, 1).toUpperCase() + name.substring(1);
                choices[i] = new NameValuePair(name, values[i]);
            }
        }
        return choices;
    }

    public static class NameValuePair {
        String name;
        Object value;

        public NameValuePair(String name_, Object value_) {
            name = name_;
            value = value_;
        }

        public NameValuePair(String nameValue) {
            this(nameValue, nameValue);
        }

        @Override
        public String toString() {
            return "NameValuePair{'" + name + "': " + value + "}";
        }
    }

    public static NameValuePair[] choicesFromResourceIds(int resId) {
        return choicesFromStrings(SettingsFragment.current.get().getStringArray(resId));
    }

    /**
     * Name and value are the same string, which suits useValues() mode.
     */
    public static NameValuePair[] choicesFromStrings(String[] strings) {
        NameValuePair[] choices = new NameValuePair[strings.length];
        for (int i = 0; i < strings.length; i++) {
            choices[i] = new NameValuePair(strings[i]);
        }
        return choices;
    }

    private String[] choiceLabels() {
        String[] labels = new String[choices.length];
        for (int i = 0; i < choices.length; i++) {
            labels[i] = choices[i].name;
        }
        return labels;
    }

    @Override
    protected LinearLayout createLayout(Context context) {
        LinearLayout lay = super.createLayout(context);
        lay.addView(createLabel(context, title, android.R.attr.textAppearanceMedium));
        valueView = createLabel(context, "", android.R.attr.textAppearanceSmall);
        lay.addView(valueView);
        // refresh() writes to valueView, so it can only run once the value label has been created.
        refresh();
        lay.setOnClickListener(this);
        return lay;
    }

    @Override
    protected void refresh() {
        // When the stored value matches no choice, selectedIndex() returns 0 and the first name is
        // shown.
        valueView.setText(choices[selectedIndex()].name);
    }

    void applySelection(Object value) {
    }

    /**
     * Linear search for the first choice equal to the stored preference; with duplicate values the
     * earlier one wins.
     */
    protected int selectedIndex() {
        int result = 0;
        if (useIndex) {
            int value = settings.settings.getInt(key);
            for (int i = 0; i < choices.length; i++) {
                // Unboxes the choice value as an Integer, so in int mode every value must be an
                // Integer or this throws ClassCastException.
                if (value == (int) choices[i].value) {
                    result = i;
                    break;
                }
            }
        } else {
            String value = settings.settings.getString(key);
            for (int i = 0; i < choices.length; i++) {
                if (value.equals(choices[i].value)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Values pass through convertValue() first, and the result must be an Integer in int mode or a
     * String in string mode.
     */
    protected void saveSelection(Object value) {
        if (useIndex) {
            settings.settings.putInt(key, (int) convertValue(value));
        } else {
            settings.settings.putString(key, (String) convertValue(value));
        }
    }

    public ChoiceItem useValues() {
        useIndex = false;
        return this;
    }

    @Override
    public void onClick(View v) {
        DialogWrapper.DialogBuilder dlg = new DialogWrapper.DialogBuilder(settings.activity);
        dlg.setTitle(title);
        // When dismissible is false, tapping an item applies it at once through applySelection();
        // an exception there makes the callback return false, otherwise it returns dismissible.
        dlg.setItems(choiceLabels(), selectedIndex(), new DialogWrapper.ItemCallback() {
            @Override
            public boolean onItemSelected(Dialog dialog, int item) {
                try {
                    if (!dismissible) {
                        applySelection(choices[item].value);
                    }
                } catch (Exception e) {
                    return false;
                }
                return dismissible;
            }
        });
        dlg.setAutoDismiss(dismissible);
        dlg.setPositiveButton(StringRes.ok, new DialogWrapper.ButtonCallback() {
            @Override
            public boolean onClick(Dialog dialog) {
                try {
                    // selectedIndex is the item index held by the callback
                    saveSelection(choices[selectedIndex].value);
                } catch (Exception e) {
                    // ignore
                }
                return true;
            }
        });
        dlg.setNegativeButton(StringRes.cancel, null);
        // The dialog is tagged with the preference key.
        dlg.showWithTag(key);
    }

}
