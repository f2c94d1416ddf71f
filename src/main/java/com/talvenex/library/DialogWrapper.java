/*
 * Builds and shows a styled Android dialog from settings collected on a fluent builder. The
 * setters only record fields. build() creates the Dialog, inflates the shared layout, fills title,
 * message, custom view and an optional RecyclerView list, then wires the buttons. Each click goes
 * to a callback whose boolean result decides whether the dialog is dismissed, and a dismissing
 * item click is forwarded as a positive-button click. The builder is also a dialog delegate, so a
 * fragment can recreate the dialog through createDialog; showWithTag takes that route when the
 * context is a BaseActivity.
 */
package com.talvenex.library;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds only the built Dialog; the builder passed to the constructor is not kept.
 */
public class DialogWrapper {
	private Dialog dialog;

	private DialogWrapper(DialogBuilder dialogBuilder, Dialog dialog) {
		this.dialog = dialog;
	}

	public void show() {
		dialog.show();
		// The layout is applied after show(), so the window covers the whole screen in both
		// directions.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Returning true from onClick lets the button handler dismiss the dialog, false keeps it open.
	 * Only the positive handler fills selectedIndex, just before onClick, with the last clicked
	 * list position or -1.
	 */
	public static abstract class ButtonCallback {
		protected int selectedIndex = -1;

		public abstract boolean onClick(Dialog dialog);
	}

	/**
	 * The result replaces the auto-dismiss setting for that click: true triggers a positive-button
	 * click.
	 */
	public static abstract class ItemCallback {
		public abstract boolean onItemSelected(Dialog dialog, int index);
	}

	public enum AnimationStyle {
		POP, SIDE, SLIDE
	}

	/**
	 * Base for list adapters: build() installs the listener, and subclasses call it with the
	 * clicked position. It stays null until build() has run.
	 */
	public abstract static class ItemAdapter<VH extends RecyclerView.ViewHolder>
			extends RecyclerView.Adapter<VH> {

		public interface OnItemClickListener {
			void onItemClick(View itemView, int position);
		}

		protected OnItemClickListener listener;

		void setOnItemClickListener(OnItemClickListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Each build() makes a new Dialog from the current fields, and the click handlers read fields
	 * such as the callbacks and selectedIndex at click time, not at build time.
	 */
	public static class DialogBuilder extends DelegatingDialogFragment.DialogDelegate {
		private String title, positiveText, negativeText;
		private CharSequence message;
		private ButtonCallback positiveCallback, negativeCallback;
		private boolean cancelable;
		private Context context;
		private int gravity = Gravity.CENTER;
		/**
		 * A color of 0 or an iconRes of -1 means unset. headerColor is resolved as a color
		 * resource id, while the button colors are used directly as color values.
		 */
		private int positiveButtonColor, negativeButtonColor, iconRes = -1, headerColor;
		private AnimationStyle animationStyle = AnimationStyle.SIDE;
		private View customView = null;
		private ItemAdapter<?> adapter = null;
		/**
		 * Starts as the preselected row from setItems and is then overwritten by every item click;
		 * -1 means no selection.
		 */
		private int selectedIndex = -1;
		private boolean autoDismiss = false;
		private ItemCallback itemCallback = null;

		public DialogBuilder(Context context) {
			this.context = context;
		}

		@Override
		public Dialog createDialog(Bundle savedInstanceState) {
			// Saved state is ignored; a fresh dialog is built on every call.
			return getDialog();
		}

		public Dialog getDialog() {
			return build().dialog;
		}

		public DialogBuilder setAdapter(ItemAdapter<?> adapter) {
			this.adapter = adapter;
			return this;
		}

		public DialogBuilder setAutoDismiss(boolean autoDismiss) {
			this.autoDismiss = autoDismiss;
			return this;
		}

		public DialogWrapper build() {
			Dialog dialog = null;
			// POP and any other value fall to the default pop theme.
			switch (animationStyle) {
				case SIDE:
					dialog = new Dialog(context, ResStyle.dialogSide);
					break;
				case SLIDE:
					dialog = new Dialog(context, ResStyle.dialogSlide);
					break;
				default:
					dialog = new Dialog(context, ResStyle.dialogPop);
					break;
			}
			Window window = dialog.getWindow();
			// The title feature must be requested before setContentView below, because Android
			// rejects feature requests once content is added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setCancelable(cancelable);

			dialog.setContentView(LayoutInflater.from(context).inflate(LayoutRes.dialog, null));

			TextView header = dialog.findViewById(IdRes.title);
			TextView messageView = dialog.findViewById(IdRes.message);
			Button negativeButton = dialog.findViewById(IdRes.negativeButton);
			final Button positiveButton = dialog.findViewById(IdRes.positiveButton);

			header.setText(title);
			// The message view is shown only for non-empty text; otherwise it keeps the visibility
			// set by the layout.
			if (message != null && message.length() > 0) {
				messageView.setText(message);
				messageView.setVisibility(View.VISIBLE);
				messageView.setGravity(gravity);
			}

			if (customView != null) {
				// A View can have only one parent, so a view already attached, for example from an
				// earlier build() of this builder, is detached first.
				if (customView.getParent() != null) {
					((ViewGroup) customView.getParent()).removeView(customView);
				}
				((ViewGroup) dialog.findViewById(IdRes.customView)).addView(customView);
			}
			if (adapter != null) {
				RecyclerView recyclerView = new RecyclerView(context);
				recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				recyclerView.setLayoutManager(new LinearLayoutManager(context));
				recyclerView.setAdapter(adapter);
				((ViewGroup) dialog.findViewById(IdRes.list)).addView(recyclerView);
				final Dialog dialogRef = dialog;
				// Starts from autoDismiss, but an item callback's return value overrides it. The
				// position is stored so that the positive callback sees it. Dismissal goes through
				// the positive button so its callback runs first. That button only has a handler
				// when positiveText is set.
				adapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int position) {
						boolean dismissCalled = autoDismiss;
						selectedIndex = position;
						if (itemCallback != null) {
							dismissCalled = itemCallback.onItemSelected(dialogRef, position);
						}
						if (dismissCalled) {
							positiveButton.performClick();
						}
					}
				});
				// Brings a preselected row into view; the default of -1 skips this.
				if (selectedIndex > -1) {
					recyclerView.scrollToPosition(selectedIndex);
				}
			}

			if (positiveButtonColor != 0) {
				// The cast requires the layout's button background to be a GradientDrawable;
				// setColor changes its fill.
				GradientDrawable drawable = (GradientDrawable) positiveButton.getBackground();
				drawable.setColor(positiveButtonColor);
			}
			if (negativeButtonColor != 0) {
				GradientDrawable drawable = (GradientDrawable) negativeButton.getBackground();
				drawable.setColor(negativeButtonColor);
			}

			if (iconRes != -1) {
				Resources resources = context.getResources();
				Drawable icon = resources.getDrawable(iconRes);
				// Places the icon above the title text as its top compound drawable.
				header.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
			}

			if (headerColor != 0) {
				dialog.findViewById(IdRes.header).setBackgroundColor(context.getResources().getColor(headerColor));
			}

			if (positiveText != null) {
				positiveButton.setText(positiveText);
				final Dialog dialogRef = dialog;
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without a callback, the dialog is dismissed; with one, its result
						// decides.
						boolean dismissCalled = true;
						if (positiveCallback != null) {
							// Copied at click time, so the callback sees the latest item click
							// rather than the value at build time.
							positiveCallback.selectedIndex = selectedIndex;
							dismissCalled = positiveCallback.onClick(dialogRef);
						}
						if (dismissCalled) {
							dialogRef.dismiss();
						}
					}
				});
			} else {
				positiveButton.setVisibility(View.GONE);
			}

			if (negativeText != null) {
				negativeButton.setText(negativeText);
				negativeButton.setVisibility(View.VISIBLE);
				final Dialog dialogRef = dialog;
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean dismissCalled = true;
						if (negativeCallback != null) {
							dismissCalled = negativeCallback.onClick(dialogRef);
						}
						if (dismissCalled) {
							dialogRef.dismiss();
						}
					}
				});
			} else {
				negativeButton.setVisibility(View.GONE);
			}
			// Touches outside never cancel. The back key cancels only if cancelable is true, and
			// it is false by default.
			dialog.setCanceledOnTouchOutside(false);
			return new DialogWrapper(this, dialog);
		}

		public void show() {
			build().show();
		}

		public void showWithTag(String tag) {
			// A BaseActivity lets a tagged fragment own the dialog; any other context shows it
			// directly.
			if (context instanceof BaseActivity) {
				DelegatingDialogFragment.show(this, (BaseActivity) context, tag);
			} else {
				show();
			}
		}

		public DialogBuilder setMessage(CharSequence charSequence) {
			this.message = charSequence;
			return this;
		}

		public DialogBuilder setMessage(int message) {
			// Resolved at once through the constructor's context, so later changes to that
			// context's locale are not picked up.
			this.message = BaseFragment.getStringRes(context, message);
			return this;
		}

		public DialogBuilder setNegativeButton(String text, ButtonCallback callback) {
			this.negativeText = text;
			this.negativeCallback = callback;
			return this;
		}

		public DialogBuilder setNegativeButton(int text, ButtonCallback callback) {
			this.negativeText = BaseFragment.getStringRes(context, text);
			this.negativeCallback = callback;
			return this;
		}

		public DialogBuilder setPositiveButton(String text, ButtonCallback callback) {
			this.positiveText = text;
			this.positiveCallback = callback;
			return this;
		}

		public DialogBuilder setPositiveButton(int text, ButtonCallback callback) {
			this.positiveText = BaseFragment.getStringRes(context, text);
			this.positiveCallback = callback;
			return this;
		}

		/**
		 * The index is used twice. The adapter highlights that row, and the builder scrolls to it
		 * and reports it to the positive callback. For example, items {"A","B","C"} with index 1
		 * highlights B and reports 1 until another row is clicked.
		 */
		public DialogBuilder setItems(String[] items, int selectedIndex, ItemCallback itemCallback) {
			this.setAdapter(new ChoiceAdapter(context, items, selectedIndex));
			this.selectedIndex = selectedIndex;
			this.itemCallback = itemCallback;
			return this;
		}

		public DialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public DialogBuilder setTitle(int title) {
			this.title = BaseFragment.getStringRes(context, title);
			return this;
		}

		public DialogBuilder setCustomView(View customView) {
			this.customView = customView;
			return this;
		}

		/**
		 * Single-choice list: the row whose position equals selectedIndex gets the selected
		 * background, all others are transparent.
		 */
		private static class ChoiceAdapter
				extends ItemAdapter<ChoiceAdapter.ChoiceViewHolder> {

			public class ChoiceViewHolder extends RecyclerView.ViewHolder {

				public final TextView label;

				public ChoiceViewHolder(View itemView) {
					super(itemView);
					label = itemView.findViewById(android.R.id.text1);
					label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					label.setTextColor(context.getResources().getColor(ColorRes.itemText));
					View.OnClickListener handler = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// redraw the previously and the newly selected rows
							ChoiceAdapter.this.notifyItemChanged(ChoiceAdapter.this.selectedIndex);
							// For example, with row 1 selected, clicking row 3 redraws row 1
							// plain, sets the index to 3, redraws row 3 highlighted, and passes 3
							// to the listener.
							outerAdapter().selectedIndex = getAdapterPosition();
							ChoiceAdapter.this.notifyItemChanged(ChoiceAdapter.this.selectedIndex);
							if (ChoiceAdapter.this.listener != null) {
								ChoiceAdapter.this.listener.onItemClick(v,
										ChoiceAdapter.this.selectedIndex);
							}
						}
					};
					itemView.setOnClickListener(handler);
					// Clicks on either the row or its label go to the same handler.
					label.setOnClickListener(handler);
				}

				final ChoiceAdapter outerAdapter() {
					return ChoiceAdapter.this;
				}
			}

			private final Context context;
			private final String[] items;
			public int selectedIndex;

			public ChoiceAdapter(Context context, String[] items,
			                     int selectedIndex) {
				this.context = context;
				this.items = items;
				this.selectedIndex = selectedIndex;
			}

			@Override
			public int getItemCount() {
				return items.length;
			}

			@Override
			public void onBindViewHolder(ChoiceViewHolder holder,
			                             int position) {
				holder.label.setText(items[position]);
				holder.label.setBackgroundColor(context.getResources().getColor(
						(position == selectedIndex) ? ColorRes.selectedItem
								: android.R.color.transparent));
			}

			@Override
			public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// Inflated without a parent, so the row's size comes from the label's layout
				// params set in the holder.
				View itemView = LayoutInflater.from(context).inflate(
						LayoutRes.listItem, null);
				return new ChoiceViewHolder(itemView);
			}
		}
	}
}
