/*
 * Selects and orders Wi-Fi scan results against a list of rules built through chainable addFilter
 * calls. applyFilters keeps each result that matches any ADD_IN rule and then drops those matching
 * any FILTER_OUT rule. The sort methods order what remains strongest signal first.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

//implement Access Point filtering object
class WiFiAPFilter {
    static final int FILTER_OUT = 0;
    static final int ADD_IN = 1;

    List<FilterObject> filters = new ArrayList<>();

    Comparator<ScanResult> comparator = new Comparator<ScanResult>() {
        @Override
        public int compare(ScanResult a, ScanResult b) {
            // Subtracting a from b puts higher levels first, so a level of -40 sorts ahead of -70.
            return b.level - a.level;
        }
    };

    static String typeName(int type) {
        // Any type other than the two constants yields "NULL".
        String typeName = "NULL";
        switch (type) {
            case FILTER_OUT:
                typeName = "FILTER_OUT";
                break;
            case ADD_IN:
                typeName = "ADD_IN";
                break;
        }
        return typeName;
    }

    //add filter object with given information and add it to the filter object list
    WiFiAPFilter addFilter(long mac, String ssid, String BSSIDprefix, int filterType) {
        filters.add(new FilterObject(mac, ssid, BSSIDprefix, filterType));
        return this;
    }

    List<ScanResult> filterAndSort(List<ScanResult> results) {
        List<ScanResult> pl = applyFilters(results);
        Collections.sort(pl, comparator);

        return pl;
    }

    /**
     * The shortened result is a subList view of the sorted list, not a copy, and a negative
     * maxSize makes subList throw.
     */
    List<ScanResult> filterAndSortLimit(List<ScanResult> results, int maxSize) {
        List<ScanResult> pl = applyFilters(results);
        Collections.sort(pl, comparator);

        // Returns the maxSize strongest entries when the list is long enough.
        if (pl.size() >= maxSize)
            return pl.subList(0, maxSize);
        else
            return pl;
    }

    /**
     * With no ADD_IN rules the result is always empty, because FILTER_OUT rules only remove
     * entries that an ADD_IN rule has already admitted.
     */
    List<ScanResult> applyFilters(List<ScanResult> results) {
        List<ScanResult> nl = new ArrayList<>();

        ADD_IN_LOOP:
        for (ScanResult er : results) {
            for (FilterObject filter : filters) {
                // A null ssid or prefix, or a mac of 0, acts as a wildcard, and every other field
                // must match. The prefix is compared with the first eight BSSID characters, such
                // as "aa:bb:cc".
                if (filter.type == ADD_IN && (filter.ssid == null || er.SSID.equals(filter.ssid)) && (filter.mac == 0L || filter.mac == WiFiAP.macToLong(er.BSSID)) && (filter.BSSIDprefix == null || er
                        .BSSID.substring(0, 8).equals(filter.BSSIDprefix))) {
                    nl.add(er);
                    // Jumping to the next scan result keeps a result from being added twice when
                    // several rules match it.
                    continue ADD_IN_LOOP;
                }
            }
        }

        //iterate over a copy so entries can be removed from the result
        FILTER_OUT_LOOP:
        for (ScanResult er : new ArrayList<>(nl)) {
            for (FilterObject filter : filters) {
                if (filter.type == FILTER_OUT && (filter.ssid == null || er.SSID.equals(filter.ssid)) && (filter.mac == 0L || filter.mac == WiFiAP.macToLong(er.BSSID)) && (filter.BSSIDprefix == null || er
                        .BSSID.substring(0, 8).equals(filter.BSSIDprefix))) {
                    // Removing by equality is enough here, because each result appears in nl at
                    // most once.
                    nl.remove(er);
                    continue FILTER_OUT_LOOP;
                }
            }
        }
        return nl;
    }

    /**
     * Holds one rule, whose null or zero fields match any scan result.
     */
    class FilterObject {
        private final String ssid, BSSIDprefix;
        private final long mac;
        private final int type;

        //create an AP filter object with the properties passed into the constructor
        FilterObject(long m, String s, String pre, int t) {
            ssid = s;
            mac = m;
            BSSIDprefix = pre;
            type = t;
        }
    }
}
