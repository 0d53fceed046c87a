/*
 * Stand-in for a ring device, for running and testing the app on this machine.
 * Not a rebuilt device: it only sends and reads the messages the app parses.
 *
 * As the paired device it connects to the phone's port 5002 and sends, one at a time, waiting for the answer:
 *   Logon:RING-<mac12>-V1-<volt>-\r\n          -> "AT+OK" or "AT+0001-EnterBootloader1"
 *   AT+WiFi_<mac6>\r\n                         -> "AT+End"                         (a ring)
 *   frames <i hi><i lo>':'<data>                -> <i hi><i lo>\r\n each (a voice message; frame 0 = 48-byte WAV header)
 *   AT+RecodeEnd\r\n                           -> "AT+Delay:nnnn,8" or "AT+End"
 *   AT+0002+FIRMWARESTART\r\n                  -> "AT+0002+FIRMWARESTART", then per AT+0002+FIRMWARESTARTOK\r\n
 *       "AT+0002+FIRMWAREDATA:<idx>-<3 hex len><bytes>\r\n" ... until "AT+0001+FIRMWAREEND-<sum hex>"
 * As the setup access point it listens (default 8080) and answers AT+WIFISET=, AT+CLOUD=, AT+LINK2=, AT+BUZZ=
 * with "<cmd>=OK\r\n", records every command line, and closes the connection on AT+RST.
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceStandIn implements Closeable {
    public static final int FRAME_DATA = 256;
    private static final int[] STEPS = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60,
        66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658,
        724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428,
        4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
        27086, 29794, 32767};
    private static final int[] INDEX = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static final Pattern DATA = Pattern.compile("AT\\+0002\\+FIRMWAREDATA:\\d+-([0-9A-Fa-f]{3})");

    private final String host, mac12, volt;
    private final int port;
    private int timeoutMs = 10000;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private String endLine;
    private final List<String> transcript = new CopyOnWriteArrayList<>();
    private boolean echo;

    public DeviceStandIn(String host, int port, String mac12, String volt) {
        this.host = host;
        this.port = port;
        this.mac12 = mac12;
        this.volt = volt;
    }

    /** How long to wait for each answer of the phone (default 10 s). */
    public DeviceStandIn timeout(int ms) {
        timeoutMs = ms;
        return this;
    }

    /** Everything sent ("> ") and received ("< ") so far. */
    public List<String> transcript() {
        return new ArrayList<>(transcript);
    }

    /** The FIRMWAREEND line of the last update(), or null. */
    public String endLine() {
        return endLine;
    }

    /** Sends Logon on a new or the open connection; returns the phone's answer line, or null if none came. */
    public String logon() throws IOException {
        sendLine("Logon:RING-" + mac12 + "-V1-" + volt + "-");
        return readLine();
    }

    /** A ring; returns the phone's answer (AT+End), or null. Call logon() first on the same connection. */
    public String ring() throws IOException {
        sendLine("AT+WiFi_" + mac12.substring(Math.max(0, mac12.length() - 6)));
        return readLine();
    }

    /** A voice message of a 0.3 s 1 kHz tone; returns the answer to AT+RecodeEnd, or null when an ack or the answer is missing. */
    public String voice() throws IOException {
        byte[] adpcm = encodeImaAdpcm(tone(1000, 0.3, 16000));
        if (!frame(0, wavHeader(adpcm.length))) return null;
        for (int i = 0, k = 1; i < adpcm.length; i += FRAME_DATA, k++) {
            if (!frame(k, Arrays.copyOfRange(adpcm, i, Math.min(adpcm.length, i + FRAME_DATA)))) return null;
        }
        sendLine("AT+RecodeEnd");
        return readLine();
    }

    /** A firmware update; returns the bytes received (null if the phone never started), see endLine(). */
    public byte[] update() throws IOException {
        endLine = null;
        sendLine("AT+0002+FIRMWARESTART");
        String l = readLine();
        if (l == null || !l.startsWith("AT+0002+FIRMWARESTART")) return null;
        ByteArrayOutputStream fw = new ByteArrayOutputStream();
        while (true) {
            sendLine("AT+0002+FIRMWARESTARTOK");
            String line;
            do { // skip anything that is neither a chunk (its bytes go to fw) nor the end
                line = readChunkOrLine(fw);
                if (line == null) return fw.toByteArray();
            } while (!line.startsWith("AT+0002+FIRMWAREDATA:") && !line.startsWith("AT+0001+FIRMWAREEND"));
            if (line.startsWith("AT+0001+FIRMWAREEND")) {
                endLine = line;
                return fw.toByteArray();
            }
        }
    }

    /** The checksum the phone puts after FIRMWAREEND- for these bytes. */
    public static String checksum(byte[] fw) {
        int sum = 0;
        for (byte b : fw) sum += b & 0xff;
        return Integer.toHexString(sum & 0xFFFF);
    }

    @Override
    public void close() {
        if (socket != null) quietClose(socket);
        socket = null;
    }

    static void quietClose(Closeable c) {
        try { c.close(); } catch (IOException ignored) { }
    }

    // ---------------------------------------------------------------- wire

    private void connect() throws IOException {
        if (socket != null && !socket.isClosed()) return;
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        socket.setTcpNoDelay(true);
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    private void log(String s) {
        transcript.add(s);
        if (echo) System.out.println(s);
    }

    private void sendLine(String s) throws IOException {
        connect();
        log("> " + s);
        out.write((s + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Reads up to '\n'; returns the line without \r\n, or null on timeout / end of stream. */
    private String readLine() throws IOException {
        return readChunkOrLine(null);
    }

    /** A text line, or a firmware chunk header whose declared bytes go to chunk (line = header); null if nothing came. */
    private String readChunkOrLine(ByteArrayOutputStream chunk) throws IOException {
        connect();
        socket.setSoTimeout(timeoutMs);
        StringBuilder sb = new StringBuilder();
        try {
            while (true) {
                int b = in.read();
                if (b < 0) {
                    log("< (connection closed)");
                    return null;
                }
                if (b == '\n') break;
                sb.append((char) b);
                Matcher m = DATA.matcher(sb);
                if (chunk != null && m.matches()) {
                    byte[] data = in.readNBytes(Integer.parseInt(m.group(1), 16));
                    chunk.write(data);
                    if (in.read() == '\r') in.read(); // the \r\n after the bytes
                    log("< " + sb + " [" + data.length + " bytes]");
                    return sb.toString();
                }
            }
        } catch (SocketTimeoutException e) {
            log("< (nothing" + (sb.length() > 0 ? ", partial: " + sb : "") + ")");
            return null;
        }
        String s = sb.toString().trim();
        log("< " + s);
        return s;
    }

    /** Sends frame k and waits for its acknowledgement (the two index bytes + \r\n). */
    private boolean frame(int k, byte[] data) throws IOException {
        connect();
        byte[] f = new byte[3 + data.length];
        f[0] = (byte) (k >> 8);
        f[1] = (byte) k;
        f[2] = ':';
        System.arraycopy(data, 0, f, 3, data.length);
        log(String.format("> frame %02X %02X : %d bytes", f[0], f[1], data.length));
        out.write(f);
        out.flush();
        socket.setSoTimeout(timeoutMs);
        try {
            byte[] ack = in.readNBytes(4);
            boolean ok = ack.length == 4 && ack[0] == f[0] && ack[1] == f[1] && ack[2] == '\r' && ack[3] == '\n';
            log(String.format("< ack %s", ok ? String.format("%02X %02X", f[0], f[1]) : "bad: " + Arrays.toString(ack)));
            return ok;
        } catch (SocketTimeoutException e) {
            log("< (no ack)");
            return false;
        }
    }

    // ---------------------------------------------------------------- audio

    /** 48-byte header: RIFF(size = 40 + n) WAVE, 'fmt ' 20 bytes of IMA ADPCM (0x11) mono 16000 Hz, 'data'(n). */
    public static byte[] wavHeader(int n) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(48).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(40 + n).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(20);
        b.putShort((short) 0x11).putShort((short) 1).putInt(16000).putInt(8110); // format, channels, rate, byte rate
        b.putShort((short) 256).putShort((short) 4).putShort((short) 2).putShort((short) 505); // block, bits, cbSize, samples/block
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        return b.array();
    }

    public static short[] tone(double hz, double seconds, int rate) {
        short[] s = new short[(int) (seconds * rate)];
        for (int i = 0; i < s.length; i++) s[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
        return s;
    }

    /** Standard IMA ADPCM, predictor and index from 0, two samples a byte, low nibble first. */
    public static byte[] encodeImaAdpcm(short[] pcm) {
        byte[] out = new byte[(pcm.length + 1) / 2];
        int pred = 0, idx = 0;
        for (int i = 0; i < pcm.length; i++) {
            int diff = pcm[i] - pred, step = STEPS[idx], nib = 0, vp = step >> 3;
            if (diff < 0) { nib = 8; diff = -diff; }
            if (diff >= step) { nib |= 4; diff -= step; vp += step; }
            step >>= 1;
            if (diff >= step) { nib |= 2; diff -= step; vp += step; }
            step >>= 1;
            if (diff >= step) { nib |= 1; vp += step; }
            pred = Math.max(-32768, Math.min(32767, (nib & 8) != 0 ? pred - vp : pred + vp));
            idx = Math.max(0, Math.min(88, idx + INDEX[nib]));
            out[i / 2] |= (byte) ((i & 1) == 0 ? nib : nib << 4);
        }
        return out;
    }

    // ---------------------------------------------------------------- setup access point

    public static AccessPoint accessPoint(int port) throws IOException {
        return new AccessPoint(port);
    }

    /** Answers the phone's setup commands like the device's access point does. */
    public static class AccessPoint implements Closeable {
        private final ServerSocket server;
        private final List<String> commands = new CopyOnWriteArrayList<>();
        private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());

        AccessPoint(int port) throws IOException {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            Thread t = new Thread(this::acceptLoop, "ap-standin");
            t.setDaemon(true);
            t.start();
        }

        public int port() {
            return server.getLocalPort();
        }

        /** Every command line received, in order. */
        public List<String> commands() {
            return new ArrayList<>(commands);
        }

        /** Waits until a command starting with prefix has come; true if it did. */
        public boolean await(String prefix, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            do {
                for (String c : commands) if (c.startsWith(prefix)) return true;
                Thread.sleep(20);
            } while (System.currentTimeMillis() < end);
            return false;
        }

        /** The answer to one command line, or null for none (AT+RST and unknown lines). */
        public static String answer(String cmd) {
            for (String k : new String[] {"AT+WIFISET", "AT+CLOUD", "AT+LINK2", "AT+BUZZ"}) {
                if (cmd.startsWith(k + "=") || cmd.equals(k)) return k + "=OK";
            }
            return null;
        }

        @Override
        public void close() {
            quietClose(server);
            synchronized (open) {
                open.forEach(DeviceStandIn::quietClose);
            }
        }

        private void acceptLoop() {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    Thread t = new Thread(() -> serve(s), "ap-standin-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException ignored) {
                }
            }
        }

        private void serve(Socket s) {
            try (s; BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                OutputStream o = s.getOutputStream();
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    commands.add(line);
                    String a = answer(line);
                    System.out.println("AP < " + line + (a != null ? "   > " + a : ""));
                    if (a != null) {
                        o.write((a + "\r\n").getBytes(StandardCharsets.UTF_8));
                        o.flush();
                    }
                    if (line.startsWith("AT+RST")) break; // the device resets: the connection ends
                }
            } catch (IOException ignored) {
            } finally {
                open.remove(s);
            }
        }
    }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) throws Exception {
        if (args.length >= 1 && args[0].equals("ap")) {
            AccessPoint ap = accessPoint(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
            System.out.println("access point stand-in on port " + ap.port());
            Thread.currentThread().join();
        }
        if (args.length < 5) {
            System.err.println("usage: DeviceStandIn <host> <port> <mac12> <volt> ring|voice|update\n       DeviceStandIn ap [port]");
            System.exit(2);
        }
        DeviceStandIn d = new DeviceStandIn(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        d.echo = true;
        try (d) {
            String r = d.logon();
            switch (args[4]) {
                case "ring" -> d.ring();
                case "voice" -> d.voice();
                case "update" -> {
                    if (r != null && r.contains("EnterBootloader")) {
                        d.close(); // the device restarts into its boot loader and connects again
                    }
                    byte[] fw = d.update();
                    System.out.println("firmware: " + (fw == null ? "none" : fw.length + " bytes, sum " + checksum(fw))
                        + ", end: " + d.endLine());
                }
                default -> System.err.println("unknown action " + args[4]);
            }
        }
    }
}
