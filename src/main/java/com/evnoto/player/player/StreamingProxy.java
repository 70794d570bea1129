/*
 * Runs a loopback-only HTTP relay for a media player, plus a one-shot file download, and both
 * fetch an upstream URL through HttpURLConnection with caller-supplied headers. prepare stores the
 * target URL and headers in volatile fields. On first use it also opens a ServerSocket on a free
 * port and starts a daemon accept thread. Each accepted socket replaces the previous one and is
 * handled on its own daemon thread by serve, which reads the player's request, forwards any byte
 * Range upstream and streams the reply back. Later prepare calls only swap the target, so the next
 * connection picks up the new URL. Every path reports failures through lastError.
 */
package com.evnoto.player.player;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * 本地 HTTP 代理：只监听 127.0.0.1（随机端口），用 HttpURLConnection 带上调用方给的请求头
 * 请求上游地址，并把上游字节连续转发给播放器（http://127.0.0.1:port/stream）。
 *
 * 同时提供 downloadTo(...)：用同样的连接方式把上游文件完整下载到本地文件。
 */
public final class StreamingProxy {

    /**
     * Called by downloadTo only when upstream declared a positive Content-Length, and only when
     * the integer percent changes, so a download produces at most 101 calls (0 through 100).
     */
    public interface Progress {
        /** percent = 0..100 */
        void onProgress(long downloaded, long total, int percent);
    }

    /**
     * Volatile so the double-checked locking in get publishes a fully constructed instance.
     */
    private static volatile StreamingProxy inst;

    private static final String HOST = "127.0.0.1";
    /**
     * Port of the live ServerSocket, 0 while stopped, in which case localUrl returns null.
     */
    private int port = 0;
    private static final int CONNECT_MS = 8000;
    private static final int READ_MS = 15000;
    /**
     * Bytes sent to the player by the most recent serve loop; prepare resets it to 0.
     */
    private volatile long servedBytes = 0L;
    private volatile String lastError = null;

    // 当前准备好的上游（每次 prepare 重置）
    private volatile String target;
    /**
     * serve reads this once per connection, so replacing it affects only requests accepted
     * afterwards.
     */
    private volatile java.util.Map<String, String> upHeaders;
    private volatile boolean running;
    private volatile ServerSocket server;
    private Thread acceptThread;
    /**
     * The socket most recently accepted; loop closes it when a newer one arrives and stop closes
     * it, so the next write in that connection's serve loop throws and the relay ends.
     */
    private volatile Socket current;

    private StreamingProxy() {}

    public static StreamingProxy get() {
        if (inst == null) {
            synchronized (StreamingProxy.class) {
                if (inst == null) inst = new StreamingProxy();
            }
        }
        return inst;
    }

    /** 准备好上游地址与请求头，并启动本地代理；返回本地代理端口，失败返回 -1。 */
    public synchronized int prepare(String url, java.util.Map<String, String> headers) {
        // Target and headers are swapped before the running check, so a reused server gives the
        // new upstream to the next connection.
        this.target = url;
        this.upHeaders = headers;
        servedBytes = 0L;
        lastError = null;
        if (running && server != null && !server.isClosed()) {
            return port; // 已经在跑就复用
        }
        try {
            server = new ServerSocket(0, 8, InetAddress.getByName(HOST)); // 仅回环
            port = server.getLocalPort();
            running = true;
            // A daemon thread does not keep the process alive; loop exits once stop clears running
            // and closes the socket.
            acceptThread = new Thread(new Runnable() { public void run() { loop(); } },
                    "ocean-proxy-accept");
            acceptThread.setDaemon(true);
            acceptThread.start();
            return port;
        } catch (Exception e) {
            lastError = "本地代理启动失败：" + e.getMessage();
            return -1;
        }
    }

    public int getPort() { return port; }
    public boolean isRunning() { return running && server != null && !server.isClosed(); }
    public String localUrl() { return port > 0 ? ("http://" + HOST + ":" + port + "/stream") : null; }

    /** 当前播放器连接已转发的字节数。 */
    public long getServedBytes() { return servedBytes; }

