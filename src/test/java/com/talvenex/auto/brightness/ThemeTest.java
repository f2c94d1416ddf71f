/*
 * Checks theming through ThemeColourFragment at drawer item 5, and directly on ThemedResources.
 * The first test picks a primary and an accent colour and confirms. It expects the activity to be
 * recreated with the new toolbar colour, and a fresh launch to keep it. The second wraps the app's
 * Resources and expects applyTheme to change only the primary-linked colours and the accent, while
 * other colours and strings pass through.
 */
package com.talvenex.auto.brightness;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.talvenex.library.ThemeColourFragment;
import com.talvenex.library.ThemedResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	/**
	 * Opaque ARGB colours used as the chosen primary and accent.
	 */
	private static final int RED = 0xFFF44336, GREEN = 0xFF4CAF50;

	private static int toolbarColour(Auto_Brightness activity) {
		return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
	}

	@Test
	public void chosenColoursRecreateTheActivityAndStay() throws Exception {
		Harness harness = new Harness();
		Auto_Brightness activity = harness.launch();
		// Before any choice the toolbar has the default colour asserted here.
		assertEquals("no theme chosen yet", 0xFF2196F3, toolbarColour(activity));
		activity.drawerController.selectItem(5);
		Harness.idle(200);
		assertTrue(activity.getCurrentFragment() instanceof ThemeColourFragment);
		ViewGroup screen = (ViewGroup) activity.getCurrentFragment().getView();
		((ViewGroup) screen.getChildAt(1)).getChildAt(1).performClick();
		((ViewGroup) screen.getChildAt(3)).getChildAt(2).performClick();
		screen.getChildAt(screen.getChildCount() - 1).performClick();
		Harness.idle(300);
		Auto_Brightness recreated = harness.controller.get();
		assertNotSame(activity, recreated);
		assertEquals(RED, toolbarColour(recreated));

		Auto_Brightness restarted = new Harness().launch();
		assertEquals(RED, toolbarColour(restarted));
		assertEquals(GREEN, restarted.getResources().getColor(R.color.colorAccent));
	}

	@Test
	public void themedResourcesReplaceOnlyThePrimaryAndAccentColours() {
		Resources base = RuntimeEnvironment.getApplication().getResources();
		ThemedResources themed = new ThemedResources(base, "com.talvenex.auto.brightness");
		// Before applyTheme the wrapper returns the base colours.
		assertEquals(base.getColor(R.color.toolbar_bg), themed.getColor(R.color.toolbar_bg));
		themed.applyTheme(RED, GREEN, false);
		// toolbar_bg and colorPrimary both follow the primary, including through the getColor
		// overload that takes a theme.
		assertEquals(RED, themed.getColor(R.color.toolbar_bg));
		assertEquals(RED, themed.getColor(R.color.colorPrimary, null));
		assertEquals(GREEN, themed.getColor(R.color.colorAccent));
		assertEquals(base.getColor(R.color.textNormal), themed.getColor(R.color.textNormal));
		assertEquals(base.getString(R.string.app_name), themed.getString(R.string.app_name));
	}
}
