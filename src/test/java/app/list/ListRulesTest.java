/*
 * Tests the settings list's building blocks under Robolectric. Before each test the app is
 * launched and drawer entry 1 is opened, so SettingsFragment.current gives a screen whose settings
 * store the items write to. The tests check ChoiceItem lookups, SeekItem clamping and text, and
 * which CategoryNode rows show at each level.
 */
package app.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talvenex.auto.brightness.Harness;
import com.talvenex.auto.brightness.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
	private SettingsFragment screen;

	@Before
	public void openSettings() throws Exception {
		new Harness().launch().drawerController.selectItem(1);
		Harness.idle(300);
		screen = SettingsFragment.current.get();
	}

	@Test
	public void choiceItemFindsTheStoredValueOrTheFirstChoice() {
		ChoiceItem numbers = new ChoiceItem(0, "rule_int", R.string.app_name, new ChoiceItem.NameValuePair[]{
				new ChoiceItem.NameValuePair("five", 5), new ChoiceItem.NameValuePair("seven", 7)});
		numbers.createLayout(RuntimeEnvironment.getApplication());
		// 7 is the second choice, so the index is 1 and its name shows; 9 matches no choice, so
		// the lookup falls back to index 0.
		screen.settings.putInt("rule_int", 7);
		assertEquals(1, numbers.selectedIndex());
		assertEquals("seven", numbers.valueView.getText().toString());
		screen.settings.putInt("rule_int", 9);
		assertEquals(0, numbers.selectedIndex());

		// With useValues the chosen value itself is stored as a string, as the getString check
		// shows.
		ChoiceItem words = new ChoiceItem(0, "rule_text", R.string.app_name, ChoiceItem.choicesFromStrings(new String[]{"x", "y"})).useValues();
		words.createLayout(RuntimeEnvironment.getApplication());
		words.saveSelection("y");
		assertEquals("y", screen.settings.getString("rule_text"));
		assertEquals(1, words.selectedIndex());

		// The first entry is named by the default-language text, and fr by the language's own
		// name.
		ChoiceItem.NameValuePair[] languages = ChoiceItem.choicesFromValues(new String[]{"", "fr"});
		assertEquals(screen.getFormattedString(R.string.default_language), languages[0].name);
		assertEquals("Fran\u00e7ais", languages[1].name);
	}

	@Test
	public void seekItemClampsAndShowsTheEmptyTextForZero() {
		// Each bound applies only when it is given: 12 is capped at 10, 1 is raised to 3 with no
		// top, and -7 is kept with neither bound.
		assertEquals(10, SeekItem.clampValue(12, 0, 10));
		assertEquals(3, SeekItem.clampValue(1, 3, null));
		assertEquals(-7, SeekItem.clampValue(-7, null, null));

		// convertValue clamps to 0..100, so the progress of 250 below is stored and shown as 100;
		// before that, the unset value 0 shows the empty text none.
		SeekItem item = new SeekItem(0, "rule_seek", "Title", "%d s", "none") {
			@Override
			protected Object convertValue(Object value) {
				return clampValue((Integer) value, 0, 100);
			}
		};
		Context context = RuntimeEnvironment.getApplication();
		item.createLayout(context);
		assertEquals("none", item.valueView.getText().toString());
		item.onProgressChanged(null, 250, true);
		assertEquals(100, screen.settings.getInt("rule_seek"));
		assertEquals("100 s", item.valueView.getText().toString());
	}

	/**
	 * A minimal Categorized row: a text view whose node also holds a divider, so the tests can
	 * read the visibility of both.
	 */
	private static class Node implements Categorized {
		final CategoryNode node;
		final View view, divider;

		Node(int level, Context context) {
			view = new TextView(context);
			divider = new BaseItem.DividerView(context, 1);
			node = new CategoryNode(level, view);
			node.addView(divider);
		}

		@Override
		public CategoryNode getCategory() {
			return node;
		}
	}

	@Test
	public void categoryNodesShowByLevelAndHideTheLastDivider() {
		Context context = RuntimeEnvironment.getApplication();
		Categorized.CategoryNode root = new Categorized.CategoryNode(0, null);
		Node basic = new Node(0, context), advanced = new Node(1, context), hidden = new Node(0, context);
		// hidden sits at level 0 but is flagged off, so no level shows it.
		hidden.node.setVisibleFlag(false);
		root.addChild(basic).addChild(advanced).addChild(hidden);

		// At level 0 only basic shows and, as the last visible row, it loses its divider; at level
		// 1 advanced follows it, so basic's divider returns and advanced's is hidden.
		root.update(0);
		assertEquals(View.VISIBLE, basic.view.getVisibility());
		assertEquals("last visible row", View.GONE, basic.divider.getVisibility());
		assertEquals(View.GONE, advanced.view.getVisibility());
		assertEquals(View.GONE, hidden.view.getVisibility());

		root.update(1);
		assertEquals(View.VISIBLE, basic.divider.getVisibility());
		assertEquals(View.VISIBLE, advanced.view.getVisibility());
		assertEquals(View.GONE, advanced.divider.getVisibility());
		assertEquals(View.GONE, hidden.view.getVisibility());
	}
}
