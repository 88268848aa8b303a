// Stand-in for the EZVIZ camera cloud SDK's recorded clip (not served): its start and stop times.
package com.videogo.openapi.bean;

import java.util.Calendar;

public class EZDeviceRecordFile {
    private Calendar startTime;
    private Calendar stopTime;

    public Calendar getStartTime() { return startTime; }

    public void setStartTime(Calendar startTime) { this.startTime = startTime; }

    public Calendar getStopTime() { return stopTime; }

    public void setStopTime(Calendar stopTime) { this.stopTime = stopTime; }
}
