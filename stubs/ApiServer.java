/*
 * Stand-in for the outside servers the app calls: the "wy" and "kg" music platforms (search,
 * artists, song URLs, lyrics, accounts, playlists), the kg phone-code sign-in and the weather
 * service. It is not any of them: it serves the small catalogue in stubs/catalog.txt and computes
 * every reply from the request, in the JSON shapes the app's api classes parse. Requests arrive
 * as /<real host>/<path> (the app's ocean.api.base setting rewrites them so); media and covers it
 * hands out point back at itself. JDK only, listening on 127.0.0.1:
 *
 *     java stubs/ApiServer.java PORT [catalog]      (PORT 0 picks a free port; prints "listening PORT")
 *
 * The kg sign-in "texts" its code by printing "sms MOBILE CODE" and answering GET /stub/sms?mobile=.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ApiServer {

    static class Artist { int n; String wyId, kgId, name, intro; }
    static class Song {
        int key; Artist artist; String title, album, wyId, flags; int seconds; boolean onKg;
        StringBuilder lrc = new StringBuilder(), tlrc = new StringBuilder();
        String kgHash() { return md5("kg:" + key); }
        int albumId() { return 50000 + Math.abs(album.hashCode() % 10000); }
    }
    static class WyUser { String uid, nick, musicU, vipType, expire; List<String> likes; }
    static class KgUser { String mobile, uid, nick, vipType; }

    static final List<Artist> artists = new ArrayList<>();
    static final List<Song> songs = new ArrayList<>();
    static final List<WyUser> wyUsers = new ArrayList<>();
    static final Map<String, KgUser> kgUsers = new ConcurrentHashMap<>();
    static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    static final Map<String, KgUser> kgTokens = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    // The client's request encodings. A stand-in holds no platform private key, so for weapi it
    // reads the second-layer key the client uses (see api/WeapiCrypto).
    static final String WEAPI_NONCE = "0CoJUm6Qyw8W8jud", WEAPI_IV = "0102030405060708";
    static final String WEAPI_SECRET = "OceanPlayerWeapi", EAPI_KEY = "e84fkxdk3iabkkn0";

    public static void main(String[] args) throws Exception {
        load(args.length > 1 ? args[1] : "stubs/catalog.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
        server.createContext("/", ApiServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }

    static void load(String file) throws Exception {
        Map<String, Artist> byN = new HashMap<>();
        Map<String, Song> byKey = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "A": { Artist a = new Artist(); a.n = Integer.parseInt(f[1]); a.wyId = f[2]; a.kgId = f[3];
                    a.name = f[4]; a.intro = f[5]; artists.add(a); byN.put(f[1], a); break; }
                case "S": { Song s = new Song(); s.key = Integer.parseInt(f[1]); s.artist = byN.get(f[2]);
                    s.title = f[3]; s.album = f[4]; s.seconds = Integer.parseInt(f[5]); s.wyId = f[6];
                    s.onKg = "kg".equals(f[7]); s.flags = f[8]; songs.add(s); byKey.put(f[1], s); break; }
                case "L": byKey.get(f[1]).lrc.append(f[2]).append('\n'); break;
                case "T": byKey.get(f[1]).tlrc.append(f[2]).append('\n'); break;
                case "WU": { WyUser u = new WyUser(); u.uid = f[1]; u.nick = f[2]; u.musicU = f[3]; u.vipType = f[4];
                    u.expire = f[5]; u.likes = Arrays.asList(f[6].split(",")); wyUsers.add(u); break; }
                case "KU": { KgUser u = new KgUser(); u.mobile = f[1]; u.uid = f[2]; u.nick = f[3]; u.vipType = f[4];
                    kgUsers.put(u.mobile, u); break; }
                default: break;
            }
        }
    }

    // ---------------------------------------------------------------- dispatch

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/media/")) { media(ex, path, q); return; }
            if (path.startsWith("/cover/")) { cover(ex, path); return; }
            String body;
            switch (path) {
                case "/music.163.com/weapi/search/get": body = wySearch(weapi(form), base); break;
                case "/interface3.music.163.com/eapi/song/enhance/player/url":
                    send(ex, "application/octet-stream", aesEcb(Cipher.ENCRYPT_MODE, wyUrl(eapi(form.get("params")), base)
                            .getBytes(StandardCharsets.UTF_8)));
                    return;
                case "/music.163.com/api/song/lyric": body = wyLyric(q.get("id")); break;
                case "/music.163.com/api/artist/top/song": body = wyArtistSongs(q.get("id"), 0, 50, base); break;
                case "/music.163.com/api/artist/songs":
                    body = wyArtistSongs(q.get("id"), num(q.get("offset"), 0), num(q.get("limit"), 50), base); break;
                case "/music.163.com/api/artist/detail": body = wyArtistDetail(q.get("id"), base, false); break;
                case "/music.163.com/api/artist/desc": body = wyArtistDetail(q.get("id"), base, true); break;
                case "/music.163.com/api/user/playlist": body = wyPlaylists(q.get("uid"), cookie); break;
                case "/music.163.com/api/playlist/detail": body = wyPlaylist(q.get("id"), cookie, base); break;
                case "/music.163.com/weapi/w/nuser/account/get": weapi(form); body = wyAccount(cookie); break;
                case "/music.163.com/weapi/music-vip-membership/client/vip/info": weapi(form); body = wyVip(cookie); break;
                case "/msearch.kugou.com/api/v3/search/song":
                    body = kgSearch(q.get("keyword"), num(q.get("page"), 1), num(q.get("pagesize"), 30), base); break;
                case "/mobilecdn.kugou.com/api/v3/singer/info": body = kgSingerInfo(q.get("singerid"), base); break;
                case "/mobilecdnbj.kugou.com/api/v3/singer/song":
                    body = kgSingerSongs(q.get("singerid"), num(q.get("page"), 1), num(q.get("pagesize"), 30), base); break;
                case "/wwwapi.kugou.com/yy/index.php": body = kgPlayData(q.get("hash"), cookie, base); break;
                case "/login-user.kugou.com/v7/send_mobile_code": body = kgSendCode(form.get("mobile")); break;
                case "/login-user.kugou.com/v7/login_by_verifycode": body = kgLogin(form.get("mobile"), form.get("code")); break;
                case "/stub/sms": {
                    String c = smsCodes.get(String.valueOf(q.get("mobile")));
                    if (c == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
                    body = c; break;
                }
                case "/api.open-meteo.com/v1/forecast":
                    body = weather(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude"))); break;
                default: ex.sendResponseHeaders(404, -1); ex.close(); return;
            }
            send(ex, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try {
                byte[] b = ("{\"code\":400,\"msg\":" + str(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(400, b.length);
                ex.getResponseBody().write(b);
            } catch (Exception ignored) { }
            ex.close();
        }
    }

    static void send(HttpExchange ex, String type, byte[] b) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    // ---------------------------------------------------------------- wy

    static String wySearch(String json, String base) {
        String s = jsonString(json, "s");
        int type = num(jsonNumber(json, "type"), 1), limit = num(jsonNumber(json, "limit"), 30);
        int offset = num(jsonNumber(json, "offset"), 0);
        if (s == null || s.trim().isEmpty()) return "{\"code\":400,\"msg\":\"关键词不能为空\"}";
        if (type == 100) {
            StringJoiner arr = new StringJoiner(",", "[", "]");
            for (Artist a : artists) {
                if (!matches(a.name, s)) continue;
                long count = songs.stream().filter(x -> x.artist == a && !"-".equals(x.wyId)).count();
                arr.add("{\"id\":" + a.wyId + ",\"name\":" + str(a.name) + ",\"picUrl\":" + str(base + "/cover/a" + a.n + ".png")
                        + ",\"musicSize\":" + count + "}");
            }
            return "{\"code\":200,\"result\":{\"artists\":" + arr + "}}";
        }
        List<Song> hits = new ArrayList<>();
        for (Song x : songs) if (!"-".equals(x.wyId) && matches(x.title + " " + x.artist.name + " " + x.album, s)) hits.add(x);
        StringJoiner arr = new StringJoiner(",", "[", "]");
        for (Song x : page(hits, offset, limit)) {
            arr.add("{\"id\":" + x.wyId + ",\"name\":" + str(x.title) + ",\"artists\":[{\"id\":" + x.artist.wyId
                    + ",\"name\":" + str(x.artist.name) + "}],\"album\":{\"id\":" + x.albumId() + ",\"name\":" + str(x.album)
                    + ",\"picUrl\":" + str(base + "/cover/" + x.key + ".png") + "},\"duration\":" + x.seconds * 1000 + "}");
        }
        return "{\"code\":200,\"result\":{\"songCount\":" + hits.size() + ",\"songs\":" + arr + "}}";
    }

    /** The eapi body names the path it was signed for; the md5 must match it. */
    static String eapi(String hex) throws Exception {
        String text = new String(aesEcb(Cipher.DECRYPT_MODE, HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
        String[] p = text.split("-36cd479b6b5-");
        if (p.length != 3 || !md5("nobody" + p[0] + "use" + p[1] + "md5forencrypt").equals(p[2])) {
            throw new Exception("eapi 签名不符");
        }
        return p[1];
    }

    static String wyUrl(String json, String base) {
        Matcher m = Pattern.compile("\\d+").matcher(String.valueOf(jsonString(json, "ids")));
        String id = m.find() ? m.group() : "";
        Song x = wySong(id);
        if (x == null) return "{\"code\":200,\"data\":[{\"id\":" + (id.isEmpty() ? "0" : id) + ",\"url\":null,\"code\":404,\"freeTrialInfo\":null}]}";
        boolean trial = x.flags.contains("wytrial");
        return "{\"code\":200,\"data\":[{\"id\":" + id + ",\"url\":" + str(base + "/media/wy/" + id + ".wav?part=" + (trial ? "trial" : "full"))
                + ",\"code\":200,\"br\":320000,\"freeTrialInfo\":" + (trial ? "{\"start\":0,\"end\":30}" : "null") + "}]}";
    }

    static String wyLyric(String id) {
        Song x = wySong(id);
        if (x == null) return "{\"code\":404,\"msg\":\"歌曲不存在\"}";
        if (x.flags.contains("wynolrc") || x.lrc.length() == 0) return "{\"code\":200,\"nolyric\":true}";
        return "{\"code\":200,\"lrc\":{\"lyric\":" + str(x.lrc.toString()) + "},\"tlyric\":{\"lyric\":" + str(x.tlrc.toString()) + "}}";
    }

    static String wyTrack(Song x, String base) {
        return "{\"id\":" + x.wyId + ",\"name\":" + str(x.title) + ",\"ar\":[{\"id\":" + x.artist.wyId + ",\"name\":"
                + str(x.artist.name) + "}],\"al\":{\"id\":" + x.albumId() + ",\"name\":" + str(x.album) + ",\"picUrl\":"
                + str(base + "/cover/" + x.key + ".png") + "},\"dt\":" + x.seconds * 1000 + "}";
    }

    static String wyArtistSongs(String id, int offset, int limit, String base) {
        Artist a = artists.stream().filter(y -> y.wyId.equals(id)).findFirst().orElse(null);
        if (a == null) return "{\"code\":404,\"msg\":\"歌手不存在\"}";
        List<Song> list = new ArrayList<>();
        for (Song x : songs) if (x.artist == a && !"-".equals(x.wyId)) list.add(x);
        StringJoiner arr = new StringJoiner(",", "[", "]");
        for (Song x : page(list, offset, limit)) arr.add(wyTrack(x, base));
        return "{\"code\":200,\"total\":" + list.size() + ",\"more\":" + (offset + limit < list.size()) + ",\"songs\":" + arr + "}";
    }

    static String wyArtistDetail(String id, String base, boolean desc) {
        Artist a = artists.stream().filter(y -> y.wyId.equals(id)).findFirst().orElse(null);
        if (a == null) return "{\"code\":404,\"msg\":\"歌手不存在\"}";
        if (desc) return "{\"code\":200,\"briefDesc\":" + str(a.intro) + "}";
        long count = songs.stream().filter(x -> x.artist == a && !"-".equals(x.wyId)).count();
        return "{\"code\":200,\"data\":{\"artist\":{\"id\":" + a.wyId + ",\"name\":" + str(a.name) + ",\"picUrl\":"
                + str(base + "/cover/a" + a.n + ".png") + ",\"musicSize\":" + count + "}}}";
    }

    static WyUser wyUser(String cookie) {
        for (WyUser u : wyUsers) if (cookie.contains("MUSIC_U=" + u.musicU)) return u;
        return null;
    }

    static String wyPlaylists(String uid, String cookie) {
        WyUser u = wyUser(cookie);
        if (u == null || !u.uid.equals(uid)) return "{\"code\":301,\"msg\":\"需要登录\"}";
        return "{\"code\":200,\"playlist\":[{\"id\":" + u.uid + "1,\"name\":" + str(u.nick + "的我喜欢的音乐")
                + ",\"trackCount\":" + u.likes.size() + ",\"creator\":{\"userId\":" + u.uid + "}}]}";
    }

    static String wyPlaylist(String id, String cookie, String base) {
        WyUser u = wyUser(cookie);
        if (u == null || !(u.uid + "1").equals(id)) return "{\"code\":404,\"msg\":\"歌单不存在或无权查看\"}";
        StringJoiner arr = new StringJoiner(",", "[", "]");
        for (Song x : songs) if (u.likes.contains(String.valueOf(x.key)) && !"-".equals(x.wyId)) arr.add(wyTrack(x, base));
        return "{\"code\":200,\"result\":{\"id\":" + id + ",\"name\":\"我喜欢的音乐\",\"tracks\":" + arr + "}}";
    }

    static String wyAccount(String cookie) {
        WyUser u = wyUser(cookie);
        if (u == null) return "{\"code\":200,\"account\":null,\"profile\":null}";
        return "{\"code\":200,\"account\":{\"id\":" + u.uid + "},\"profile\":{\"userId\":" + u.uid + ",\"nickname\":"
                + str(u.nick) + ",\"avatarUrl\":\"\",\"vipType\":" + u.vipType + "}}";
    }

    static String wyVip(String cookie) {
        WyUser u = wyUser(cookie);
        if (u == null) return "{\"code\":301,\"msg\":\"需要登录\"}";
        String name = Integer.parseInt(u.vipType) >= 11 ? "黑胶VIP" : Integer.parseInt(u.vipType) > 0 ? "音乐包" : "";
        return "{\"code\":200,\"data\":{\"expireTime\":" + u.expire + ",\"vipLevelName\":" + str(name) + "}}";
    }

    static Song wySong(String id) {
        for (Song x : songs) if (!"-".equals(x.wyId) && x.wyId.equals(id)) return x;
        return null;
    }

    // ---------------------------------------------------------------- kg

    static String kgInfo(Song x, String base) {
        return "{\"hash\":" + str(x.kgHash().toUpperCase(Locale.ROOT)) + ",\"songname\":" + str(x.title) + ",\"singername\":"
                + str(x.artist.name) + ",\"singerid\":" + x.artist.kgId + ",\"album_name\":" + str(x.album) + ",\"album_id\":"
                + str(String.valueOf(x.albumId())) + ",\"duration\":" + x.seconds + ",\"img\":" + str(base + "/cover/" + x.key + ".png") + "}";
    }

    static String kgList(List<Song> list, int pageNo, int size, String base) {
        StringJoiner arr = new StringJoiner(",", "[", "]");
        for (Song x : page(list, (Math.max(1, pageNo) - 1) * size, size)) arr.add(kgInfo(x, base));
        return "{\"status\":1,\"error_code\":0,\"data\":{\"total\":" + list.size() + ",\"info\":" + arr + "}}";
    }

    static String kgSearch(String keyword, int pageNo, int size, String base) {
        if (keyword == null || keyword.trim().isEmpty()) return "{\"status\":0,\"error_code\":20001,\"data\":[]}";
        List<Song> hits = new ArrayList<>();
        for (Song x : songs) if (x.onKg && matches(x.title + " " + x.artist.name + " " + x.album, keyword)) hits.add(x);
        return kgList(hits, pageNo, size, base);
    }

    static String kgSingerInfo(String id, String base) {
        Artist a = artists.stream().filter(y -> y.kgId.equals(id)).findFirst().orElse(null);
        if (a == null) return "{\"status\":0,\"error_code\":20010,\"data\":[]}";
        long count = songs.stream().filter(x -> x.artist == a && x.onKg).count();
        return "{\"status\":1,\"data\":{\"singerid\":" + a.kgId + ",\"singername\":" + str(a.name) + ",\"imgurl\":"
                + str(base + "/cover/a" + a.n + ".png") + ",\"songcount\":" + count + ",\"intro\":" + str(a.intro) + "}}";
    }

    static String kgSingerSongs(String id, int pageNo, int size, String base) {
        Artist a = artists.stream().filter(y -> y.kgId.equals(id)).findFirst().orElse(null);
        if (a == null) return "{\"status\":0,\"error_code\":20010,\"data\":[]}";
        List<Song> list = new ArrayList<>();
        for (Song x : songs) if (x.artist == a && x.onKg) list.add(x);
        return kgList(list, pageNo, size, base);
    }

    static String kgPlayData(String hash, String cookie, String base) {
        Song x = null;
        for (Song y : songs) if (y.onKg && y.kgHash().equalsIgnoreCase(String.valueOf(hash))) x = y;
        if (x == null) return "{\"status\":0,\"err_code\":20010,\"data\":[]}";
        boolean trial = x.flags.contains("kgtrial");
        String url = base + "/media/kg/" + x.kgHash() + ".wav?part=" + (trial ? "trial" : "full");
        int privilege = 0;
        if (x.flags.contains("kgvip")) {
            KgUser u = null;
            Matcher m = Pattern.compile("token=([^;]+)").matcher(cookie);
            if (m.find()) u = kgTokens.get(m.group(1).trim());
            if (u == null || "0".equals(u.vipType)) { url = ""; privilege = 1; }
        }
        return "{\"status\":1,\"err_code\":0,\"data\":{\"hash\":" + str(x.kgHash()) + ",\"song_name\":" + str(x.title)
                + ",\"play_url\":" + str(url) + ",\"is_free_part\":" + (trial ? 1 : 0) + ",\"privilege\":" + privilege
                + ",\"lyrics\":" + str(x.lrc.toString()) + "}}";
    }

    static String kgSendCode(String mobile) {
        if (mobile == null || !mobile.matches("1\\d{10}")) return "{\"status\":0,\"error_code\":34175,\"error\":\"手机号格式不正确\"}";
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("sms " + mobile + " " + code);
        System.out.flush();
        return "{\"status\":1,\"error_code\":0,\"data\":{\"count\":1}}";
    }

    static String kgLogin(String mobile, String code) {
        String want = mobile == null ? null : smsCodes.get(mobile);
        if (want == null || !want.equals(code)) return "{\"status\":0,\"error_code\":34186,\"error\":\"验证码错误或已失效\"}";
        smsCodes.remove(mobile);
        KgUser u = kgUsers.computeIfAbsent(mobile, k -> {
            KgUser n = new KgUser();
            n.mobile = k; n.uid = String.valueOf(41000 + Math.abs(k.hashCode() % 9000)); n.nick = "酷狗用户" + k.substring(7); n.vipType = "0";
            return n;
        });
        String token = md5(mobile + random.nextLong());
        kgTokens.put(token, u);
        return "{\"status\":1,\"error_code\":0,\"data\":{\"userid\":" + u.uid + ",\"token\":" + str(token) + ",\"nickname\":"
                + str(u.nick) + ",\"vip_type\":" + u.vipType + ",\"vip_token\":" + str("0".equals(u.vipType) ? "" : md5("vip" + token)) + "}}";
    }

    // ---------------------------------------------------------------- weather

    /** Sunrise/sunset from the solar declination and equation of time for today's date (UTC). */
    static String weather(double lat, double lon) {
        // Nothing here is observed or forecast. Temperature comes from latitude and day of year,
        // the weather code is one of five values picked by the coordinates, and wind speed is the
        // longitude modulo 20. The public Open-Meteo service returns model forecasts for the
        // location.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int doy = c.get(Calendar.DAY_OF_YEAR);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        double g = 2 * Math.PI / 365 * (doy - 1);
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g);
        double eqt = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g) - 0.014615 * Math.cos(2 * g)
                - 0.040849 * Math.sin(2 * g));
        double phi = Math.toRadians(lat);
        double cosH = (Math.cos(Math.toRadians(90.833)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
        double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));
        long day = c.getTimeInMillis() / 1000;
        long rise = day + Math.round((720 - 4 * (lon + ha) - eqt) * 60);
        long set = day + Math.round((720 - 4 * (lon - ha) - eqt) * 60);
        double temp = Math.round((30 - 0.5 * Math.abs(lat) - 8 * Math.cos(g) * Math.signum(lat)) * 10) / 10.0;
        int code = new int[]{0, 1, 2, 3, 61}[(int) Math.abs(Math.round(lat * 10 + lon * 10) % 5)];
        return String.format(Locale.US, "{\"latitude\":%.4f,\"longitude\":%.4f,\"current_weather\":{\"temperature\":%.1f,"
                + "\"weathercode\":%d,\"windspeed\":%.1f},\"daily\":{\"time\":[%d],\"sunrise\":[%d],\"sunset\":[%d]}}",
                lat, lon, temp, code, Math.abs(lon % 20), day, rise, set);
    }

    // ---------------------------------------------------------------- media

    /** A WAV (8 kHz stereo 16-bit) tone per song: 12 s in full, 3 s as a trial clip. */
    static void media(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String id = path.substring(path.lastIndexOf('/') + 1).replace(".wav", "");
        // Every track is a plain sine tone between 220 and 605 Hz, picked from the id's hash. The
        // real platforms serve the recorded song instead.
        double freq = 220 + Math.abs(id.hashCode() % 8) * 55;
        int rate = 8000, n = rate * ("trial".equals(q.get("part")) ? 3 : 12);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write("RIFF".getBytes()); le(bo, 36 + n * 4, 4); bo.write("WAVEfmt ".getBytes());
        le(bo, 16, 4); le(bo, 1, 2); le(bo, 2, 2); le(bo, rate, 4); le(bo, rate * 4, 4); le(bo, 4, 2); le(bo, 16, 2);
        bo.write("data".getBytes()); le(bo, n * 4, 4);
        for (int i = 0; i < n; i++) for (int c = 0; c < 2; c++) le(bo, (int) (8000 * Math.sin(2 * Math.PI * freq * i / rate)), 2);
        send(ex, "audio/wav", bo.toByteArray());
    }

    static void cover(HttpExchange ex, String path) throws Exception {
        // Any path under /cover/ gets a one-colour 64 by 64 PNG keyed by the path's hash, in place
        // of real album or artist artwork.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor(Math.abs(path.hashCode() % 360) / 360f, 0.6f, 0.8f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        send(ex, "image/png", bo.toByteArray());
    }

    static void le(ByteArrayOutputStream bo, int v, int bytes) {
        for (int i = 0; i < bytes; i++) bo.write((v >> (8 * i)) & 0xff);
    }

    // ---------------------------------------------------------------- helpers

    static String weapi(Map<String, String> form) throws Exception {
        String enc = form.get("encSecKey");
        // Only the shape of encSecKey is checked: any 256 lowercase hex digits pass, and it is
        // never decrypted. The real weapi endpoint RSA-decrypts it to get the second AES key,
        // while this stub decrypts with fixed keys.
        if (enc == null || !enc.matches("[0-9a-f]{256}")) throw new Exception("encSecKey 无效");
        return aesCbc(aesCbc(form.get("params"), WEAPI_SECRET), WEAPI_NONCE);
    }

    static String aesCbc(String b64, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(WEAPI_IV.getBytes(StandardCharsets.UTF_8)));
        return new String(c.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    static byte[] aesEcb(int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(EAPI_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return c.doFinal(data);
    }

    /** Every whitespace-separated word of the keyword must appear in the text (case-insensitive). */
    static boolean matches(String text, String keyword) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String w : keyword.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!t.contains(w)) return false;
        return true;
    }

    static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(0, offset), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(0, limit)));
    }

    static Map<String, String> parse(String raw) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    static int num(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    static String jsonNumber(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\\s*(-?\\d+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder sb = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\') { sb.append(ch); continue; }
            char e = s.charAt(++i);
            if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
        }
        return sb.toString();
    }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch == '\n') sb.append("\\n");
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
