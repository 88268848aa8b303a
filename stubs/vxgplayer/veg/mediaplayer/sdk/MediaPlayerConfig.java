// Stand-in for the VXG media player SDK (not served): the settings a player is opened with.
package veg.mediaplayer.sdk;

/**
 * Holds the settings a player is opened with as plain fields, each setter storing its value as
 * given; setSslTLSVersion and setSSLTLSVersion both write the same field.
 */
public class MediaPlayerConfig {
    private String connectionUrl;
    private String licenseFileName;
    private int connectionTimeout;
    private int connectionDetectionTime;
    private int connectionBufferingTime;
    private int sslTLSVersion;
    private int aspectRatioMode;
    private int synchroEnable;
    private int synchroNeedDropVideoFrames;

    public String getConnectionUrl() { return connectionUrl; }
    public void setConnectionUrl(String url) { connectionUrl = url; }
    public String getLicenseFileName() { return licenseFileName; }
    public void setLicenseFileName(String name) { licenseFileName = name; }
    public int getConnectionTimeout() { return connectionTimeout; }
    public void setConnectionTimeout(int ms) { connectionTimeout = ms; }
    public int getConnectionDetectionTime() { return connectionDetectionTime; }
    public void setConnectionDetectionTime(int ms) { connectionDetectionTime = ms; }
    public int getConnectionBufferingTime() { return connectionBufferingTime; }
    public void setConnectionBufferingTime(int ms) { connectionBufferingTime = ms; }
    public int getSslTLSVersion() { return sslTLSVersion; }
    public void setSslTLSVersion(int version) { sslTLSVersion = version; }
    public void setSSLTLSVersion(int version) { sslTLSVersion = version; }
    public int getAspectRatioMode() { return aspectRatioMode; }
    public void setAspectRatioMode(int mode) { aspectRatioMode = mode; }
    public int getSynchroEnable() { return synchroEnable; }
    public void setSynchroEnable(int enable) { synchroEnable = enable; }
    public int getSynchroNeedDropVideoFrames() { return synchroNeedDropVideoFrames; }
    public void setSynchroNeedDropVideoFrames(int drop) { synchroNeedDropVideoFrames = drop; }
}
