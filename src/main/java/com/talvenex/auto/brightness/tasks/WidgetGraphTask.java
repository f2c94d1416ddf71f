/*
 * Samples the service's brightness into a ring buffer of at least 10 entries and saves it to
 * preferences after each sample. When widgetGraphTime is positive and widget ids are set, it draws
 * the buffer into a bitmap, one pixel per sample wide and 128 high, for the widgets. After the
 * first full drawing, each run shifts the image and draws only the newest segment; resizeHistory
 * forces a full redraw.
 */
package com.talvenex.auto.brightness.tasks;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;

import com.talvenex.auto.brightness.Auto_Brightness_Service;
import com.talvenex.auto.brightness.WidgetReceiver;
import com.talvenex.library.Prefs;
import com.talvenex.library.TaskScheduler.Task;
import com.talvenex.library.TaskScheduler.TaskOptions;

// widget task
public class WidgetGraphTask extends Task {
	Auto_Brightness_Service service;
	public float[] history = null;
	/**
	 * historyIndex is the next slot to write; lastWriteIndex holds historyIndex after the last
	 * drawing, and -1 requests a full redraw.
	 */
	private int historyIndex = 0, lastWriteIndex = -1;
	private int[] widgetIds = new int[0];
	private Bitmap graphicsBitmap = null;

	public WidgetGraphTask(final Auto_Brightness_Service service) {
		super("WidgetGraphHistoryRun", service.settings.computeWidgetSampleInterval(), true, new TaskOptions(true, true));
		this.service = service;
		// At least the ring length of 10 that loadHistory and execute use.
		history = new float[service.settings.widgetGraphSamples < 10 ? 10 : service.settings.widgetGraphSamples];
		loadHistory();
	}

	private void loadHistory() {
		int minSamples = service.settings.widgetGraphSamples;
		Prefs prefs = new Prefs(service);
		// The stored form is "index,v0,v1,...". index starts at -2 so the first field sets
		// historyIndex, values beyond widgetGraphSamples are dropped, and fields that fail to
		// parse leave their slot at 0.
		String[] parts = prefs.getString("graph_data").split(",");
		int index = -2;
		for (final String part : parts) {
			index++;
			try {
				if (index == -1)
					historyIndex = Integer.parseInt(part);
				else if (index < minSamples)
					history[index] = Float.parseFloat(part);
			} catch (Exception ignored) {
			}
		}
		// An out-of-range saved index restarts the ring at 0.
		if (historyIndex >= (service.settings.widgetGraphSamples < 10 ? 10 : service.settings.widgetGraphSamples))
			historyIndex = 0;
	}

	public void saveHistory() {
		StringBuilder string = new StringBuilder();
		string.append(Integer.toString(historyIndex));
		for (final float value : history)
			string.append(",").append(value);
		Prefs prefs = new Prefs(service);
		prefs.putString("graph_data", string.toString());
	}

	@Override
	public void execute() {
		if (!service.sensorsRunning)
			return;
		int minSamples = service.settings.widgetGraphSamples;
		minSamples = minSamples < 10 ? 10 : minSamples;
		history[historyIndex] = service.brightness;
		historyIndex++;
		if (historyIndex >= minSamples)
			historyIndex = 0;
		saveHistory();
		if (service.settings.widgetGraphTime > 0 && widgetIds.length > 0) {
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			if (graphicsBitmap == null)
				graphicsBitmap = Bitmap.createBitmap(minSamples, 128, conf);
			Canvas drawingCanvas = new Canvas(graphicsBitmap);
			Paint p = new Paint();
			p.setARGB(0xFF, 0x00, 0x80, 0x00);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(5);
			// y is (256 - level) / 2, so level 0 lands at the bottom row 128 and level 100 at y
			// 78.
			final float scale = 256;
			p.setAntiAlias(true);

			// shift the previous image left by the samples written since, clear the last column and draw the newest segment
			if (lastWriteIndex != -1) {
				Paint erase = new Paint(p);
				erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				// Java's % keeps the dividend's sign, so the offset is negative. With 10 samples,
				// lastWriteIndex 3 and historyIndex 4 give (3-4-10)%10 = -1, a one-pixel shift
				// left; the wrap from 9 to 0 also gives -1.
				drawingCanvas.drawBitmap(graphicsBitmap, (lastWriteIndex - historyIndex - minSamples) % minSamples, 0, erase);
				drawingCanvas.clipRect(minSamples - 1, 0, minSamples, 128);
				drawingCanvas.drawColor(0, PorterDuff.Mode.SRC);
				// REPLACE restores the full clip after clearing the last column.
				drawingCanvas.clipRect(0, 0, minSamples, 128, Region.Op.REPLACE);
				// Draws from the second-newest sample to the newest across the last column; adding
				// minSamples keeps the indexes non-negative.
				drawingCanvas.drawLine(minSamples - 1, (scale - history[(historyIndex + minSamples - 2) % minSamples]) / 2, minSamples, (scale - history[(historyIndex + minSamples - 1) % minSamples]) / 2, p);
			} else { // first time
				// erase the canvas with transparent color
				drawingCanvas.drawColor(0, PorterDuff.Mode.SRC);
				// draw all values starting from the oldest
				for (int i = 0; i < minSamples - 1; i++)
					drawingCanvas.drawLine(i, (scale - history[(historyIndex + i) % minSamples]) / 2, i + 1, (scale - history[(historyIndex + i + 1) % minSamples]) / 2, p);
			}
			pushWidgetUpdate();
			lastWriteIndex = historyIndex;
		}
	}

	public void resizeHistory(final int newCount) {
		float[] temp = history;
		history = new float[newCount < 10 ? 10 : newCount];
		// Copies the first entries in array order, not oldest first. The index is then reset and
		// the bitmap dropped, so the next drawing starts fresh.
		System.arraycopy(temp, 0, history, 0,
				Math.min(temp.length, history.length));
		historyIndex = 0;
		lastWriteIndex = -1;
		graphicsBitmap = null;
	}

	public void setWidgetIds(final int[] widgetIds) {
		this.widgetIds = widgetIds;
	}

	public void pushWidgetUpdate() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(service.getApplicationContext());
		// The bitmap is null when no drawing has run yet.
		WidgetReceiver.refreshWidgetViews(appWidgetManager, service, widgetIds, graphicsBitmap, service.settings.autoEnabled, service.settings.widgetColor);
	}
}
