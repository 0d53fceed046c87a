/*
 * Event carrying two File references, Adpcm and Wav, stored as given and returned unchanged.
 */
package com.weltelio.dingdong.lib.event;

import java.io.File;

public class EventOnDecodeAdpcm {
    File Adpcm, Wav;
    public EventOnDecodeAdpcm(File Adpcm, File Wav) {
        this.Adpcm = Adpcm;
        this.Wav = Wav;
    }

    public File getAdpcm() {
        return Adpcm;
    }

    public File getWav() {
        return Wav;
    }
}
