/*
 * Holds app-wide constants: base URLs for the backend services, fixed identifiers, and timing
 * values for timeouts and polling. Every member is static, so callers read them from the class
 * without an instance. Unlike the others, the GPS accuracy multiplier is not final, so any code
 * may change it for all readers.
 */
package com.ralrevio.virtualkeypad;

public class Properties {
    public static final String ringClientId = "RING_CLIENT_ID";
    public static final String vkServer = "https://main.service.example";
    public static final String oDataServer = "https://data.service.example";
    public static final String oDataEventServer = "https://data-events.service.example";
    public static final String logosServer = "https://images.service.example";
    public static final String paymentServer = "https://billing.service.example";
    public static final String pulseServer = "https://status.service.example";
    public static final String videoServer = "https://media.service.example";


    public static final String jobStatusServer = "https://task-state.service.example";
    public static final String alarmStoreServer = "https://shop.service.example";
    public static final String jobsServer = "https://tasks.service.example";
    public static final String dealerServer = "https://partners.service.example";
    public static final String graphQLServer = "https://graph.service.example";
    public static final String halServer = "https://links.service.example";

    public static final String accessibleType = "2b4ce392-2a11-442c-8797-204c8859358b";

    public static final boolean debug = false;
    public static final String virtualKeypad = "https://www.product.example";
    /**
     * Built by appending the invite path to the product site base, so changing virtualKeypad also
     * moves this endpoint.
     */
    public static final String referEndpoint = virtualKeypad + "/invite";
    public static final String buildDate = "2022-05-02:6382520ad";
    public static final String gitSha = "abcd123";
    /**
     * Stored in milliseconds, so 60000 is one minute.
     */
    public static final int backgroundTimeout = 60000; // milliseconds for background timeout

    // GPS accuracy multiplier.
    public static double gpsAccuracyMultiplier = 1.75;

    public static final int messageId = 1795832326;

    // polling interval and number of attempts
    public static final int pollWaitTime = 500; // milliseconds
    /**
     * The polling span is pollWaitTime times pollMaxTimes: 500 ms × 120 = 60,000 ms.
     */
    public static final int pollMaxTimes = 120; // 1 minute

    // barrier polling interval and number of attempts
    public static final int barrierWaitTime = 10000; // milliseconds
    /**
     * 10,000 ms × 12 attempts spans 120,000 ms in total.
     */
    public static final int barrierMaxTimes = 12; // 2 minute

}
