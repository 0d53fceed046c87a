/*
 * Decodes a raw 4-bit IMA ADPCM byte stream into 16-bit little-endian PCM in one static call.
 * Input is read in chunks. For each nibble the method looks up the current step, adds or subtracts
 * a step-scaled difference to a running predictor, then moves the step index by the nibble's entry
 * in the index table. Predictor and index carry across chunk boundaries, so a stream must be
 * decoded from its start in a single call.
 */
package com.zentevan.lib.imaadpcm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * IMA ADPCM to 16-bit PCM. The input is one continuous 4-bit stream (two
 * samples a byte, low nibble first) with predictor and step index starting at 0.
 */
public class ImaAdpcm {

    /**
     * Step-index change for each 4-bit code. Bit 8 (the sign) does not affect it, so both halves
     * match. Codes 0 to 3 move the index down by one; larger magnitudes move it up by 2 to 8.
     */
    private static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    /**
     * 89 step sizes, read at the running index; the clamps in the loop keep that index within
     * 0..88.
     */
    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    /**
     * Decodes length bytes of IMA ADPCM read from in into 16-bit little-endian
     * PCM (length * 4 bytes). If the stream ends early only the bytes read are
     * decoded. The stream is not closed.
     */
    public static byte[] convertAdpcmToWav(InputStream in, int length) throws IOException {
        // Zero or negative length returns an empty array instead of attempting a negative-size
        // allocation.
        if (length <= 0) {
            return new byte[0];
        }
        // Each input byte yields two 16-bit samples, which is four output bytes; e.g. length 1000
        // allocates 4000.
        byte[] out = new byte[length * 4];
        byte[] buf = new byte[4096];
        // Decoder state starts at predictor 0 and step index 0 and is never reset during the call.
        int predictor = 0;
        int index = 0;
        int done = 0;  // ADPCM bytes decoded
        int o = 0;
        while (done < length) {
            // Never requests more than the bytes still owed, so any data past length bytes stays
            // unread in the stream.
            int n = in.read(buf, 0, Math.min(buf.length, length - done));
            // At end of stream the loop stops, and only the samples decoded so far are returned.
            if (n < 0) {
                break;
            }
            for (int i = 0; i < n; i++) {
                int b = buf[i] & 0xff;
                for (int k = 0; k < 2; k++) {
                    // The low nibble is decoded before the high one; b is already unsigned, so b
                    // >> 4 falls in 0..15.
                    int nibble = (k == 0) ? (b & 0x0f) : (b >> 4);
                    int step = STEP_TABLE[index];

                    // diff = (nibble & 7 + 0.5) * step / 4
                    int diff = step >> 3;
                    // Each magnitude bit adds a halving share of step on top of the step/8 base;
                    // e.g. step 16 and nibble 5 give 2 + 4 + 16 = 22.
                    if ((nibble & 1) != 0) diff += step >> 2;
                    if ((nibble & 2) != 0) diff += step >> 1;
                    if ((nibble & 4) != 0) diff += step;
                    // A set bit 8 makes the sample fall by diff instead of rising.
                    if ((nibble & 8) != 0) {
                        predictor -= diff;
                    } else {
                        predictor += diff;
                    }
                    // Clamping to the signed 16-bit range keeps the byte casts below from
                    // wrapping.
                    if (predictor > 32767) predictor = 32767;
                    else if (predictor < -32768) predictor = -32768;

                    // The updated index applies to the next nibble; this nibble used the step from
                    // before the update.
                    index += INDEX_TABLE[nibble];
                    if (index < 0) index = 0;
                    else if (index > 88) index = 88;

                    // The low byte is written first (little-endian); e.g. -2 is stored as 0xFE,
                    // 0xFF.
                    out[o++] = (byte) predictor;
                    out[o++] = (byte) (predictor >> 8);
                }
            }
            // Counts the bytes actually read, so a short read simply loops for more.
            done += n;
        }
        // The buffer is trimmed only when the stream ended early; a full decode returns the array
        // unchanged.
        return (o == out.length) ? out : Arrays.copyOf(out, o);
    }
}
