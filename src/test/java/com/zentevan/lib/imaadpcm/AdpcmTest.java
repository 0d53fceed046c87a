package com.zentevan.lib.imaadpcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class AdpcmTest {
    private static int[] decode(int... adpcm) throws IOException {
        byte[] in = new byte[adpcm.length];
        for (int i = 0; i < in.length; i++) in[i] = (byte) adpcm[i];
        return samples(ImaAdpcm.convertAdpcmToWav(new ByteArrayInputStream(in), in.length));
    }

    private static int[] samples(byte[] pcm) {
        ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int[] s = new int[pcm.length / 2];
        for (int i = 0; i < s.length; i++) s[i] = b.getShort();
        return s;
    }

    private static int[] tail(int[] s, int n) {
        return Arrays.copyOfRange(s, s.length - n, s.length);
    }

    private static int[] repeat(int b, int n, int... more) {
        int[] r = new int[n + more.length];
        Arrays.fill(r, 0, n, b);
        System.arraycopy(more, 0, r, n, more.length);
        return r;
    }

    @Test
    public void decodesNibblesLowFirstThroughStepAndIndexTablesWithClamping() throws IOException {
        assertArrayEquals(new int[] {11, 13}, decode(0x07));          // 7 then 0: step 7, then step[8] = 16
        assertArrayEquals(new int[] {0, 11}, decode(0x70));           // low nibble first
        assertArrayEquals(new int[] {-11, -9}, decode(0x0F));         // sign bit
        assertArrayEquals(new int[] {7, 17, 29, 43}, decode(0x44, 0x44)); // index +2: steps 7, 9, 11, 13
        assertArrayEquals(new int[] {0, 0, 11, 13}, decode(0x00, 0x07)); // index held at 0
        // predictor held at +-32767/-32768, index held at 88 (step 32767, diff 4095), then 87 (step 29794)
        assertArrayEquals(new int[] {32767, 32767}, tail(decode(repeat(0x77, 25)), 2));
        assertArrayEquals(new int[] {-32768, -32768}, tail(decode(repeat(0xFF, 25)), 2));
        assertArrayEquals(new int[] {28672, 32396}, tail(decode(repeat(0x77, 25, 0x08)), 2));
    }

    @Test
    public void decodesOnlyTheGivenLengthOrWhatTheStreamHolds() throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {7, 0, 0, 0});
        assertEquals(8, ImaAdpcm.convertAdpcmToWav(in, 2).length);
        assertEquals(2, in.available());
        assertEquals(12, ImaAdpcm.convertAdpcmToWav(new ByteArrayInputStream(new byte[3]), 5).length);
        assertEquals(0, ImaAdpcm.convertAdpcmToWav(new ByteArrayInputStream(new byte[3]), 0).length);
    }

    @Test
    public void writesThe44BytePcmHeader() {
        ByteBuffer h = ByteBuffer.wrap(MyWave.get_write_header(64000, 16000, 1, 32000)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, h.capacity());
        assertEquals("RIFF", tag(h, 0));
        assertEquals(36 + 64000, h.getInt(4));
        assertEquals("WAVE", tag(h, 8));
        assertEquals("fmt ", tag(h, 12));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));      // PCM
        assertEquals(1, h.getShort(22));      // channels
        assertEquals(16000, h.getInt(24));
        assertEquals(32000, h.getInt(28));
        assertEquals(2, h.getShort(32));      // block align
        assertEquals(16, h.getShort(34));     // bits
        assertEquals("data", tag(h, 36));
        assertEquals(64000, h.getInt(40));
    }

    private static String tag(ByteBuffer h, int off) {
        return new String(h.array(), off, 4, StandardCharsets.US_ASCII);
    }

    @Test
    public void playTimeComesFromTheHeaderAndIsZeroWhenUnreadable() throws IOException {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write(MyWave.get_write_header(64000, 16000, 1, 32000));
        wav.write(new byte[64000]);
        wav.write("@@@@@3.95".getBytes(StandardCharsets.US_ASCII)); // voltage tail the app appends
        assertEquals(2, new MyWave(new ByteArrayInputStream(wav.toByteArray())).getPlayTime());

        assertEquals(0, new MyWave(new ByteArrayInputStream(new byte[20])).getPlayTime());
        byte[] notWav = MyWave.get_write_header(64000, 16000, 1, 32000);
        notWav[0] = 'X';
        assertEquals(0, new MyWave(new ByteArrayInputStream(notWav)).getPlayTime());
    }

    @Test
    public void readsChannelsAndRateFromTheDevicesAdpcmHeader() throws IOException {
        ByteBuffer b = ByteBuffer.allocate(49).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(1040).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(20).putShort((short) 0x11).putShort((short) 2)
                .putInt(16000).putInt(8110).putShort((short) 256).putShort((short) 4).putShort((short) 2)
                .putShort((short) 505).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(1000).put((byte) 0x5A);
        ByteArrayInputStream in = new ByteArrayInputStream(b.array());
        MyAdpcm head = new MyAdpcm(in);
        assertArrayEquals(new byte[] {2, 0}, head.getCHANNEL());
        assertArrayEquals(new byte[] {(byte) 0x80, 0x3E, 0, 0}, head.getSAMPLE_RATE());
        assertEquals(0x5A, in.read()); // left just after the 48 bytes
        try {
            new MyAdpcm(new ByteArrayInputStream(new byte[47]));
            fail("short header read");
        } catch (IOException expected) {
            // too short
        }
    }
}
