/*
 * Stand-in radio server: a small Shoutcast-style server on this machine that takes the place of the
 * stations' real radio servers, for tests and tries. It is not part of the app.
 *
 * Per station N (any number) it serves:
 *   /N/stream         live stream: ICY headers and silent MP3 audio at 128 kbit/s, with ICY metadata
 *                     blocks (StreamTitle) when the client sends "Icy-MetaData: 1"
 *   /N/7.html         Shoutcast v1 status page, to a browser-like User-Agent (one with "Mozilla"):
 *                     <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
 *                     any other client gets the stream, as from a real Shoutcast v1 server
 *   /N/playlist.pls   and /N/playlist.m3u: one entry, http://localhost:PORT/N/stream
 *   /N/song.mp3       a small MP3 file (silent frames) after an ID3v2.3 tag computed from N:
 *                     title "Song N", artist "Band N", album "Album N", year 1970 + N % 10
 * Any other path answers 404 with an HTML error page (what a server that is no Shoutcast v1 server
 * answers for 7.html), e.g. /N/none/7.html for the stream URL http://localhost:PORT/N/none/stream.
 *
 * The answers follow what the server holds: the current song moves on every SONG_SECONDS, the current
 * listeners are the open stream connections of the station, unique the distinct client addresses
 * among them, and peak the highest count seen since the start.
 *
 * Start from the command line (default port 8765; Ctrl-C stops it):
 *   java stubs/java/radioserver/RadioServer.java [port]
 *   or, after a test build: java -cp target/test-classes radioserver.RadioServer [port]
 * and try it: curl -A Mozilla http://localhost:8765/1/7.html
 * From a test: RadioServer server = RadioServer.start(8765); ... server.stop();
 */
package radioserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RadioServer {
    public static final int DEFAULT_PORT = 8765;
    public static final int BITRATE = 128;          // kbit/s, of the stream and of song.mp3
    public static final int MAX_LISTENERS = 100;
    public static final int SONG_SECONDS = 180;     // the current song moves on this often
    static final int META_INTERVAL = 16000;         // audio bytes between two ICY metadata blocks

    // One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono; all-zero side info = silence.
    static final byte[] FRAME = new byte[144 * BITRATE * 1000 / 44100];
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC4;
    }

    private static final Pattern PATH = Pattern.compile("/(\\d+)/(stream|7\\.html|playlist\\.pls|playlist\\.m3u|song\\.mp3)");

    /** What the server holds about one station's listeners. */
    private static final class Station {
        final Map<InetAddress, Integer> clients = new HashMap<>();
        int current;
        int peak;
    }

    private final ServerSocket socket;
    private final long startMillis = System.currentTimeMillis();
    private final Map<Integer, Station> stations = new HashMap<>();

    private RadioServer(int port) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Starts a server on the port (0: a free one) and returns it running. */
    public static RadioServer start(int port) throws IOException {
        final RadioServer server = new RadioServer(port);
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "RadioServer:" + server.getPort());
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        RadioServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in radio server on http://localhost:" + server.getPort() + "/N/stream (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Closes the listening socket; open streams end at their next write. */
    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The song station N plays now, as its status page and stream metadata name it. */
    public String songTitle(int station) {
        long song = (System.currentTimeMillis() - startMillis) / 1000 / SONG_SECONDS;
        return String.format(Locale.US, "Band %d - Song %d, Side %s", station, song + 1, song % 2 == 0 ? "A" : "B");
    }

    /** The seven comma-separated values of station N's status page. */
    public synchronized String statusLine(int station) {
        Station s = station(station);
        return s.current + ",1," + s.peak + "," + MAX_LISTENERS + "," + s.clients.size() + "," + BITRATE + ","
                + songTitle(station);
    }

    /** The contents of /N/song.mp3: an ID3v2.3 tag with title, artist, album and year, then silent frames. */
    public static byte[] songFile(int station) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", "Song " + station);
        textFrame(frames, "TPE1", "Band " + station);
        textFrame(frames, "TALB", "Album " + station);
        textFrame(frames, "TYER", String.valueOf(1970 + station % 10));
        int size = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('I');
        out.write('D');
        out.write('3');
        out.write(3);
        out.write(0);
        out.write(0);
        // Tag size without its header, "syncsafe": 7 bits a byte.
        out.write((size >> 21) & 0x7F);
        out.write((size >> 14) & 0x7F);
        out.write((size >> 7) & 0x7F);
        out.write(size & 0x7F);
        out.write(frames.toByteArray(), 0, size);
        for (int i = 0; i < 20; i++)
            out.write(FRAME, 0, FRAME.length);
        return out.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = data.length + 1;
        out.write(id.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(size >> 24);
        out.write(size >> 16);
        out.write(size >> 8);
        out.write(size);
        out.write(0);
        out.write(0);
        out.write(0); // ISO-8859-1
        out.write(data, 0, data.length);
    }

    private Station station(int n) {
        Station s = stations.get(n);
        if (s == null) {
            s = new Station();
            stations.put(n, s);
        }
        return s;
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            final Socket client;
            try {
                client = socket.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        serve(client);
                    } catch (IOException ignored) {
                        // the client went away
                    } finally {
                        try {
                            client.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }, "RadioServer client");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        if (request == null)
            return;
        boolean metadata = false, browser = false;
        for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
            String header = line.toLowerCase(Locale.US);
            if (header.matches("icy-metadata:\\s*1"))
                metadata = true;
            if (header.startsWith("user-agent:") && header.contains("mozilla"))
                browser = true;
        }
        String[] parts = request.split(" ");
        String path = parts.length > 1 ? parts[1].replaceFirst("\\?.*", "") : "";
        boolean head = "HEAD".equals(parts[0]);
        OutputStream out = client.getOutputStream();
        Matcher m = PATH.matcher(path);
        if (!m.matches()) {
            answer(out, "404 Not Found", "text/html", head, ("<html><head><title>404 Not Found</title></head>"
                    + "<body><h1>Not Found</h1><p>" + path + " is not on this server.</p></body></html>").getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        int n = Integer.parseInt(m.group(1));
        String base = "http://localhost:" + getPort() + "/" + n + "/";
        switch (m.group(2)) {
            case "7.html":
                if (!browser) // like Shoutcast v1: only a browser gets the status page, others the stream
                    break;
                answer(out, "200 OK", "text/html", head, ("<html><body>" + statusLine(n) + "</body></html>")
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            case "playlist.pls":
                answer(out, "200 OK", "audio/x-scpls", head, ("[playlist]\nNumberOfEntries=1\nFile1=" + base
                        + "stream\nTitle1=Radio " + n + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            case "playlist.m3u":
                answer(out, "200 OK", "audio/x-mpegurl", head, ("#EXTM3U\n#EXTINF:-1,Radio " + n + "\n" + base
                        + "stream\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            case "song.mp3":
                answer(out, "200 OK", "audio/mpeg", head, songFile(n));
                return;
        }
        stream(client, out, n, metadata, head);
    }

    private static void answer(OutputStream out, String status, String type, boolean head, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (!head)
            out.write(body);
        out.flush();
    }

    private void stream(Socket client, OutputStream out, int n, boolean metadata, boolean head) throws IOException {
        String headers = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Radio " + n + "\r\nicy-genre: 70s\r\n"
                + "icy-pub: 0\r\nicy-br: " + BITRATE + "\r\n" + (metadata ? "icy-metaint: " + META_INTERVAL + "\r\n" : "")
                + "Connection: close\r\n\r\n";
        if (head) {
            out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        // A listener counts from before its headers go out, so a client that has them is counted.
        InetAddress address = client.getInetAddress();
        synchronized (this) {
            Station s = station(n);
            Integer count = s.clients.get(address);
            s.clients.put(address, count == null ? 1 : count + 1);
            s.peak = Math.max(s.peak, ++s.current);
        }
        try {
            out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
            int untilMeta = META_INTERVAL;
            while (!socket.isClosed()) {
                // Audio at the stream's bitrate: one frame every 26 ms.
                for (int i = 0; i < FRAME.length; ) {
                    int chunk = metadata ? Math.min(FRAME.length - i, untilMeta) : FRAME.length - i;
                    out.write(FRAME, i, chunk);
                    i += chunk;
                    untilMeta -= chunk;
                    if (metadata && untilMeta == 0) {
                        out.write(metadataBlock(songTitle(n)));
                        untilMeta = META_INTERVAL;
                    }
                }
                out.flush();
                Thread.sleep(26);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                Station s = station(n);
                s.current--;
                int count = s.clients.get(address);
                if (count == 1)
                    s.clients.remove(address);
                else
                    s.clients.put(address, count - 1);
            }
        }
    }

    /** An ICY metadata block: a length byte (in 16-byte units), then StreamTitle padded with zeros. */
    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title.replace("'", "") + "';").getBytes(StandardCharsets.ISO_8859_1);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
