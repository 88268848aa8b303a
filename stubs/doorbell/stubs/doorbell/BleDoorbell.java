// Stand-in for the older doorbell device, which the app programs over Bluetooth LE (no radio or
// device here): the one doorbell in range, at ADDRESS. Connected, it gives its camera's MAC address
// and the Wi-Fi networks it sees, keeps the network name and password written to it, and joins a
// network it sees.
package stubs.doorbell;

import java.util.Arrays;

public final class BleDoorbell {
    public static final String ADDRESS = "00:1A:7D:DA:71:13";
    public static final String CAMERA_MAC = "AA:BB:CC:00:00:70";
    private static final String[] NETWORKS = {"HomeNet", "Guest"};
    private static final int[] STRENGTHS = {80, 35};

    /** The network name and password last written to the doorbell. */
    public static String ssid;
    public static String password;

    private BleDoorbell() { }

    public static boolean connect(String address) { return ADDRESS.equals(address); }

    public static String cameraMac() { return CAMERA_MAC; }

    public static int networkCount() { return NETWORKS.length; }

    public static String networkName(int index) { return NETWORKS[index]; }

    /** The network's signal, in percent. */
    public static int networkStrength(int index) { return STRENGTHS[index]; }

    public static boolean joinNetwork(String name, String key) {
        ssid = name;
        password = key;
        return Arrays.asList(NETWORKS).contains(name);
    }
}
