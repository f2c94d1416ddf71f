/*
 * Manages the row of preset buttons and the dialogs and menus acting on them, reading and changing
 * MainFragment.currentProfile. refreshPresetButtons rebuilds one button per profile, placed before
 * the new button. Tapping a profile button activates that profile, and tapping new opens the name
 * dialog. A long press on a profile opens a popup with save and delete, and the pressed button is
 * remembered so handleMenuItem can select that profile before acting. A long press on new goes
 * straight to the save dialog, which saves under the entered name and rebuilds the buttons.
 */
package com.talvenex.auto.brightness;

import android.app.Dialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;

import com.talvenex.library.BaseFragment;
import com.talvenex.library.DialogWrapper;
import com.talvenex.library.TalvenexLog;

class PresetMenu implements View.OnClickListener
{
    private FragmentActivity activity;
    private MainFragment mainFragment;

    /**
     * The button the popup was opened for; handleMenuItem uses it to decide which profile to
     * select.
     */
    private Button pressedButton = null;

    PresetMenu(FragmentActivity activity, MainFragment mainFragment)
    {
        this.activity = activity;
        this.mainFragment = mainFragment;
    }

    private void showSaveDialog()
    {
        final EditText input = new EditText(activity);
        try
        {
            // Prefills the name with the selected profile's name when the index is in range; any
            // exception leaves the field blank.
            if(mainFragment.currentProfile.selectedProfileIndex > -1 && mainFragment.currentProfile.selectedProfileIndex < mainFragment.currentProfile.profiles.size())
                input.setText(mainFragment.currentProfile.profiles.get(mainFragment.currentProfile.selectedProfileIndex).name);
        } catch(Exception e) {}

        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(activity);
        builder.setTitle(BaseFragment.getStringRes(activity, R.string.preset_name));
        builder.setMessage(BaseFragment.getStringRes(activity, R.string.enter_preset_name));
        builder.setCustomView(input);
        builder.setPositiveButton(BaseFragment.getStringRes(activity,android.R.string.ok), new DialogWrapper.ButtonCallback()
        {
            @Override
            public boolean onClick(Dialog dialog)
            {
                String value = input.getText().toString();
                // The text is passed on as entered, and the buttons are rebuilt to show the
                // result.
                mainFragment.currentProfile.saveProfile(value);
                refreshPresetButtons(mainFragment.getView());
                return true;
            }
        });
        builder.setNegativeButton(BaseFragment.getStringRes(activity, android.R.string.cancel), new DialogWrapper.ButtonCallback()
        {
            @Override
            public boolean onClick(Dialog dialog)
            {
                // Cancel clears the selection that handleMenuItem may have made.
                mainFragment.currentProfile.selectedProfileIndex = -1;
                return true;
            }
        });
        builder.showWithTag("preset name");
    }

    void refreshPresetButtons(View view)
    {
        Button presetNew = view.findViewById(R.id.preset_new);
        presetNew.setOnClickListener(this);
        // Registering for a context menu routes a long press to MainFragment.onCreateContextMenu,
        // which forwards to showPresetMenu.
        mainFragment.registerForContextMenu(presetNew);

        LinearLayout presetsLayout = view.findViewById(R.id.presets_layout);
        //Remove all preset views
        int i = 0;
        // Removes every child except preset_new. i stays put after a removal because the next
        // child shifts into that index, and it advances only past preset_new. For example, [A,
        // new, B] removes A, skips new, then removes B.
        while(presetsLayout.getChildCount() > 1)
        {
            View child = presetsLayout.getChildAt(i);
            if(child.getId() != R.id.preset_new)
                presetsLayout.removeView(child);
            else
                i++;
        }
        for(int cnt = 0; cnt < mainFragment.currentProfile.profiles.size(); cnt++)
        {
            Button presetButton = new Button(view.getContext());
            presetButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            presetButton.setBackgroundResource(R.drawable.button_flat);
            presetButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_launcher, 0, 0);
            presetButton.setText(mainFragment.currentProfile.profiles.get(cnt).name);
            presetButton.setOnClickListener(this);
            mainFragment.registerForContextMenu(presetButton);
            // Inserting at childCount - 1 keeps the new button last, and profiles appear in list
            // order.
            presetsLayout.addView(presetButton, presetsLayout.getChildCount() - 1);
        }
    }

    public boolean handleMenuItem(MenuItem item)
    {
        if(TalvenexLog.verbosity >= 7)
            TalvenexLog.info("Auto_Brightness.onContextItemSelected", "presetContextButton %b", pressedButton != null);
        // The selection is made before the action so that save and delete apply to the pressed
        // profile; selectProfile matches by the button's label text.
        if(pressedButton.getId() == R.id.preset_new)
            mainFragment.currentProfile.selectedProfileIndex = -1;  // Select none before saving
        else
            mainFragment.currentProfile.selectProfile(pressedButton.getText().toString());
        switch(item.getItemId())
        {
            case R.id.profile_context_save:
                showSaveDialog();
                return true;
            case R.id.profile_context_delete:
                mainFragment.currentProfile.removeSelectedProfile();
                refreshPresetButtons(mainFragment.getView());
                return true;
        }
        return false;
    }

    public void showPresetMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if(TalvenexLog.verbosity >= 7)
            TalvenexLog.info("Auto_Brightness.presetButtonClick", "preset button long click %s", ((Button) v).getText());
        // The new button skips the popup and opens the save dialog directly.
        if(v.getId() == R.id.preset_new)
        {
            //Save new profile
            showSaveDialog();
        } else
        {
            //Save existing one, add delete option
            PopupMenu popup = new PopupMenu(activity, v);
            popup.inflate(R.menu.profile_context_menu);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    return handleMenuItem(item);
                }
            });
            // Stored before show, so handleMenuItem sees this button when an item is picked.
            pressedButton = (Button) v;
            popup.show();
        }
    }

    @Override
    public void onClick(View v)
    {
        if(TalvenexLog.verbosity >= 7)
            TalvenexLog.info("Auto_Brightness.presetButtonClick", "preset button click %s", ((Button) v).getText());
        if(v.getId() == R.id.preset_new)
        {
            showSaveDialog();
        } else
        {
            // Activation is by the button's label, which refreshPresetButtons set from the profile
            // name.
            if(mainFragment.currentProfile != null)
                mainFragment.currentProfile.activateProfile(((Button) v).getText().toString());
        }
    }
}
