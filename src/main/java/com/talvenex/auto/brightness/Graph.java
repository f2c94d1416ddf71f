/*
 * Draws a chart of screen brightness (0..255, vertical) against ambient lux (log scale,
 * horizontal) and lets the user drag two handles, one for lux below the plot and one for
 * brightness to its right. Coordinates go through percent units: the plot spans 0..100 % of
 * width/110.5 and 0..70 % of height/77.5, leaving margins for labels and handles. A touch that
 * starts on a handle sets the active orientation, and each move becomes a value through the
 * inverse mappings. setValue stores that value, notifies the listener and triggers a redraw.
 * Surface callbacks size the paints from the width and pick the background colour from the theme.
 */
package com.talvenex.auto.brightness;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.talvenex.auto.brightness.graph.LuxCurve;
import com.talvenex.auto.brightness.graph.LuxPoint;
import com.talvenex.library.BaseActivity;
import com.talvenex.library.BaseFragment;

public class Graph extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Upper end of the log lux axis; lux values at or above it sit at the right edge of the plot.
     */
    public float maxLux = 15000.0f;
    public float brightness = 70.0f;
    public float lux = 200.0f;
    /**
     * Which handle the current or last drag moved; null until the first drag, and setValue then
     * writes brightness.
     */
    private Orientation slider;
    /**
     * May be null, in which case onDraw shows only the grid, labels and handles.
     */
    public LuxCurve curve;
    private Paint borderPaint;
    private Paint textPaint;
    private Paint curvePaint;
    private Paint handlePaint;
    private Paint superdimPaint;
    /**
     * These paths are kept as fields and reset on each use, so onDraw reuses them instead of
     * allocating new ones every frame.
     */
    private Path curvePath;
    private Path superdimPath;
    private boolean dragging = false;
    private OnGraphChangeListener listener;
    private Context context;
    private int backgroundColor; // whole screen background
    private Path handlePath;

    /**
     * Every callback carries the orientation of the handle; onValueChanged receives the value
     * after updateFromTouch has clamped it.
     */
    public interface OnGraphChangeListener {
        void onValueChanged(Graph graph, Orientation orientation, float newValue);
        void onDragStart(Graph graph, Orientation orientation);
        void onDragEnd(Graph graph, Orientation orientation);
    }

    public Graph(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SurfaceView skips onDraw by default, so drawing must be switched on for the chart to
        // render.
        setWillNotDraw(false);
        setClickable(true);
        setEnabled(true);
        getHolder().addCallback(this);
        setFocusable(true);
        this.context = context;

        borderPaint = new Paint();
        borderPaint.setColor(context.getResources().getColor(R.color.graphBorder));
        borderPaint.setAlpha(255);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(false);
        borderPaint.setTypeface(Typeface.DEFAULT);
        borderPaint.setTextScaleX(0.5f);
        // The other paints are copies of borderPaint, so they share its typeface and 0.5 text
        // scale; their sizes are set later in surfaceChanged.
        textPaint = new Paint(borderPaint);
        textPaint.setColor(context.getResources().getColor(R.color.textNormal));
        textPaint.setStyle(Paint.Style.FILL);
        curvePaint = new Paint(borderPaint);
        curvePaint.setColor(context.getResources().getColor(R.color.graphCurve));
        curvePaint.setAntiAlias(true);
        handlePaint = new Paint(borderPaint);
        handlePaint.setColor(context.getResources().getColor(R.color.graphHandles));
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        superdimPaint = new Paint(borderPaint);
        superdimPaint.setColor(context.getResources().getColor(R.color.graphSuperdim));
        superdimPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        curve = null;
        curvePath = new Path();
        superdimPath = new Path();
        handlePath = new Path();
    }

    /**
     * Draws a vertical grid line at the given lux value and its label just below the plot.
     */
    private void drawGridLine(Canvas canvas, int x_value) {
        float x_pos = luxToX(x_value);
        // A value at or above maxLux is right-aligned so its label does not run past the right
        // edge.
        textPaint.setTextAlign(x_value < maxLux ? Paint.Align.CENTER : Paint.Align.RIGHT);
        canvas.drawText(Integer.toString(x_value),x_pos, percentToY(74.5f),textPaint);
        // The width is set here on every call because onDraw later widens borderPaint to 1 % for
        // the frame.
        borderPaint.setStrokeWidth(percentToX(0.3f));
        canvas.drawLine(x_pos, percentToY(0), x_pos, percentToY(70), borderPaint);
    }

    /**
     * Prefers BaseActivity's own lookup and otherwise resolves the attribute from the theme; any
     * failure leaves the colour black.
     */
    private int getThemeColor(int colorId) {
        if (context instanceof BaseActivity) {
            return ((BaseActivity) context).getThemeColor(colorId);
        }
        int color = Color.BLACK;
        try {
            TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{colorId});
            color = a.getColor(0, Color.BLACK);
            a.recycle();
        } catch(Exception ignored) {}
        return color;
    }

    /**
     * With maxLux 15000, lux 1000 gives 100·ln(1000)/ln(15000) ≈ 71.8 %; lux at or below 1 maps to
     * 0 %.
     */
    private float luxToX(float lux){ // lux on a log scale -> x position (0..100 %)
        return percentToX(100*(float)Math.log(lux > 1 ? lux : 1)/(float)Math.log(maxLux));
    }

    private float xToLux(float x){ // inverse of luxToX
        // Undoes percentToX and then the log scale: the percent p becomes exp(p·ln(maxLux)/100),
        // so p = 71.8 yields about 1000 lux.
        float x_percent = x / (getWidth()/110.5f) - 0.5f;
        return (float)Math.exp(x_percent/(100/(float)Math.log(maxLux)));
    }

    private float brightnessToY(float brightness){ // 0..255 -> y position (0..70 %)
        return percentToY((255 - brightness) *70/255);
    }

    /**
     * Inverse of brightnessToY with the result truncated: y at 35 % gives 255 − 35·255/70 = 127.5,
     * returned as 127.
     */
    private float yToBrightness(float y){
        double y_percent = (float) (y / (getHeight()/77.5) - 0.5);
        return (int)(255 - y_percent / (70.0/255));
    }

    /**
     * Adds 0.5 % as a left margin, so with width 1105 one percent is 10 px and 0 % lands at 5 px.
     */
    private float percentToX(float pct) {
        return (float) ((float) (pct + 0.5) * getWidth() / 110.5);
    }

    private float percentToY(float pct) {
        return (float) ((float) (pct + 0.5) * getHeight() / 77.5);
    }

    /**
     * Converts the touch position along the active handle's axis into a value and clamps it: lux
     * to 0..maxLux, brightness to 1..255.
     */
    private void updateFromTouch(MotionEvent e) {
        float pos = 255;
        if (slider == Orientation.horizontal) {
            // Lux is truncated to a whole number before clamping.
            pos = (int)xToLux(e.getX());
            if (pos < 0) {
                pos = 0;
            } else if (pos > maxLux) {
                pos = (int)maxLux;
            }
        } else {
            pos = yToBrightness(e.getY());
            if (pos < 1) {
                pos = 1;
            } else if (pos > 255) {
                pos = 255;
            }
        }
        setValue(pos);
    }

    /**
     * Writes lux or brightness depending on the active orientation, then tells the listener and
     * schedules a redraw.
     */
    void setValue(float value) {
        if(slider == Orientation.horizontal) {
            lux  = value; // lux
        } else {
            brightness  = value; // brightness 1..255
        }
        if (listener != null) {
            listener.onValueChanged(this, slider, value);
        }
        invalidate();
    }

    void startDrag(Orientation slider) {
        dragging = true;
        this.slider = slider;
        // Stops a scrolling parent from taking over the gesture while a handle is being dragged.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (listener != null) {
            listener.onDragStart(this, slider);
        }
    }

    /**
     * Returns touch handling to the parent and redraws once more after the final value.
     */
    void stopDrag() {
        dragging = false;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (listener != null) {
            listener.onDragEnd(this, slider);
        }
        invalidate();
    }

    /**
     * Keeps points from leaving the view before they are added to curvePath: negative coordinates
     * become 0 and y past the bottom is held at the last row.
     */
    void lineTo(float x, float y) {
        if (x < 0) { x = 0; }
        if (x >= getWidth()) { y = getWidth()-1; }
        if (y < 0) { y = 0; }
        if (y >= getHeight()){ y = getHeight()-1; }
        curvePath.lineTo(x, y);
    }

    void moveTo(float x, float y) {
        if (x < 0) { x = 0; }
        if (x >= getWidth()) { y = getWidth()-1; }
        if (y < 0) { y = 0; }
        if (y >= getHeight()){ y = getHeight()-1; }
        curvePath.moveTo(x, y);
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);

        // Grid lines mark each decade of the log lux axis.
        drawGridLine(canvas, 10);
        drawGridLine(canvas, 100);
        drawGridLine(canvas, 1000);

        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.format("0 %s", BaseFragment.getStringRes(getContext(), R.string.unit_lux)), percentToX(0), percentToY(74.5f), textPaint);
        canvas.drawText(String.format("255 %s", BaseFragment.getStringRes(getContext(), R.string.screen_brightness)), percentToX(1), percentToY(4.5f), textPaint);

        if (curve != null) {
            // baseline is a fraction of the plot height: 0.25 puts the line at (1 − 0.25)·70 =
            // 52.5 %.
            if (curve.baseline > 0) {
                float baseline = percentToY((1-curve.baseline)*70);
                superdimPath.reset();
                // Outlines a six-sided marker with pointed ends, centred on the baseline in the
                // middle of the plot.
                superdimPath.moveTo(percentToX(32.833333f), baseline);
                superdimPath.lineTo(percentToX(34.333333f), baseline + percentToX(1));
                superdimPath.lineTo(percentToX(65.666666f), baseline + percentToX(1));
                superdimPath.lineTo(percentToX(67.166666f), baseline);
                superdimPath.lineTo(percentToX(65.666666f), baseline - percentToX(1));
                superdimPath.lineTo(percentToX(34.333333f), baseline - percentToX(1));
                superdimPath.close();
                // Adds a horizontal line across the plot at the same level, drawn with the marker
                // in one path.
                superdimPath.moveTo(percentToX(1), baseline);
                superdimPath.lineTo(percentToX(100), baseline);
                canvas.drawPath(superdimPath, superdimPaint);
            }
            // At least two points are needed to draw the curve. curve.pathHeight and curve.pathWidth
            // hold the height and width the cached path was built for, so a resize rebuilds the
            // path.
            if (curve != null && curve.size() > 1 && (
                    curvePath.isEmpty() ||
                    curve.dirty ||
                    curve.pathHeight != getHeight() ||
                    curve.pathWidth != getWidth()
               ))
            {
                // The path is rebuilt here and its size recorded, so later frames reuse it until
                // the curve changes or the view is resized.
                curve.dirty = false;
                curve.pathHeight = getHeight();
                curve.pathWidth = getWidth();
                curvePath.reset();
                LuxPoint point0 = curve.get(0);
                float x0 = luxToX(point0.lux);
                int brightness0 = curve.interpolate(0);
                float y0 = brightnessToY(0);
                moveTo(x0, y0);
                for (int i=1; i<curve.size(); i++) {
                    LuxPoint point = curve.get(i);
                    int brightness = curve.interpolate(i);
                    // Points beyond 15000 lux are drawn at 15000 and keep the previous point's
                    // height.
                    float lux = point.lux > 15000.0f ? 15000.0f : point.lux;
                    float x = luxToX(lux);
                    float y = point.lux > 15000.0f ? y0 : brightnessToY(brightness);
                    float dist = (float) Math.sqrt(Math.pow(x0 - x, 2)+Math.pow(y0-y, 2));
                    // dist is the pixel length of the straight segment between the previous point
                    // and this one.
                    if (dist < 5) {
                        // short segment: a single line
                        lineTo(x, y);
                    } else {
                        // Long segments are split into steps of about 5 px: a 23 px segment gives
                        // 1 + 4 = 5 steps.
                        int lines = 1 + (int)(dist / 5);
                        float dx = (x - x0)/lines;
                        for (int j=1; j<=lines; j++) {
                            float lux_cur   = xToLux(x0);
                            // Brightness is interpolated linearly in lux rather than in x, so on
                            // the log axis a segment bends instead of being a straight line.
                            float brightness_cur = brightness0 +
                                    (float) (brightness - brightness0) * ((lux_cur - point0.lux) / (point.lux - point0.lux));
                            lineTo(x0, brightnessToY((int)brightness_cur));
                            x0 += dx;
                        }
                    }
                    // Restarting from the exact endpoint keeps the dx steps from adding rounding
                    // error into the next segment.
                    x0 = x;
                    y0 = y;
                    point0 = point;
                    brightness0 = brightness;
                }
            }
            canvas.drawPath(curvePath, curvePaint);
        }

        borderPaint.setStrokeWidth(percentToX(1));
        canvas.drawRect(percentToX(0), percentToX(0), percentToX(101), percentToY(70), borderPaint);

        // Lux handle: a thin vertical line through the plot at the current lux that ends in a tab
        // below it, where ACTION_DOWN looks for a touch near 75 %.
        handlePath.reset();
        handlePath.moveTo(luxToX(lux), percentToY(1));
        handlePath.rLineTo(0, percentToY(76));
        handlePath.rLineTo(percentToX(1), 0);
        handlePath.rLineTo(0, -percentToY(5));
        handlePath.rLineTo(-percentToX(1), -percentToX(1));
        handlePath.close();
        canvas.drawPath(handlePath, handlePaint);

        handlePath.reset();
        // Brightness handle: a horizontal line at the current brightness running past the plot to
        // a tab on the right, matching the touch target at 103.5 %.
        handlePath.moveTo(percentToX(1), brightnessToY(brightness));
        handlePath.rLineTo(percentToX(106), 0);
        handlePath.rLineTo(0, -percentToX(1));
        handlePath.rLineTo(-percentToX(5), 0);
        handlePath.rLineTo(-percentToX(1), percentToX(1));
        handlePath.close();
        canvas.drawPath(handlePath, handlePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // in landscape the width is 2/3 of the display height
        int width;
        // In landscape the width is two thirds of the display height, so a 1920×1080 display gives
        // 720 px; otherwise the parent's width is used.
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display.getWidth() > display.getHeight()) {
                width = display.getHeight()*2/3;
            } else {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
        } catch (Exception e) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // Height is 0.76 of the width, e.g. 720 → 547.
        int height = (int)(width * 0.76);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction())
        {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    updateFromTouch(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    updateFromTouch(event);
                    stopDrag();
                    setPressed(false);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // A drag starts only if the touch lands within 10 % horizontally and 7 %
                // vertically of a handle's tab.
                int x = (int)event.getX();
                int y = (int)event.getY();
                if(Math.abs(x - luxToX(lux)) < percentToX(10)
                   && Math.abs(y - percentToY(75)) < percentToY(7))
                {
                    setPressed(true);
                    startDrag(Orientation.horizontal);
                    updateFromTouch(event);
                }
                // If both handles match, this check runs last, so the brightness handle becomes
                // the active one.
                if(Math.abs(x - percentToX(103.5f)) < percentToX(10)
                   && Math.abs(y - brightnessToY(brightness)) < percentToY(7))
                {
                    setPressed(true);
                    startDrag(Orientation.vertical);
                    updateFromTouch(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDrag();
                    setPressed(false);
                }
                break;
        }
        // Returning true for every event keeps this view receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }

    public void setOnGraphChangeListener (OnGraphChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        invalidate();
        // Every stroke and text size follows the width: with width 1105, text is percentToX(4) =
        // 45 px and the border 15 px.
        borderPaint.setStrokeWidth(percentToX(1));
        borderPaint.setTextSize(percentToX(4));
        textPaint.setTextSize(percentToX(4));
        curvePaint.setStrokeWidth(percentToX(0.3f));
        handlePaint.setStrokeWidth(percentToX(0.5f));
        superdimPaint.setStrokeWidth(percentToX(0.5f));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The background is read from the theme's window background each time the surface is
        // created.
        backgroundColor = getThemeColor(android.R.attr.windowBackground);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
