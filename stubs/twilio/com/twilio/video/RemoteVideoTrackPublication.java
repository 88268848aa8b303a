// Stand-in for the Twilio Video SDK (not served): a type its listeners name; nothing here makes one.
package com.twilio.video;

public interface RemoteVideoTrackPublication { }
