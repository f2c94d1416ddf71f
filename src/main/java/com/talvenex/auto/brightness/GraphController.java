/*
 * Connects the Graph widget to MainFragment's curve and profile and to the service's brightness.
 * Dragging on the graph turns off the track switch and moves the selected curve point; a vertical
 * drag also applies the new brightness to the service at once. The apply and reject buttons are
 * then shown. Each value change restarts a timer that clicks the reject button once the profile's
 * graphAbortTimeout seconds pass with no further edit. While tracking is on, updateGraphPoint
 * moves the live marker to the sensor lux and brightness.
 */
package com.talvenex.auto.brightness;

import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import java.util.Date;

class GraphController implements Graph.OnGraphChangeListener, CompoundButton.OnCheckedChangeListener
{
    private MainFragment mainFragment;
    private FragmentActivity activity;
    protected Graph graph;
    /**
     * Mirrors the track switch; while it is false, sensor updates do not move the graph marker.
     */
    private boolean trackChecked = true;
    private Handler handler;
    private Runnable rejectTask;
    /**
     * Time of the last graph edit, from which the reject task measures idle time.
     */
    public Date lastTouch;

    GraphController(FragmentActivity activity, MainFragment mainFragment, Graph graph)
    {
        this.activity = activity;
        this.mainFragment = mainFragment;
        this.graph = graph;
        graph.setOnGraphChangeListener(this);
        handler = new Handler();
        rejectTask = createRejectTask();
        lastTouch = new Date();
    }

    private Runnable createRejectTask()
    {
        return new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Fires only if the timeout is positive and more than graphAbortTimeout
                        // seconds have passed since lastTouch (for example 10 gives 10000 ms);
                        // clicking the button runs MainFragment's reject path, which removes the
                        // selected point.
                        if(mainFragment.currentProfile != null && (new Date().getTime() - lastTouch.getTime()) > mainFragment.currentProfile.graphAbortTimeout * 1000 && mainFragment.currentProfile.graphAbortTimeout > 0)
                            if(activity.findViewById(R.id.point_reject) != null)
                                activity.findViewById(R.id.point_reject).performClick();
                    }

                };
    }

    @Override
    public void onValueChanged(Graph graph, Orientation coord, float value)
    {
        lastTouch = new Date();
        setTrackChecked(false);
        // Every edit restarts the countdown.
        scheduleReject();
        // A horizontal drag changes lux and keeps the marker's brightness; a vertical drag changes
        // brightness at the marker's lux and previews it on the service. Both values are truncated
        // to int.
        if(coord == Orientation.horizontal)
            graph.curve.updateSelected((int) value, (int) graph.brightness);
        else
        {
            graph.curve.updateSelected((int) graph.lux, (int) value);
            setServiceBrightness((int) value);
        }
        setViewVisible(R.id.point_apply_reject, true);
    }

    @Override
    public void onDragStart(Graph graph, Orientation coord)
    {
        // Tracking stops at drag start, so sensor updates do not move the point while it is being
        // dragged.
        setTrackChecked(false);
    }

    /**
     * Refreshes the graph from current curve values.
     */
    protected void refreshGraph()
    {
        // Must be called after MainFragment replaces currentCurve, because the graph holds its own
        // reference to the curve.
        graph.curve = mainFragment.currentCurve;
        graph.invalidate();
    }

    @Override
    public void onDragEnd(Graph graph, Orientation coord)
    {
    }

    /**
     * This function sets the 'track' checkbox state
     * @param checked	state of the checkbox
     */
    void setTrackChecked(boolean checked)
    {
        CompoundButton trackView = activity.findViewById(R.id.switch_track);
        if(trackView != null)
            trackView.setChecked(checked);
    }

    /**
     * Set the brightness value on the service
     * @param value	New brightness value
     */
    protected void setServiceBrightness(final int value)
    {
        // requireActivity throws IllegalStateException when the fragment has no activity.
        final Auto_Brightness_Service service = ((Auto_Brightness) mainFragment.requireActivity()).service;
        if(service != null)
            service.setBrightness(value, 1);
    }

    /**
     * Start the timer to reject changes to the curve
     */
    public void scheduleReject()
    {
        // A timeout of 0 disables the timer. Pending callbacks are removed first so only one
        // reject is queued. A negative timeout still posts, but the task then does nothing because
        // it requires a positive timeout.
        if(mainFragment != null && mainFragment.currentProfile != null && mainFragment.currentProfile.graphAbortTimeout != 0)
        {
            handler.removeCallbacks(rejectTask);
            handler.postDelayed(rejectTask, mainFragment.currentProfile.graphAbortTimeout * 1000);
        }
    }

    /**
     * Cancel the reject timer
     */
    public void cancelReject()
    {
        handler.removeCallbacks(rejectTask);
    }

    protected void updateGraphPoint(double x, double y)
    {
        if(trackChecked)
        {
            // Lux is clamped to graph.maxLux; brightness is taken as given.
            graph.lux = x > graph.maxLux ? graph.maxLux : (float) x;
            graph.brightness = (float) y;
            graph.invalidate();
        }
    }

    protected void setViewVisible(int viewId, boolean visible)
    {
        if(activity.findViewById(viewId) != null)
            activity.findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        trackChecked = isChecked;
        // Apply and reject stay visible only while tracking is off and the curve has a selected
        // point (findSelected is not -1).
        setViewVisible(R.id.point_apply_reject, (!isChecked && mainFragment.currentCurve.findSelected() != -1));
    }
}
