/*
 * Holds two fixed markers that differ only in their last byte, and compares received bytes against
 * them exactly, length included.
 */
package indi.mopelotus.musichud.network;

import java.util.Arrays;

/** The deployment probe's 5-byte markers: a client's request and the backend's presence reply. */
public final class ProxyDeploymentProbe {
    private static final byte[] REQUEST = {'M', 'H', 'D', 'P', '?'};
    private static final byte[] PRESENT = {'M', 'H', 'D', 'P', '!'};

    private ProxyDeploymentProbe() {
    }

    public static byte[] request() {
        // Returning clones keeps callers from altering the shared constants.
        return REQUEST.clone();
    }

    public static byte[] present() {
        return PRESENT.clone();
    }

    public static boolean isRequest(byte[] marker) {
        return Arrays.equals(REQUEST, marker);
    }

    public static boolean isPresent(byte[] marker) {
        return Arrays.equals(PRESENT, marker);
    }
}
