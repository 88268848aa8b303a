// Stand-in for the EZVIZ camera cloud SDK's constants (not served): the video levels the app sets.
package com.videogo.openapi;

public class EZConstants {
    public enum EZVideoLevel {
        VIDEO_LEVEL_FLUNET(0), VIDEO_LEVEL_HD(1);

        private final int videoLevel;

        EZVideoLevel(int videoLevel) { this.videoLevel = videoLevel; }

        public int getVideoLevel() { return videoLevel; }
    }
}
