// Stand-in for the EZVIZ camera cloud SDK's player error (not served), sent with a failure message.
package com.videogo.errorlayer;

public class ErrorInfo {
    public int errorCode;
    public String moduleCode;
    public String description;
    public String sulution;

    public ErrorInfo(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    @Override
    public String toString() { return errorCode + ": " + description; }
}
