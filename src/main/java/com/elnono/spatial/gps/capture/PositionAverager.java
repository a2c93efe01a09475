/*
 * Averages GPS fixes over a set number of seconds while a dialog shows a counter that ticks once a
 * second, then passes the result to PositionNotifier. The constructor shows the dialog and starts
 * a java.util.Timer. Each tick updates the circle view on the UI thread, and mergeSample folds
 * incoming points into the same Point object. The timer, a late mergeSample call and stop each
 * dispatch that point and cancel the timer.
 */
package com.elnono.spatial.gps.capture;

import androidx.appcompat.app.AlertDialog;

import at.grabner.circleprogress.CircleProgressView;

import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.elnono.spatial.geo.Point;

import java.util.Timer;
import java.util.TimerTask;

public class PositionAverager {
    private long durationMillis;
    private long endTimeMillis;
    private Point point;
    private CircleProgressView progressView;
    private AlertDialog dialog;
    /**
     * Starts at 1 in the constructor to count the initial point; mergeSample copies it into the
     * point's averaging count.
     */
    private int sampleCount=0;
    Timer timer;
    TimerTask refreshTask;

    public PositionAverager(Point point, int seconds, AlertDialog dialog) {
        this.point=point;
        this.durationMillis=seconds*1000;
        this.endTimeMillis=System.currentTimeMillis()+durationMillis;
        this.sampleCount=1;
        this.dialog=dialog;
        this.dialog.show();
        progressView=this.dialog.findViewById(R.id.circleView);
        startTimer();
    }

    private void startTimer() {

        timer = new Timer();
        refreshTask = new TimerTask() {
            int ticks=0;
            @Override
            public void run() {
                ticks++;
                // Timer tasks run on a background thread, so the view update is posted to the
                // current activity's UI thread.
                MapitApp.accessors.getCurrentActivity().runOnUiThread(()-> updateView());
                // Finishes one second before endTimeMillis. With seconds=5 started at time t, runs
                // fire near t, t+1000 and so on, and the run near t+5000 (ticks 6) is usually the
                // first past t+4000.
                if(System.currentTimeMillis()>endTimeMillis-1000) {
                    PositionNotifier.getInstance().dispatch(point);
                    timer.cancel();
                    refreshTask.cancel();
                }
            }

            private void updateView() {
                progressView.setValue(ticks);
                progressView.setText(String.valueOf(ticks));
            }
        };
        timer.schedule(refreshTask,0,1000);
    }

    public void mergeSample(Point point) {
        // Uses the same early cutoff as the timer. Each field becomes the mean of the running
        // value and the new sample, so later samples weigh more: longitudes 10, then 12, then 14
        // give 11 and then 12.5.
        if(System.currentTimeMillis()<endTimeMillis-1000) {
            sampleCount++;
            this.point.setLongitude((this.point.getLongitude() + point.getLongitude()) / 2.0);
            this.point.setLatitude((this.point.getLatitude() + point.getLatitude()) / 2.0);
            this.point.setAltitude((this.point.getAltitude() + point.getAltitude()) / 2.0);
            this.point.setAccuracyHorizontal((this.point.getAccuracyHorizontal() + point.getAccuracyHorizontal()) / 2.0);
            this.point.setHdop((this.point.getHdop() + point.getHdop()) / 2.0);
            this.point.setVdop((this.point.getVdop() + point.getVdop()) / 2.0);
            this.point.setPdop((this.point.getPdop() + point.getPdop()) / 2.0);
            this.point.setHrms((this.point.getHrms() + point.getHrms()) / 2.0);
            this.point.setVrms((this.point.getVrms() + point.getVrms()) / 2.0);
            this.point.setAveragingPoints(getSampleCount());
        }
        else {
            PositionNotifier.getInstance().dispatch(this.point);
            timer.cancel();
            refreshTask.cancel();
        }
    }

    public int getSampleCount() {
        return sampleCount;
    }

    /**
     * Ends averaging early and dispatches whatever has been merged so far.
     */
    public void stop() {
        PositionNotifier.getInstance().dispatch(this.point);
        timer.cancel();
        refreshTask.cancel();
    }
}
