// Stand-in for the Twilio Video SDK (not served): a room named with a token is joined (the room's
// listener hears onConnected on the main thread, with no one else in the room yet); without a
// room name or token the attempt reports onConnectFailure.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Video {
    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        Room room = new Room(options.roomName, listener);
        boolean named = options.roomName != null && !options.roomName.isEmpty() && options.token != null && !options.token.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (named) listener.onConnected(room);
            else listener.onConnectFailure(room, new TwilioException("No room or token to join"));
        });
        return room;
    }
}
