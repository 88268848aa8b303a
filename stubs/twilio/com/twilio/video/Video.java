// Stand-in for the Twilio Video SDK (not served): no video service can be reached here, so a
// connect attempt reports onConnectFailure to the room's listener on the main thread.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Video {
    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        Room room = new Room(options.roomName, listener);
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onConnectFailure(room, new TwilioException("No video service can be reached for room " + options.roomName)));
        return room;
    }
}
