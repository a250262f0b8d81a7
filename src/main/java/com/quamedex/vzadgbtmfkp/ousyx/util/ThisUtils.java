/*
 * Static fields shared across screens that last for the whole process. MainActivityTest resets
 * them after each test, and it treats a send as in progress only when there are files and the
 * address is non-empty.
 */
package com.quamedex.vzadgbtmfkp.ousyx.util;

import java.util.ArrayList;

/**
 * Transfer state that tab 2 reads: the files being sent, the address they go to, and 1 in
 * receiveState while receiving.
 */
public final class ThisUtils {
    public static ArrayList<String> sendFiles = new ArrayList<>();
    public static String sendAddress = "";
    public static int receiveState = 0;

    private ThisUtils() {
    }
}
