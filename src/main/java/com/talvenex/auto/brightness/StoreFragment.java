/*
 * Shows the in-app store page and connects it to StorePurchases. Each onResume binds the views,
 * sets up the radio and buy listeners, makes a new StorePurchases with this fragment as its
 * logger, and refreshes item states from StorePurchases.taskerBought. onPause disconnects that
 * manager and drops it. Buying maps the checked radio item to a product id and starts the
 * purchase, while messages from the purchase code are stacked, newest first, in the status view.
 */
package com.talvenex.auto.brightness;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvenex.library.TalvenexLog;
import com.talvenex.library.BaseFragment;
import com.talvenex.library.LocaleManager;

public class StoreFragment extends BaseFragment implements View.OnClickListener, StorePurchases.Logger {

    protected Button buyButton;
    protected TextView statusView, purchasedView;
    protected RadioGroup storeItems;

    /**
     * Non-null only between bindViews and the next onPause.
     */
    protected StorePurchases purchaseManager = null;

    /**
     * Once the Tasker item is bought it is disabled and unchecked, developer support is checked
     * instead, and the purchased line names the Tasker item. Otherwise Tasker is checked and
     * enabled.
     */
    protected void updateItemStates() {
        getView().findViewById(R.id.item_tasker).setEnabled(!StorePurchases.taskerBought);
        ((RadioButton) getView().findViewById(R.id.item_tasker)).setChecked(!StorePurchases.taskerBought);
        ((RadioButton) getView().findViewById(R.id.item_dev_support)).setChecked(StorePurchases.taskerBought);
        if (StorePurchases.taskerBought)
            purchasedView.setText(R.string.store_item_tasker);
    }

    void bindViews() {
        final Auto_Brightness activity = (Auto_Brightness) requireActivity();

        buyButton = (Button) getView().findViewById(R.id.buy);
        buyButton.setOnClickListener(this);
        statusView = (TextView) getView().findViewById(R.id.status);
        purchasedView = (TextView) getView().findViewById(R.id.purchased);
        storeItems = (RadioGroup) getView().findViewById(R.id.store_items);
        // Updates the description text to match whichever item is checked.
        storeItems.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                switch (checkedId) {
                case R.id.item_dev_support:
                    ((TextView) getView().findViewById(R.id.item_desc)).setText(getFormattedString(R.string.store_item_dev_support_desc));
                    break;

                case R.id.item_tasker:
                    ((TextView) getView().findViewById(R.id.item_desc)).setText(getFormattedString(R.string.store_item_tasker_desc));
                    break;

                default:
                    break;
                }
            }
        });

        // Created on every bindViews call and released in onPause.
        purchaseManager = new StorePurchases(activity, this, false);
        updateItemStates();
    }

    /**
     * Logs the message and adds it to the status view.
     */
    @Override
    public void showMessage(final String from, final String message) {
        final SpannableStringBuilder txt = new SpannableStringBuilder();
        TalvenexLog.info(from, message);
        txt.append(message);
        txt.append("\n");
        // The old text goes after the new line, so the newest message is shown at the top.
        txt.append(statusView.getText());
        statusView.setText(txt);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        TalvenexLog.info("VAB.Store.onCreateView", "RTL: %b", LocaleManager.isRtl);
        // The layout is picked by text direction: store_rtl for right-to-left locales, store
        // otherwise.
        return inflater.inflate(LocaleManager.isRtl ? R.layout.store_rtl : R.layout.store, container, false);
    }

    @Override
    public void onClick(final View v) {
        if (v == buyButton) {
            String sku = null;
            // Maps the checked radio button to the product id sent to the purchase flow.
            switch (storeItems.getCheckedRadioButtonId()) {
            case R.id.item_dev_support:
                sku = "talvenex.vab.dev_support";
                break;

            case R.id.item_tasker:
                sku = "talvenex.vab.tasker_widget";
                break;

            // Covers the case where no item is checked, so no purchase is started.
            default:
                return;
            }
            purchaseManager.launchPurchase(requireActivity(), sku);
        }
    }

    @Override
    public void onPause() {
        // Disconnected before super.onPause runs. The field is null afterwards until bindViews runs
        // again.
        purchaseManager.disconnect();
        purchaseManager = null;

        super.onPause();
    }

    @Override
    public void onResume() {
        // Views are bound before super.onResume runs.
        bindViews();

        super.onResume();
    }
}
