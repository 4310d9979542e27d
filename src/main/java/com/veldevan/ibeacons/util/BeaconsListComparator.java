/*
 * Orders beacons for display: paired before unpaired; among paired beacons, in range before out of
 * range, then isMyCar first, then smaller range first, though range is only compared when both are
 * in range. Unpaired beacons are ordered by smaller range alone.
 */
package com.veldevan.ibeacons.util;

import com.veldevan.ibeacons.model.ScpBeacon;

import java.util.Comparator;

public class BeaconsListComparator implements Comparator<ScpBeacon> {

    @Override
    public int compare(ScpBeacon o1, ScpBeacon o2) {
        // A null on either side compares as equal to anything.
        if (o1 != null && o2 != null) {
            // paired first
            if (o1.paired && !o2.paired) {
                return -1;
            }
            if (!o1.paired && o2.paired) {
                return 1;
            }
            if (o1.paired) {
                // both paired, both in range first
                if(o1.isInRange() && o2.isInRange()){
                    if (o1.isMyCar() && !o2.isMyCar()) {
                        return -1;
                    } else if (!o1.isMyCar() && o2.isMyCar()) {
                        return 1;
                    } else if (o1.range < o2.range) {
                        return -1;
                    } else if (o1.range > o2.range) {
                        return 1;
                    } else {
                        return 0;
                    }
                }else if(!o1.isInRange() && !o2.isInRange()) {
                    // Out of range, range is ignored, so two beacons that are both non-isMyCar
                    // tie.
                    if (o1.isMyCar() && !o2.isMyCar()) {
                        return -1;
                    } else if (!o1.isMyCar() && o2.isMyCar()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }else{
                    if(o1.isInRange()) {
                        return -1;
                    }else{
                        return 1;
                    }
                }
            } else { // none paired
                if (o1.range < o2.range) {
                    return -1;
                } else if (o1.range > o2.range) {
                    return 1;
                }
            }

        }
        return 0;
    }
}
