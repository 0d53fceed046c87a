/*
 * Handles the 44-byte canonical PCM WAV header in both directions. The constructor reads a header
 * from a stream, checks its four chunk tags and keeps the byte rate and data size, from which
 * getPlayTime derives whole seconds. Any read failure or tag mismatch leaves both values at 0. The
 * static builder writes a header for a given data length. Private helpers for 4-character tags and
 * little-endian integers serve both paths.
 */
package com.zentevan.lib.imaadpcm;

import java.io.IOException;
import java.io.InputStream;

/**
 * The canonical 44-byte 16-bit PCM WAV header: reads one to get the play time
 * and builds one for decoded samples.
 */
public class MyWave {
    public static final int HEADER_SIZE = 44;

    /**
     * Stays 0 unless the header parsed; it holds the unsigned 32-bit size, which needs a long.
     */
    private long dataSize = 0;
    private int byteRate = 0;

    /**
     * Reads the header from in (the stream is not closed). A short, non-RIFF/WAVE
     * or non-canonical header leaves the play time 0.
     */
    public MyWave(InputStream in) {
        byte[] head = new byte[HEADER_SIZE];
        try {
            int off = 0;
            while (off < head.length) {
                int n = in.read(head, off, head.length - off);
                if (n < 0) {
                    // If the stream ends before 44 bytes, the zero defaults are kept and the play
                    // time is 0.
                    return;
                }
                off += n;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The tags are checked only at the canonical offsets, so a header with other chunks before
        // data is rejected.
        if (!tagIs(head, 0, "RIFF") || !tagIs(head, 8, "WAVE")
                || !tagIs(head, 12, "fmt ") || !tagIs(head, 36, "data")) {
            return;
        }
        // The byte rate is read as a signed int; a value with the top bit set turns negative, and
        // getPlayTime then returns 0.
        byteRate = readInt(head, 28);
        // data size is unsigned
        dataSize = readInt(head, 40) & 0xffffffffL;
    }

    // whole seconds of sound from the header's data size (trailing bytes are ignored)
    public int getPlayTime() {
        // Guards against dividing by zero when the header was not parsed.
        if (byteRate <= 0) {
            return 0;
        }
        // Integer division truncates; e.g. 100000 data bytes at 32000 bytes per second gives 3.
        return (int) (dataSize / byteRate);
    }

    /**
     * Builds the 44-byte 16-bit PCM WAV header for dataLength bytes of samples.
     */
    public static byte[] get_write_header(int dataLength, int sampleRate, int channels, int byteRate) {
        // byteRate is written as given and not checked against sampleRate and channels, while
        // block align is derived from channels, because samples are fixed at 16 bits.
        byte[] h = new byte[HEADER_SIZE];
        putTag(h, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes, which is the 36 remaining header
        // bytes plus the data; e.g. 32000 data bytes give 32036.
        writeInt(h, 4, 36 + dataLength);
        putTag(h, 8, "WAVE");
        putTag(h, 12, "fmt ");
        writeInt(h, 16, 16);               // fmt chunk size
        writeShort(h, 20, 1);              // PCM
        writeShort(h, 22, channels);
        writeInt(h, 24, sampleRate);
        writeInt(h, 28, byteRate);
        writeShort(h, 32, channels * 2);   // block align
        writeShort(h, 34, 16);             // bits per sample
        putTag(h, 36, "data");
        writeInt(h, 40, dataLength);
        return h;
    }

    /**
     * Compares only the low byte of each tag char against the buffer; b must hold 4 bytes from
     * off.
     */
    private static boolean tagIs(byte[] b, int off, String tag) {
        for (int i = 0; i < 4; i++) {
            if (b[off + i] != (byte) tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static void putTag(byte[] b, int off, String tag) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) tag.charAt(i);
        }
    }

    /**
     * Assembles four little-endian bytes, masking each with 0xff so sign extension cannot reach
     * the higher bits.
     */
    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8)
                | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }

    /**
     * Stores the low 32 bits little-endian; writeShort does the same for the low 16.
     */
    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    private static void writeShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }
}
