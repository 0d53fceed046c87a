/*
 * Process-wide static state: a concurrent map from Long keys to RingActions and a busy flag, both
 * reached through static accessors.
 */
package com.weltelio.dingdong.lib.ring_task;

import java.util.concurrent.ConcurrentHashMap;

public class RingQueue {

    private static ConcurrentHashMap<Long, RingAction> actionMapper = new ConcurrentHashMap<>();

    private static boolean isBusy = false;

    public static ConcurrentHashMap<Long, RingAction> getActionMapper() {
        return actionMapper;
    }

    public static boolean isBusy() {
        return isBusy;
    }

    public static void setIsBusy(boolean isBusy) {
        RingQueue.isBusy = isBusy;
    }

}
