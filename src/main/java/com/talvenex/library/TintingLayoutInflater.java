package com.talvenex.library;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The inflater of ThemedContextWrapper. Its factory lets the activity's AppCompat delegate build
 * the views, so plain widgets become their tinted AppCompat versions, which take the theme's
 * colours.
 */
public class TintingLayoutInflater extends LayoutInflater {
	private static final String[] widgetPrefixes = {"android.widget.", "android.webkit.", "android.app."};

	public TintingLayoutInflater(LayoutInflater original, Context newContext) {
		super(original, newContext);
	}

	@Override
	public LayoutInflater cloneInContext(Context newContext) {
		return new TintingLayoutInflater(this, newContext);
	}

	/**
	 * Short tag names such as TextView are looked up in the platform's widget packages.
	 */
	@Override
	protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
		for (String prefix : widgetPrefixes) {
			try {
				View view = createView(name, prefix, attrs);
				if (view != null)
					return view;
			} catch (ClassNotFoundException ignored) {
			}
		}
		return super.onCreateView(name, attrs);
	}

	public static class InflaterFactory implements LayoutInflater.Factory2 {
		@Override
		public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
			Context base = context;
			while (!(base instanceof AppCompatActivity) && base instanceof ContextWrapper)
				base = ((ContextWrapper) base).getBaseContext();
			// Outside an activity, such as in the service, views are built the ordinary way.
			if (base instanceof AppCompatActivity)
				return ((AppCompatActivity) base).getDelegate().createView(parent, name, context, attrs);
			return null;
		}

		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs) {
			return onCreateView(null, name, context, attrs);
		}
	}
}
