/*
 * Event carrying one progress value; the constructor clamps it, so 150 becomes 100 and -5 becomes
 * 0.
 */
package com.weltelio.dingdong.lib.event;

public class EventUpdate {
    /**
     * 进度值，限制在0到100之间
     */
    private int p = 0;

    public EventUpdate(int p) {
        if (p > 100) {
            p = 100;
        }
        if (p < 0) {
            p = 0;
        }
        this.p = p;
    }

    public int getP() {
        return p;
    }
}
