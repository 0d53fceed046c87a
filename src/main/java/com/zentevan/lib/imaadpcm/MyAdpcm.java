/*
 * Reads a fixed 48-byte WAV header from a stream and keeps only the channel-count and sample-rate
 * fields, as raw little-endian bytes. The constructor consumes exactly the header, so the same
 * stream can then be passed on to sample decoding.
 */
package com.zentevan.lib.imaadpcm;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The 48-byte IMA ADPCM WAV header sent by the ring device:
 * "RIFF" size "WAVE" "fmt " 20 format(0x11) channels sampleRate byteRate
 * blockAlign bitsPerSample cbSize samplesPerBlock "data" dataSize.
 * Multi-byte fields are little-endian and returned as raw bytes.
 */
public class MyAdpcm {
    /**
     * Number of bytes the constructor consumes; sample data begins right after them.
     */
    public static final int HEADER_SIZE = 48;

    private final byte[] CHANNEL = new byte[2];
    private final byte[] SAMPLE_RATE = new byte[4];

    /**
     * Reads the header from the current position of in; the stream is left
     * just after it. Throws EOFException if fewer than 48 bytes are available.
     */
    public MyAdpcm(InputStream in) throws IOException {
        byte[] head = new byte[HEADER_SIZE];
        int off = 0;
        // read may return fewer bytes than requested, so the loop runs until all 48 are in.
        while (off < head.length) {
            int n = in.read(head, off, head.length - off);
            if (n < 0) {
                throw new EOFException("ADPCM header too short: " + off + " bytes");
            }
            off += n;
        }
        // Offsets follow the layout above: a 12-byte RIFF/WAVE prefix, 8 bytes of fmt chunk
        // header, then a 2-byte format tag, which puts channels at 22 and sample rate at 24.
        System.arraycopy(head, 22, CHANNEL, 0, 2);
        System.arraycopy(head, 24, SAMPLE_RATE, 0, 4);
    }

    // channel count, 2 bytes little-endian
    public byte[] getCHANNEL() {
        // Returns a copy, so callers cannot alter the stored bytes.
        return CHANNEL.clone();
    }

    // sample rate, 4 bytes little-endian
    public byte[] getSAMPLE_RATE() {
        return SAMPLE_RATE.clone();
    }
}
