/*
 * Filters a list of satellites by beacon id and MAC prefix, using rules added through addFilter.
 * ADD_IN rules run first and keep each satellite that at least one of them matches, in input
 * order. FILTER_OUT rules then remove any kept satellite they match, and with no ADD_IN rule the
 * result is always empty.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class BTLEAPFilter {

    final static int
            FILTER_OUT = 0,
            ADD_IN = 1;

    List<FilterObject> filters = new ArrayList<FilterObject>();

    /**
     * Gives a name for a mode; any value other than the two modes gives "NULL".
     */
    static String describeMode(int mode) {
        String result;

        switch (mode) {
            case FILTER_OUT:
                result = "FILTER_OUT";
                break;
            case ADD_IN:
                result = "ADD_IN";
                break;
            default:
                result = "NULL";
        }

        return result;
    }

    /**
     * Returns this so calls can be chained; the order of rules does not change the result.
     */
    BTLEAPFilter addFilter(long beaconID, String macPrefix, int mode) {
        filters.add(new FilterObject(beaconID, macPrefix, mode));
        return this;
    }

    List<Satellite> filter(List<Satellite> list) {
        return applyFilters(list);
    }

    /**
     * Returns at most itemLimit satellites from the front of the filtered list; e.g. five results
     * and a limit of three give the first three, as a view of the filtered list.
     */
    List<Satellite> filterLimited(List<Satellite> list, int itemLimit) {
        list = applyFilters(list);
        return (list.size() >= itemLimit) ? list.subList(0, itemLimit) : list;
    }

    List<Satellite> applyFilters(List<Satellite> temp) {
        List<Satellite> filtered = new ArrayList<>();

        for (Satellite scanSatellite : temp) {
            for (FilterObject filter : filters) {
                if (filter.mode == ADD_IN) {
                    boolean idMatch = false;

                    // A beacon id of 0 matches every satellite.
                    if (filter.beaconId == 0) {
                        idMatch = true;
                    } else {
                        if (filter.beaconId == scanSatellite.mBP.idBTLE)
                            idMatch = true;
                    }

                    if (idMatch) {
                        boolean macMatch;
                        if (filter.macPrefix == null) // null prefix matches all
                            macMatch = true;
                        else
                            macMatch = scanSatellite.mBP.macBTLE.substring(0, 8).equals(filter.macPrefix);

                        if (macMatch) {
                            filtered.add(scanSatellite);
                            // The loop stops at the first matching rule, so each satellite is
                            // added at most once.
                            break;
                        }
                    }
                }
            }
        }

        // Removing from filtered while iterating it would throw ConcurrentModificationException.
        for (Satellite scanSatellite : new ArrayList<Satellite>(filtered)) { // copy list for editing
            for (FilterObject filter : filters) {
                if (filter.mode == FILTER_OUT) {
                    boolean idMatch = false;

                    if (filter.beaconId == 0) {
                        idMatch = true;
                    } else {
                        if (filter.beaconId == scanSatellite.mBP.idBTLE)
                            idMatch = true;
                    }

                    if (idMatch) {
                        boolean macMatch;
                        if (filter.macPrefix == null) // null prefix matches all
                            macMatch = true;
                        else
                            macMatch = scanSatellite.mBP.macBTLE.substring(0, 8).equals(filter.macPrefix);

                        if (macMatch) {
                            filtered.remove(scanSatellite);
                            break;
                        }
                    }
                }
            }
        }

        return filtered;
    }


    /**
     * One rule: a beacon id (0 for any), a MAC prefix (null for any) and a mode.
     */
    class FilterObject {
        private final long beaconId;
        private final int mode;
        private final String macPrefix;

        FilterObject(long beaconID, String macPrefix, int mode) {
            this.beaconId = beaconID;
            this.macPrefix = macPrefix;
            this.mode = mode;
        }
    }

}
