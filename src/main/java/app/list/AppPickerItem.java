/*
 * Provides a settings row that opens a checkable dialog of installed apps plus a lock-screen
 * entry, and stores the chosen package names as one comma-joined string under the item's key. A
 * click first checks usage access. With access, it makes a fresh list and adapter and starts a
 * background thread, which is this item run as a Runnable. That thread reads the installed
 * applications and the saved selection, then hands each entry to the UI thread for sorted
 * insertion. The positive button waits for the thread to end before saving. Entries order selected
 * first, then by label ignoring case.
 */
package app.list;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.talvenex.library.TalvenexLog;
import com.talvenex.library.ColorRes;
import com.talvenex.library.DialogWrapper;
import com.talvenex.library.DrawableRes;
import com.talvenex.library.ForegroundAppTracker;
import com.talvenex.library.LayoutRes;
import com.talvenex.library.StringRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class AppPickerItem extends BaseItem implements View.OnClickListener, Runnable {
	private final String title;
	private AppList apps;
	private AppAdapter adapter;
	/**
	 * Set in onClick before the loader thread starts. run() uses it for the install list and
	 * labels, and the adapter uses it for icons.
	 */
	private PackageManager packageManager;

	public AppPickerItem(int level, String bindKey, int title) {
		super(level, bindKey, 15, 15);
		this.title = settings.getFormattedString(title);
	}

	@Override
	protected LinearLayout createLayout(Context context) {
		LinearLayout ll = super.createLayout(context);
		ll.addView(createLabel(context, title, android.R.attr.textAppearanceMedium));
		// refresh() is empty for this item, so the row shows only its title and never reflects the
		// stored value.
		refresh();
		ll.setOnClickListener(this);
		return ll;
	}

	@Override
	public void onClick(View v) {
		ForegroundAppTracker tracker = new ForegroundAppTracker(settings.activity);
		// Without usage access only the access dialog is shown, and the picker is not opened on
		// this click.
		if(!tracker.hasUsageAccess())
			tracker.showUsageAccessDialog(true);
		else {
			packageManager = settings.activity.getPackageManager();

			// A new list per click, so a reopened dialog never shows entries left from an earlier
			// one.
			apps = new AppList();
			adapter = new AppAdapter(apps);

			// The loader starts before the dialog is shown, so rows appear while the dialog is
			// already open.
			final Thread thread = new Thread(this);
			thread.start();

			DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(settings.activity);
			builder.setTitle(title);
			builder.setAdapter(adapter);
			builder.setPositiveButton(StringRes.dialogPositive, new DialogWrapper.ButtonCallback() {
				@Override
				public boolean onClick(Dialog dialogInterface) {
					// wait until the loader thread has posted every installed app
					try {
						while(thread.isAlive())
							Thread.sleep(100);
					} catch (Exception e) {}
					// The loader posts each entry to this thread, so the selection is read after
					// the posted entries have been added.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// With "a" and "b" selected this builds "a,b,", and the trim below
							// leaves "a,b". With nothing selected it stays empty and an empty
							// string is stored.
							StringBuilder sb = new StringBuilder();
							for(AppEntry entry: apps) {
								if(entry.selected) {
									sb.append(entry.packageName);
									sb.append(",");
								}
							}
							if(sb.length() > 0)
								sb.setLength(sb.length() - 1);
							TalvenexLog.info("app selection", "selected apps: %s", sb.toString());
							settings.settings.putString(key, sb.toString());
						}
					});

					return true;
				}
			});
			// No callback on cancel, so the stored selection stays as it was.
			builder.setNegativeButton(settings.getFormattedString(android.R.string.cancel), null);
			builder.showWithTag(key);
		}
	}

	@Override
	public void run() {
		// Runs on the background thread, so this query and the label lookups below stay off the UI
		// thread.
		List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		// The list and adapter of the click that started this thread; a later click makes new ones.
		final AppList entries = this.apps;
		final AppAdapter adapter = this.adapter;
		String selected = settings.settings.getString(key);
		// A missing or empty saved value splits to one empty string, which matches no package
		// name, so nothing starts selected.
		final String split[] = selected.split(Pattern.quote(","));

		// Arrays.binarySearch below needs a sorted array; on unsorted input its result is
		// undefined.
		Arrays.sort(split);

		// The lock-screen pseudo-entry is posted before any real app. It is marked selected if its
		// name is in the saved list.
		final AppEntry lockScreen = new AppEntry("com.talvenex.lock_screen", "Lock screen", Arrays.binarySearch(split, "com.talvenex.lock_screen") >= 0);
		settings.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				entries.add(lockScreen);
				adapter.notifyDataSetChanged();
			}
		});
		for(ApplicationInfo info: apps) {
			boolean sel = Arrays.binarySearch(split, info.packageName) >= 0;
			final AppEntry entry = new AppEntry(info.packageName, packageManager.getApplicationLabel(info).toString(), sel);
			// Each entry is posted separately, and every post triggers a full notifyDataSetChanged
			// on the UI thread.
			settings.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					entries.add(entry);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	protected void refresh() {
	}

	private class AppAdapter extends DialogWrapper.ItemAdapter<AppAdapter.AppViewHolder> {
		private final Context context = settings.activity;
		private List<AppEntry> entries;

		AppAdapter(List<AppEntry> entries) {
			this.entries = entries;
		}

		private Resources resources()
		{
			return context.getResources();
		}

		@Override
		public void onBindViewHolder(AppViewHolder holder, int position) {
			entries.get(position).bind(resources(), packageManager, holder.label);
		}

		@Override
		public AppViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
			// The inflated row has no parent here, so the label's width and height are set
			// explicitly in the holder.
			View view = LayoutInflater.from(context).inflate(LayoutRes.checkedListItem, null);
			return new AppViewHolder(view);
		}

		@Override
		public int getItemCount() {
			return entries.size();
		}

		public class AppViewHolder extends RecyclerView.ViewHolder {
			final CheckedTextView label;

			public AppViewHolder(View view) {
				super(view);

				label = view.findViewById(android.R.id.text1);
				label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				label.setTextColor(context.getResources().getColor(ColorRes.textColor));

				View.OnClickListener ol = new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						// The current adapter position identifies the entry, so the row tapped is
						// the one toggled even after earlier insertions shift rows.
						int i = getAdapterPosition();
						// Only the flag and this row's drawing change; the entry keeps its place
						// in the list.
						entries.get(i).selected = !entries.get(i).selected;
						AppAdapter.this.notifyItemChanged(i);
						if(listener != null)
							listener.onItemClick(view, i);
					}
				};

				view.setOnClickListener(ol);
				label.setOnClickListener(ol);
			}
		}
	}

	private static class AppList extends ArrayList<AppEntry> {
		AppList() {
			// 50 is only the initial capacity; the list grows past it as needed.
			super(50);
		}

		// inserts at the sorted position: selected apps first, then by label
		@Override
		public boolean add(AppEntry entry) {
			// For [Zed(selected), Apple, Mail], adding unselected Camera makes binarySearch return
			// -3. That gives index 2, between Apple and Mail. An equal entry is found and the new
			// one goes at its index.
			int index = Collections.binarySearch(this, entry);
			add(index < 0 ? -index - 1: index, entry);
			return true;
		}
	}

	private static class AppEntry implements Comparable<AppEntry> {
		String packageName;
		String label;
		boolean selected;

		AppEntry(String packageName, String label, boolean selected) {
			this.packageName = packageName;
			this.label = label;
			this.selected = selected;
		}

		private Drawable scaleIcon(Resources res, Drawable icon) {
			// 32 density-independent pixels in pixels, e.g. 64 at density 2.0.
			int desiredSize = (int) (res.getDisplayMetrics().density * 32);

			// An icon already at the target size in both dimensions is returned as is. Any other
			// is drawn at its intrinsic size and then scaled.
			if (icon.getIntrinsicWidth() != desiredSize || icon.getIntrinsicHeight() != desiredSize) {
				Bitmap bitmap = Bitmap.createBitmap(
						icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmap);
				icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				icon.draw(canvas);
				// Filtering is off, so scaling picks nearest pixels rather than blending them.
				bitmap = Bitmap.createScaledBitmap(bitmap, desiredSize, desiredSize, false);
				icon = new BitmapDrawable(res, bitmap);
			}

			return icon;
		}

		@Override
		public int compareTo(AppEntry other) {
			if(!selected && other.selected)
				return 1;
			if(selected && !other.selected)
				return -1;
			return label.compareToIgnoreCase(other.label);
		}

		public void bind(Resources resources, PackageManager packageManager, CheckedTextView label) {
			label.setText(this.label);
			try
			{
				// If the package cannot be found, the row keeps its text and check state but gets
				// no new icon.
				Drawable icon = packageName.equals("com.talvenex.lock_screen") ? resources.getDrawable(DrawableRes.lockScreenIcon) : packageManager.getApplicationIcon(packageName);
				label.setCompoundDrawablesWithIntrinsicBounds(scaleIcon(resources, icon), null, null, null);
			}
			catch (PackageManager.NameNotFoundException e) {}
			label.setChecked(selected);
		}
	}
}