    /**
     * 用不带 Range 的 HttpURLConnection 把文件完整下载到本地 dst。
     * 失败返回负数，成功返回下载大小。出错信息写入 lastError。
     */
    public long downloadTo(String url, java.util.Map<String, String> headers,
                           File dst, Progress progress) {
        // Independent of the relay server: it needs no prepare and touches neither target, port
        // nor servedBytes, sharing only lastError and the timeout constants.
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        long total = -1;
        long done = 0;
        try {
            // An earlier file at dst is removed first, so it cannot be mistaken for this run's
            // result; dst is recreated only after the status and Content-Type checks pass.
            if (dst.exists()) try { dst.delete(); } catch (Exception ignore) {}
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Connection", "close");
            if (headers != null) {
                for (java.util.Map.Entry<String, String> e : headers.entrySet()) {
                    String k = e.getKey();
                    if (k == null) continue;
                    // Caller headers may override Accept, but Connection and Accept-Encoding are
                    // skipped, so the request keeps Connection: close and the library's own
                    // encoding handling.
                    if ("Connection".equalsIgnoreCase(k) || "Accept-Encoding".equalsIgnoreCase(k)) continue;
                    conn.setRequestProperty(k, e.getValue());
                }
            }
            conn.connect();
            int code = conn.getResponseCode();
            // 206 is accepted as well because a caller header may carry a Range; any other code,
            // such as 404, sets lastError and returns -1 before dst is created.
            if (code != 200 && code != 206) {
                lastError = "上游返回 " + code;
                return -1;
            }
            String ct = conn.getHeaderField("Content-Type");
            if (ct != null) {
                String l = ct.toLowerCase(java.util.Locale.US);
                // HTML, JSON and plain-text bodies are rejected as error pages; a missing
                // Content-Type passes.
                if (l.contains("text/html") || l.contains("application/json") || l.contains("text/plain")) {
                    lastError = "上游返回的不是音频（Content-Type=" + ct + "）";
                    return -1;
                }
            }
            // A missing or unparsable Content-Length leaves total at -1, which disables progress
            // callbacks but not the download.
            total = parseLong(conn.getHeaderField("Content-Length"), -1);
            in = conn.getInputStream();
            out = new FileOutputStream(dst);
            byte[] buf = new byte[16384];
            int n;
            int lastPct = -1;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (progress != null && total > 0) {
                    // Example: done 3145728 of total 10485760 gives 314572800 / 10485760 = 30;
                    // multiplying before dividing keeps the integer result from collapsing to 0.
                    int pct = (int) ((done * 100) / total);
                    if (pct != lastPct) { lastPct = pct; progress.onProgress(done, total, pct); }
                }
            }
            // 刷缓冲 + fsync
            out.flush();
            // A failed sync is ignored; the data has already been flushed to the file.
            try { out.getFD().sync(); } catch (Exception ignore) {}
            // Bodies under 8192 bytes count as failures even when complete, and the short file is
            // left at dst.
            if (done < 8192) {
                lastError = "下载内容过少（" + done + " 字节），可能是错误页";
                return -1;
            }
            return done;
        } catch (Exception e) {
            // An exception with no message falls back to toString, so lastError still carries its
            // class name.
            lastError = "下载失败：" + (e.getMessage() == null ? e.toString() : e.getMessage());
            return -1;
        } finally {
            // Each close is guarded separately, so one failure does not skip the rest.
            if (out != null) try { out.close(); } catch (Exception ignore) {}
            if (in != null) try { in.close(); } catch (Exception ignore) {}
            if (conn != null) try { conn.disconnect(); } catch (Exception ignore) {}
        }
    }

    /** 按给定码率（kbps）粗略估算字节数对应的音频秒数。 */
    public static long estimateSeconds(long bytes, int kbps) {
        if (bytes <= 0) return 0;
        // Treats a kbps as 1024 bits per second: 1048576 bytes at 128 kbps gives 8388608 / 131072
        // = 64 seconds, truncated toward zero.
        return (bytes * 8L) / (kbps * 1024L);
    }

    public String getLastError() { return lastError; }

    /** 关闭代理。 */
    public synchronized void stop() {
        // running is cleared first so loop treats the resulting accept exception as shutdown
        // rather than retrying; closing current ends the active relay.
        running = false;
        try { if (current != null) current.close(); } catch (Exception ignore) {}
        current = null;
        try { if (server != null) server.close(); } catch (Exception ignore) {}
        server = null;
        // With port reset, localUrl returns null and the next prepare binds a fresh port.
        port = 0;
    }

    // ---------------- 内部：接收播放器连接 ----------------

    private void loop() {
        // Each loop serves the socket it was started for, so after stop and a new prepare the old
        // loop leaves the new server to its own loop.
        final ServerSocket ss = server;
        while (running && server == ss) {
            try {
                // Blocks until the player connects; closing server in stop makes accept throw.
                final Socket s = ss.accept();
                // 新连接替换之前的连接
                try { if (current != null) current.close(); } catch (Exception ignore) {}
                current = s;
                Thread t = new Thread(new Runnable() { public void run() { serve(s); } },
                        "ocean-proxy-serve");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                // accept 被关闭时退出
                if (!running || server != ss) break;
                // Other accept errors are retried after a 60 ms pause instead of spinning.
                try { Thread.sleep(60); } catch (Exception ignore) {}
            }
        }
    }

    /** 处理一次播放器 HTTP 请求：转发上游字节。 */
    private void serve(Socket s) {
        InputStream up = null;
        OutputStream client = null;
        HttpURLConnection conn = null;
        try {
            s.setTcpNoDelay(true);
            s.setSoTimeout(45000);
            // ISO-8859-1 maps each byte to one char, so header bytes are read unchanged.
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String req = br.readLine();
            if (req == null) return;
            String rangeHeader = null;
            String line;
            // Headers are read up to the blank line and only Range is kept, so the player's other
            // headers never reach upstream.
            while ((line = br.readLine()) != null) {
                if (line.length() == 0) break;
                String low = line.toLowerCase(java.util.Locale.US);
                if (low.startsWith("range:")) rangeHeader = line.substring(6).trim();
            }
            // Copied to locals once so this request keeps the values it started with even if
            // prepare runs while it streams.
            String target = this.target;
            java.util.Map<String, String> hs = this.upHeaders;
            // With no prepared target the socket is closed without any response.
            if (target == null) return;

            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Connection", "close");
            if (hs != null) {
                for (java.util.Map.Entry<String, String> e : hs.entrySet()) {
                    String k = e.getKey();
                    if (k == null) continue;
                    if ("Connection".equalsIgnoreCase(k) || "Accept-Encoding".equalsIgnoreCase(k)) continue;
                    conn.setRequestProperty(k, e.getValue());
                }
            }
            // Only byte ranges are forwarded, e.g. bytes=1048576- to resume at 1 MiB; other range
            // units are dropped and the full body is requested.
            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                conn.setRequestProperty("Range", rangeHeader);
            }
            conn.connect();
            int code = conn.getResponseCode();
            // An upstream error is relayed as a status line and headers only, e.g. "403 Error",
            // with no body.
            if (code != 200 && code != 206) {
                lastError = "上游返回 " + code;
                writeHead(s, code, null, -1, null, false);
                return;
            }
            String ct = conn.getHeaderField("Content-Type");
            if (ct == null || ct.length() == 0) ct = "audio/mpeg";
            long clen = parseLong(conn.getHeaderField("Content-Length"), -1);
            String cr = conn.getHeaderField("Content-Range");
            // A 206 without Content-Range is passed on as 200 and its length is dropped, which
            // switches the body to chunked encoding.
            int replyCode = (code == 206 && cr != null) ? 206 : 200;
            if (code == 206 && cr == null) { replyCode = 200; clen = -1; }

            client = new BufferedOutputStream(s.getOutputStream(), 8192);
            boolean chunked = clen < 0; // 未知长度 → 分块转发
            // The head is written straight to the socket and flushed before any body bytes go
            // through the buffered client stream, so it always comes first.
            writeHead(s, replyCode, ct, clen, cr, chunked);

            up = conn.getInputStream();
            byte[] buf = new byte[16384];
            int n;
            long sent = 0;
            // Each upstream read becomes one chunk, e.g. 16384 bytes is sent as "4000", CRLF, the
            // data, CRLF.
            while ((n = up.read(buf)) > 0) {
                if (chunked) {
                    // 分块转发：<hex大小>\r\n<数据>\r\n ... 0\r\n\r\n
                    client.write(Integer.toHexString(n).getBytes("ISO-8859-1"));
                    client.write("\r\n".getBytes("ISO-8859-1"));
                    client.write(buf, 0, n);
                    client.write("\r\n".getBytes("ISO-8859-1"));
                } else {
                    client.write(buf, 0, n);
                }
                // Flushing after every block pushes data to the player as it arrives instead of
                // waiting for the 8192-byte buffer to fill.
                client.flush();
                sent += n;
                // Overwritten per connection, so it reflects only the latest relay.
                servedBytes = sent;
            }
            if (chunked) {
                // The zero-size chunk ends a chunked body; a fixed-length reply needs no
                // terminator.
                client.write("0\r\n\r\n".getBytes("ISO-8859-1"));
                client.flush();
            }
        } catch (Exception e) {
            // Also reached when the player closes its socket or a newer connection replaces this
            // one.
            lastError = "转发中断：" + (e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            try { if (up != null) up.close(); } catch (Exception ignore) {}
            try { if (client != null) client.close(); } catch (Exception ignore) {}
            try { if (conn != null) conn.disconnect(); } catch (Exception ignore) {}
            try { s.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Builds the response head by hand: codes other than 200 and 206 get a generic "Error" reason,
     * Content-Length is sent only for a positive length when not chunked, and Accept-Ranges
     * advertises the byte ranges that serve passes upstream; write failures are swallowed.
     */
    private static void writeHead(Socket s, int code, String ct, long clen, String cr, boolean chunked) {
        try {
            OutputStream o = s.getOutputStream();
            StringBuilder h = new StringBuilder();
            h.append("HTTP/1.1 ");
            if (code == 206) h.append("206 Partial Content");
            else if (code == 200) h.append("200 OK");
            else h.append(code).append(" Error");
            h.append("\r\n");
            if (ct != null) h.append("Content-Type: ").append(ct).append("\r\n");
            if (chunked) h.append("Transfer-Encoding: chunked\r\n");
            else if (clen > 0) h.append("Content-Length: ").append(clen).append("\r\n");
            if (code == 206 && cr != null) h.append("Content-Range: ").append(cr).append("\r\n");
            h.append("Accept-Ranges: bytes\r\n");
            h.append("Cache-Control: no-store\r\n");
            h.append("Connection: close\r\n\r\n");
            o.write(h.toString().getBytes("ISO-8859-1"));
            o.flush();
        } catch (Exception ignore) {}
    }

    /**
     * Returns def for null, blank or non-numeric text, e.g. " 5120 " gives 5120 and "abc" gives
     * def.
     */
    private static long parseLong(String s, long def) {
        if (s == null) return def;
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }
}
