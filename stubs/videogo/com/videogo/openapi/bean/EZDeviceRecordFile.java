// Stand-in for the EZVIZ camera cloud SDK's recorded clip (not served): its start and stop times;
// Parcelable like the SDK's own bean, since the app hands it to the playback screen as an extra.
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class EZDeviceRecordFile implements Parcelable {
    private Calendar startTime;
    private Calendar stopTime;

    public EZDeviceRecordFile() { }

    protected EZDeviceRecordFile(Parcel in) {
        startTime = calendar(in.readLong());
        stopTime = calendar(in.readLong());
    }

    private static Calendar calendar(long millis) {
        if (millis < 0) return null;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public Calendar getStartTime() { return startTime; }

    public void setStartTime(Calendar startTime) { this.startTime = startTime; }

    public Calendar getStopTime() { return stopTime; }

    public void setStopTime(Calendar stopTime) { this.stopTime = stopTime; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime == null ? -1 : startTime.getTimeInMillis());
        dest.writeLong(stopTime == null ? -1 : stopTime.getTimeInMillis());
    }

    public static final Creator<EZDeviceRecordFile> CREATOR = new Creator<EZDeviceRecordFile>() {
        @Override
        public EZDeviceRecordFile createFromParcel(Parcel in) { return new EZDeviceRecordFile(in); }

        @Override
        public EZDeviceRecordFile[] newArray(int size) { return new EZDeviceRecordFile[size]; }
    };
}
