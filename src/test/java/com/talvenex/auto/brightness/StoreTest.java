/*
 * Opens the store fragment from drawer item 4 and checks that choosing an item changes its
 * description and that buying only reports not bought. It also checks that
 * StorePurchases.checkTaskerBought sends the user to the store. The store is reached three ways:
 * the drawer, the intent the check starts, and a component alias named Store. Setting
 * StorePurchases.taskerBought by hand shows the bought state, with the tasker item disabled and
 * listed as purchased.
 */
package com.talvenex.auto.brightness;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	private static String text(Auto_Brightness activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void storeSellsNothingAndTheGateSendsThere() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("wizard_ran", 1).commit();
		Auto_Brightness activity = new Harness().launch();
		activity.drawerController.selectItem(4);
		Harness.idle(200);
		// The tasker item is chosen when the store opens, so its description shows first.
		assertTrue(activity.getCurrentFragment() instanceof StoreFragment);
		assertEquals(activity.getString(R.string.store_item_tasker_desc), text(activity, R.id.item_desc));
		((RadioButton) activity.findViewById(R.id.item_dev_support)).setChecked(true);
		assertEquals(activity.getString(R.string.store_item_dev_support_desc), text(activity, R.id.item_desc));
		activity.findViewById(R.id.buy).performClick();
		// The status starts with the not-bought text formatted with the dev support item id.
		assertTrue(text(activity, R.id.status).startsWith(activity.getString(R.string.store_not_bought, "talvenex.vab.dev_support")));
		// Still false after the buy attempt, and with a null class.
		assertFalse("the widget rows stay locked", StorePurchases.checkTaskerBought(activity, null));

		// Given a class, the check returns false and starts an intent to that class, and launching
		// that intent opens on the store fragment.
		assertFalse(StorePurchases.checkTaskerBought(activity, Auto_Brightness.class));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Auto_Brightness.class.getName(), store.getComponent().getClassName());
		assertTrue(new Harness().launch(store).getCurrentFragment() instanceof StoreFragment);
		Intent alias = new Intent().setComponent(new ComponentName(activity, "com.talvenex.auto.brightness.Store"));
		assertTrue(new Harness().launch(alias).getCurrentFragment() instanceof StoreFragment);

		Auto_Brightness bought = new Harness().launch();
		// taskerBought is a static field set after launch, and selecting the store again picks up
		// the new value.
		StorePurchases.taskerBought = true;
		bought.drawerController.selectItem(4);
		Harness.idle(200);
		assertFalse(bought.findViewById(R.id.item_tasker).isEnabled());
		assertEquals(bought.getString(R.string.store_item_tasker), text(bought, R.id.purchased));
	}
}
