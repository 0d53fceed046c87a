/*
 * Bundles one action for a ring device: an integer type, the device and a file, all fixed at
 * construction.
 */
package com.weltelio.dingdong.lib.ring_task;

import com.weltelio.dingdong.lib.device.RingDevice;

import java.io.File;

public class RingAction {
    public static final int TAG_TYPE_RING = 1;
    public static final int TAG_TYPE_VOICE = 2;
    public static final int TAG_TYPE_GET_FILE = 3;
    public static final int TAG_TYPE_GET_DATA = 4;
    private int type = TAG_TYPE_RING;
    private RingDevice rd;
    private File f;

    public RingAction(int type, RingDevice rd, File f) {
        this.type = type;
        this.rd = rd;
        this.f = f;
    }

    public RingDevice getRd() {
        return rd;
    }

    public int getType() {
        return type;
    }

    public File getF() {
        return f;
    }

    /**
     * Returns the file's last-modified time in milliseconds, or 0 if the file does not exist; a
     * null file throws.
     */
    public long getKey() {
        return f.lastModified();
    }
}
