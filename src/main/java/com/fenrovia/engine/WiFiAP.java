/*
 * Models an access point identified by its MAC, held as a long, plus its SSID, and orders access
 * points by MAC and then by SSID.
 */
package com.fenrovia.engine;

class WiFiAP implements Comparable<WiFiAP> {
    final String ssid;
    final long mac;
    double strength = -Double.MAX_VALUE;

    WiFiAP(long m, String s) {
        mac = m;
        ssid = s;
    }

    /**
     * Keeps the two hex digits of each colon-separated pair, so "aa:bb:cc:dd:ee:ff" becomes
     * "aabbccddeeff" before base-16 parsing.
     */
    static long macToLong(String mac) {
        String hex = mac.substring(0, 2) + mac.substring(3, 5) + mac.substring(6, 8) + mac
                .substring(9, 11) + mac.substring(12, 14) + mac.substring(15, 17);
        return Long.valueOf(hex, 16);
    }

    @Override
    public int compareTo(WiFiAP l) {
        if (mac > l.mac) return 1;
        else if (mac == l.mac) return ssid.compareTo(l.ssid);
        else return -1;
    }
}
