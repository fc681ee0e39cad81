/*
 * A plain stand-in for the portal's content API server (the server at AppModel.HOST), used by runs
 * and tests. It speaks the wire formats the catalog sync (ImageService) and the self-update fetch
 * (FileInfo) read, from a small catalog kept as data (catalog.txt next to this file). Plain-socket
 * HTTP/1.1, one thread per connection, Connection: close, headers written exactly as given.
 * Loopback only. Only java.* is used.
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class ContentServer {
    private static final java.nio.charset.Charset L1 = StandardCharsets.ISO_8859_1, U8 = StandardCharsets.UTF_8;
    private static final String CRLF = "\r\n";
    private static final List<String> COMMA_OK = Arrays.asList("section1", "section6", "item4", "topic1", "cover2");

    /** One request as received. path has no leading slash and no query; params = query + form. */
    public static final class Request {
        public final String method, target, path, host, range;
        public final Map<String, String> headers, params;   // header names lower-cased
        public final Map<String, byte[]> parts;              // multipart parts (e.g. "dat")
        public volatile int status;
        Request(String m, String t, String p, String h, Map<String, String> hd, Map<String, String> pr, Map<String, byte[]> pa) {
            method = m; target = t; path = p; host = h; headers = hd; params = pr; parts = pa; range = hd.get("range");
        }
        public String toString() { return method + " " + path + (range == null ? "" : " [" + range + "]") + " -> " + status; }
    }

    private final List<String[]> sections = new ArrayList<>(), covers = new ArrayList<>(), topics = new ArrayList<>();
    private final Map<Integer, String[]> items = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean failAll;
    private volatile int rate;
    private volatile ServerSocket server;
    private int upVersion, tokenCount;
    private String upName, upSign, upPath;

    public ContentServer() throws IOException { this(defaultCatalog()); }

    /** Default upgrade answer: version 1, the manifest's own versionCode, i.e. "up to date". */
    public ContentServer(String catalogText) { setCatalog(catalogText); setUpgrade(1, "1.0", "stand-in apk 1".getBytes(U8)); }

    /** catalog.txt from the class path next to this class, else from stubs/standin/ under the working dir. */
    public static String defaultCatalog() throws IOException {
        try (InputStream in = ContentServer.class.getResourceAsStream("catalog.txt")) {
            if (in != null) return new String(readN(in, -1), U8);
        }
        return new String(Files.readAllBytes(Paths.get("stubs", "standin", "catalog.txt")), U8);
    }

    /** Replaces the catalog (same format as catalog.txt), e.g. to bump mapping times between syncs. */
    public synchronized void setCatalog(String text) {
        sections.clear(); items.clear(); covers.clear(); topics.clear();
        for (String line : text.split("\r?\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            String kind = f[0];
            f = Arrays.copyOfRange(f, 1, f.length);
            int want = kind.equals("section") ? 7 : kind.equals("item") ? 20 : kind.equals("cover") ? 3 : 4;
            if (f.length != want || !kind.matches("section|item|cover|topic"))
                throw new IllegalArgumentException("bad catalog line: " + line);
            for (int i = 0; i < f.length; i++)   // the client splits URLs and meta records on ','; only icons may be empty
                if (f[i].contains(",") && !COMMA_OK.contains(kind + i) || f[i].isEmpty() && !(kind.equals("section") && i >= 3 && i <= 5))
                    throw new IllegalArgumentException("empty field or comma in field " + i + ": " + line);
            if (kind.equals("section")) { for (String id : f[6].split(",")) checkId(Integer.parseInt(id.trim())); sections.add(f); }
            else if (kind.equals("item")) items.put(checkId(Integer.parseInt(f[0])), f);
            else (kind.equals("cover") ? covers : topics).add(f);
        }
    }

    /** The client parses ids out of "||"/CRLF-split bytes, so no id's high byte may be 10, 13 or 124, nor its low byte 10. */
    private static int checkId(int id) {
        int h = id >> 8, l = id & 0xff;
        if (id < 1 || id > 32767 || h == 10 || h == 13 || h == 124 || l == 10) throw new IllegalArgumentException("unusable id " + id);
        return id;
    }

    public void start() throws IOException { start(0); }

    /** port 0 = any free port; a fixed port lets a whole JVM share one base URL (AppModel.HOST is read once). */
    public synchronized void start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptLoop, "standin-accept");
    }

    private static void daemon(Runnable r, String name) { Thread t = new Thread(r, name); t.setDaemon(true); t.start(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + server.getLocalPort() + "/"; }
    public int getPort() { return server.getLocalPort(); }

    public void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        synchronized (open) { for (Socket s : open) try { s.close(); } catch (IOException ignored) { } }
    }

    /** When on, every request gets 500. */
    public void failAll(boolean on) { failAll = on; }
    /** Answer status (e.g. 500, 404) for one path such as "asset/mappings/"; 0 clears it. */
    public synchronized void failPath(String path, int status) { if (status == 0) failures.remove(norm(path)); else failures.put(norm(path), status); }
    /** Sends bodies at about this many bytes a second (0: at once), so a run can act in mid-transfer. */
    public void throttle(int bytesPerSecond) { rate = bytesPerSecond; }
    /** Serves body at path (e.g. "files/game.apk"), with Range support. */
    public synchronized void putFile(String path, byte[] body) { files.put(norm(path), body); }
    public synchronized List<Request> requests() { return new ArrayList<>(requests); }
    public synchronized void clearRequests() { requests.clear(); }
    public synchronized Set<String> tokens() { return new HashSet<>(tokens); }
    /** Sign of the current upgrade apk: MD5, upper-case hex (the client compares ignoring case). */
    public synchronized String getUpgradeSign() { return upSign; }
    public synchronized String getUpgradeUrl() { return getBaseUrl() + upPath; }

    /** Offers an upgrade; the apk is served at upgrade/ptgame-<version>.apk. */
    public synchronized void setUpgrade(int version, String versionName, byte[] apk) {
        upVersion = version; upName = versionName; upPath = "upgrade/ptgame-" + version + ".apk"; upSign = md5(apk);
        files.put(upPath, apk);
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The bytes served for a generated image such as "img/icon-1.png": a 1x1 PNG with its name in a tEXt chunk. */
    public static byte[] png(String path) {
        int h = path.hashCode();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(1).putInt(1).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(o, "tEXt", ("Title\0" + path).getBytes(L1));
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(new byte[] {0, (byte) (h >> 16), (byte) (h >> 8), (byte) h}); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        byte[] all = ByteBuffer.allocate(data.length + 8).putInt(data.length).put(type.getBytes(L1)).put(data).array();
        CRC32 c = new CRC32();
        c.update(all, 4, all.length - 4);
        o.write(all, 0, all.length);
        o.write(ByteBuffer.allocate(4).putInt((int) c.getValue()).array(), 0, 4);
    }

    // ---- wire bodies ---------------------------------------------------------------------------

    private String sub(String s) { return s.replace("{base}", getBaseUrl()); }

    private synchronized byte[] indexBody() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < sections.size(); i++) {
            String[] s = sections.get(i);
            byte[] head = sub((i > 0 ? CRLF : "") + String.join("||", Arrays.copyOf(s, 6)) + "||").getBytes(U8);
            o.write(head, 0, head.length);
            for (String id : s[6].split(",")) { int v = Integer.parseInt(id.trim()); o.write(v >> 8); o.write(v); }
        }
        return o.toByteArray();
    }

    private synchronized byte[] mappingBody() {
        ByteBuffer b = ByteBuffer.allocate(items.size() * 8);
        for (String[] f : items.values()) for (int k = 0; k < 4; k++) b.putShort((short) Integer.parseInt(f[k]));
        return b.array();
    }

    /** Lines for the ids in the "dat" part (2-byte big-endian shorts), in request order, known ids only. */
    private synchronized String itemLines(byte[] dat, String kind) {
        List<String> out = new ArrayList<>();
        for (int i = 0; dat != null && i + 1 < dat.length; i += 2) {
            String[] f = items.get(((dat[i] & 0xff) << 8) | (dat[i + 1] & 0xff));
            if (f == null) continue;
            if (kind.equals("title")) out.add(f[0] + "||" + f[4]);
            else if (kind.equals("thumb")) out.add(f[0] + "||" + sub(f[5]) + "||" + f[6]);
            else out.add(f[0] + "||" + String.join("||", Arrays.copyOfRange(f, 7, 20)));
        }
        return String.join(CRLF, out);
    }

    private synchronized String lines(List<String[]> rows) {
        List<String> out = new ArrayList<>();
        for (String[] r : rows) out.add(sub(String.join("||", r)));
        return String.join(CRLF, out);
    }

    private synchronized String upgradeJson() {
        return "{\"sign\":\"" + upSign + "\",\"versionname\":\"" + upName + "\",\"version\":" + upVersion + ",\"url\":\""
                + getBaseUrl() + upPath + "\",\"summary\":\"Stand-in upgrade " + upName + "\",\"timestamp\":1420070400}";
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (server.isClosed()) { s.close(); return; }   // accept can still hand over a connection after stop()
                open.add(s);
                daemon(() -> serve(s), "standin-conn");
            } catch (IOException e) { return; }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            sock.setSoTimeout(10000);
            String[] rl = readLine(in).split(" ");
            if (rl.length < 2) return;
            Map<String, String> hd = new LinkedHashMap<>();
            for (String l; !(l = readLine(in)).isEmpty(); ) {
                int c = l.indexOf(':');
                if (c > 0) hd.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(hd.get("expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(L1)); out.flush(); }
            byte[] body = readBody(in, hd);
            String target = rl[1], host = hd.get("host");
            Matcher abs = Pattern.compile("^https?://([^/]*)(.*)$").matcher(target);   // absolute form (proxy use)
            if (abs.matches()) { host = abs.group(1); target = abs.group(2).isEmpty() ? "/" : abs.group(2); }
            int q = target.indexOf('?');
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> parts = new LinkedHashMap<>();
            if (q >= 0) form(target.substring(q + 1), params);
            String ct = hd.getOrDefault("content-type", "");
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
            if (ct.startsWith("multipart/form-data") && bm.find()) multipart(body, bm.group(1), parts, params);
            else if (ct.startsWith("application/x-www-form-urlencoded")) form(new String(body, U8), params);
            Request r = new Request(rl[0], rl[1], norm(q >= 0 ? target.substring(0, q) : target), host, hd, params, parts);
            synchronized (this) { requests.add(r); }
            respond(r, out);
            out.flush();
        } catch (IOException ignored) {
        } finally { open.remove(s); }
    }

    private void respond(Request r, OutputStream out) throws IOException {
        String p = r.path, key = p.endsWith("/") ? p : p + "/";
        Integer fail;
        synchronized (this) { fail = failAll ? Integer.valueOf(500) : failures.get(p); }
        if (fail != null) { send(r, out, fail, "text/plain", ("stand-in status " + fail).getBytes(U8), null); return; }
        boolean authed;
        synchronized (this) { authed = tokens.contains(r.params.get("_token")); }
        if (key.startsWith("asset/") && !authed) { send(r, out, 403, "text/plain", "bad _token".getBytes(U8), null); return; }
        String bin = "application/octet-stream", txt = "text/plain; charset=utf-8";
        switch (key) {
            case "active/":
                String tok;
                synchronized (this) { tok = "standin-token-" + (++tokenCount); tokens.add(tok); }
                send(r, out, 200, "application/json", ("{\"token\":\"" + tok + "\"}").getBytes(U8), null); return;
            case "asset/indexes/": send(r, out, 200, bin, indexBody(), null); return;
            case "asset/mappings/": send(r, out, 200, bin, mappingBody(), null); return;
            case "asset/titlex/": send(r, out, 200, txt, itemLines(r.parts.get("dat"), "title").getBytes(U8), null); return;
            case "asset/thumbx/": send(r, out, 200, txt, itemLines(r.parts.get("dat"), "thumb").getBytes(U8), null); return;
            case "asset/metas/": case "asset/metadata/":
                send(r, out, 200, txt, itemLines(r.parts.get("dat"), "meta").getBytes(U8), null); return;
            case "asset/cover/": send(r, out, 200, txt, lines(covers).getBytes(U8), null); return;
            case "asset/topics/": send(r, out, 200, txt, lines(topics).getBytes(U8), null); return;
            case "upgrade/check/": send(r, out, 200, "application/json", upgradeJson().getBytes(U8), null); return;
            default:
        }
        byte[] file;
        synchronized (this) { file = files.get(p); }
        if (file == null && p.matches("img/[\\w.-]+\\.png")) file = png(p);
        if (file == null) { send(r, out, 404, "text/plain", "not found".getBytes(U8), null); return; }
        String type = p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") ? "image/jpeg" : bin;
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(r.range == null ? "" : r.range.trim());
        if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) { send(r, out, 200, type, file, null); return; }
        long len = file.length, a, b;
        if (m.group(1).isEmpty()) { a = Math.max(0, len - Long.parseLong(m.group(2))); b = len - 1; }
        else { a = Long.parseLong(m.group(1)); b = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1); }
        if (a >= len || a > b) { send(r, out, 416, "text/plain", new byte[0], "bytes */" + len); return; }
        send(r, out, 206, type, Arrays.copyOfRange(file, (int) a, (int) b + 1), "bytes " + a + "-" + b + "/" + len);
    }

    private void send(Request r, OutputStream out, int status, String type, byte[] body, String contentRange) throws IOException {
        r.status = status;
        String reason = status == 200 ? "OK" : status == 206 ? "Partial Content" : status == 403 ? "Forbidden"
                : status == 404 ? "Not Found" : status == 416 ? "Range Not Satisfiable" : status == 500 ? "Internal Server Error" : "Status";
        StringBuilder h = new StringBuilder("HTTP/1.1 " + status + " " + reason + CRLF);
        h.append("Content-Type: " + type + CRLF + "Content-Length: " + body.length + CRLF + "Accept-Ranges: bytes" + CRLF + "Connection: close" + CRLF);
        if (contentRange != null) h.append("Content-Range: ").append(contentRange).append(CRLF);
        out.write(h.append(CRLF).toString().getBytes(L1));
        if (r.method.equals("HEAD")) return;
        for (int off = 0, n, bps; off < body.length; off += n) {
            n = (bps = rate) > 0 ? Math.min(body.length - off, Math.max(1, bps / 10)) : body.length - off;
            out.write(body, off, n);
            if (bps > 0) try { out.flush(); Thread.sleep(100); } catch (InterruptedException e) { return; }
        }
    }

    private static String norm(String path) {
        String p = path;
        try { p = URLDecoder.decode(path, "UTF-8"); } catch (Exception ignored) { }
        while (p.startsWith("/")) p = p.substring(1);
        return p;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) { if (c < 0) break; if (c != '\r') b.write(c); }
        return new String(b.toByteArray(), L1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> hd) throws IOException {
        if ("chunked".equalsIgnoreCase(hd.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(readN(in, n));
            while (!readLine(in).isEmpty()) { }   // trailers
            return b.toByteArray();
        }
        return readN(in, Integer.parseInt(hd.getOrDefault("content-length", "0")));
    }

    private static byte[] readN(InputStream in, int n) throws IOException {   // n < 0: to the end
        if (n < 0) { ByteArrayOutputStream o = new ByteArrayOutputStream(); for (int c; (c = in.read()) >= 0; ) o.write(c); return o.toByteArray(); }
        byte[] b = new byte[n];
        for (int off = 0, k; off < n; off += k) if ((k = in.read(b, off, n - off)) < 0) throw new EOFException();
        return b;
    }

    private static void form(String s, Map<String, String> into) throws UnsupportedEncodingException {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            into.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    /** Splits a multipart/form-data body; every part's bytes go to parts, and parts without a filename also to params. */
    private static void multipart(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> params) {
        byte[] delim = ("--" + boundary).getBytes(L1), sep = "\r\n\r\n".getBytes(L1);
        Pattern name = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\""), file = Pattern.compile("(?i)filename=");
        for (int p = indexOf(body, delim, 0); p >= 0; ) {
            int start = p + delim.length, next = indexOf(body, delim, start), he = indexOf(body, sep, start);
            if (next < 0 || he < 0 || he > next) return;
            String head = new String(body, start, he - start, U8);
            byte[] data = Arrays.copyOfRange(body, he + 4, Math.max(he + 4, next - 2));   // drop CRLF before delimiter
            Matcher m = name.matcher(head);
            if (m.find()) { parts.put(m.group(1), data); if (!file.matcher(head).find()) params.put(m.group(1), new String(data, U8)); }
            p = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
