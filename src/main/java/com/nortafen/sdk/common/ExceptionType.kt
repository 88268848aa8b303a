package com.nortafen.sdk.common

/**
 * Codes must stay unique, since the lookup returns the first enum entry with a matching code.
 */
public enum class ExceptionType(public val code: Int) {

    UNKNOWN(code = 0),
    BLUETOOTH_DISABLED(code = 1),
    BLUETOOTH_UNSUPPORTED(code = 2),
    ADVERTISING_UNSUPPORTED(code = 3),



    UPGRADE_UNAVAILABLE(code = 4),

    /**
     * The connection dropped before we'd expected it to.
     */
    UNEXPECTED_DISCONNECT(code = 5),

    /**
     * After scanning the device was found but it was unable to connect to it.
     */
    FAILED_TO_CONNECT(code = 6),

    //error codes from server
        //client
    //Credential was already redeemed
    ALREADY_REDEEMED(code = 400),
    //some arguments are invalid
    INVALID_ARGUMENTS(code = 4001),
    //The authentication header is invalid
    INVALID_HEADER(code = 401),
    //credential expired
    EXPIRED(code = 4031),
    //Credential has been revoked
    ALREADY_REVOKED(code = 4032),
    //Credential is disabled
    CREDENTIAL_DISABLED(code = 4033),
    //Attempting to transfer credential that has already been transferred or has not yet been
    //redeemed
    REDUNDANT_CREDENTIAL(code = 4034),
    //Credential invalid or unregistered
    INVALID_CREDENTIAL(code = 4035),
        //Server
    //invalid token provided to backend
    INVALID_TOKEN(code = 404);


    public companion object {

        /**
         * @return The [ExceptionType] this provided code maps to or [ExceptionType.UNKNOWN].
         */
        public fun getExceptionTypeByCode(code: Int): ExceptionType {
            // Linear search over all entries. Any unlisted code, e.g. 500, falls back to UNKNOWN,
            // as does 0.
            return values().firstOrNull { it.code == code } ?: UNKNOWN
        }
    }
}
