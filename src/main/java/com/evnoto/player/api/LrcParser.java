/*
 * Turns raw lyric text into a Lyric of time-sorted Lines, each holding per-glyph Words with
 * absolute millisecond times, and serializes that to JSON. parse() takes the word-level path if
 * any [start,dur] or <start,dur,flag> tag appears anywhere in the text. Otherwise it takes the
 * line-level path, which spreads synthetic timings evenly over each line's glyphs. After either
 * path, lines are sorted by start. Any line whose end is not after its start gets the next line's
 * start as its end, or start + 4000 if it is the last line.
 */
package com.evnoto.player.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌词解析。支持 LRC（行级）与逐字格式：
 *
 * <pre>
 * LRC ：[mm:ss.xx]歌词
 * 逐字：[mm:ss.xx][字起点,字时长]字[字起点,字时长]字...
 * YRC ：[mm:ss.xx]&lt;字起点,字时长,标记&gt;字&lt;字起点,字时长,标记&gt;字...
 * </pre>
 *
 * 逐字歌词的字时间是相对行起点的，所以这里 *一次性* 把字的绝对时间算清楚，
 * 取歌词以后只要拿 {@link Word#startMs}/{@link Word#endMs} 即可，
 * 不必再加一次行起点。
 */
public final class LrcParser {

    /** 一个字。start/end 是相对播放起点的毫秒。 */
    public static class Word {
        public final String text;
        public final long   startMs;
        public final long   endMs;

        public Word(String text, long startMs, long endMs) {
            this.text = text;
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }

    /** 一行。逐字歌词的时间都已是绝对毫秒。 */
    public static class Line {
        /**
         * startMs and endMs are not final because parse() fills endMs after sorting.
         */
        public long   startMs;
        public long   endMs;
        public final String text;
        public final List<Word> words;

        public Line(long startMs, long endMs, String text, List<Word> words) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
            this.words = words;
        }
    }

    /** 一首歌词的整体解析结果。 */
    public static class Lyric {
        public final List<Line>   lines;
        /** true ⇒ 拿到了真实的逐字数据 */
        public final boolean      wordLevel;

        public Lyric(List<Line> lines, boolean wordLevel) {
            this.lines = lines;
            this.wordLevel = wordLevel;
        }
    }

    /**
     * Matches tags such as [1:05], [01:05.50] or [01:05:50]. Minutes take 1–3 digits and seconds
     * 1–2 digits, with an optional 1–3 digit fraction after '.' or ':'. Group 1 is minutes and
     * group 2 is seconds with the fraction. A word tag like [120,300] never matches, because it
     * has a comma instead of a colon.
     */
    private static final Pattern TIME_TAG =
            Pattern.compile("\\[(\\d{1,3}):(\\d{1,2}(?:[.:]\\d{1,3})?)]");
    private static final Pattern WORD_TAG = Pattern.compile("\\[(\\d+),(\\d+)]");
    private static final Pattern YRC_TAG  =
            Pattern.compile("<(\\d+),(\\d+),(\\d+)>");   // <start,dur,flag>

    private LrcParser() {}

    public static Lyric parse(String raw) {
        if (raw == null || raw.trim().length() == 0) {
            return new Lyric(new ArrayList<>(), false);
        }
        // Detection runs over the whole text, so one word tag anywhere sends every line through
        // parseWordLevel. That path then skips lines that carry no word tags.
        final boolean wordLevel = WORD_TAG.matcher(raw).find()
                || YRC_TAG.matcher(raw).find();  // [起点,时长] 或 <起点,时长,标记> 逐字

        final List<Line> lines = wordLevel ? parseWordLevel(raw) : parseLineLevel(raw);
        // 按起点排序
        Collections.sort(lines, new Comparator<Line>() {
            @Override
            public int compare(Line a, Line b) {
                return a.startMs < b.startMs ? -1 : (a.startMs > b.startMs ? 1 : 0);
            }
        });
        // 补齐 endMs
        for (int i = 0; i < lines.size(); i++) {
            final Line ln = lines.get(i);
            // Line-level lines always end at least 600 ms after their start, so this fill only
            // reaches word-level lines whose words never end after the line start. Word times are
            // left unchanged.
            if (ln.endMs > ln.startMs) {
                continue;
            }
            // For two such lines at 1000 and 5000, the first gets end 5000 and the last gets 9000.
            ln.endMs = (i + 1 < lines.size())
                    ? lines.get(i + 1).startMs
                    : ln.startMs + 4000;
        }
        return new Lyric(lines, wordLevel);
    }

    /* ============================== 行级 ============================== */

    private static List<Line> parseLineLevel(String raw) {
        final List<Line> out = new ArrayList<>();
        // Accepts both \n and \r\n line breaks.
        final String[] arr = raw.split("\\r?\\n");
        for (String one : arr) {
            final Matcher m = TIME_TAG.matcher(one);
            int contentStart = -1;
            // 同一行可能挂多个时间戳，最后一个时间戳之后才是歌词
            while (m.find()) {
                contentStart = m.end();
            }
            if (contentStart < 0) {
                continue;
            }
            final String content = one.substring(contentStart).trim();
            if (content.length() == 0) {
                continue;
            }
            final Matcher m2 = TIME_TAG.matcher(one);
            while (m2.find()) {
                final long start = parseClock(m2.group(1), m2.group(2));
                out.add(distribute(start, content));   // 逐字效果是平均分配出来的
            }
        }
        return out;
    }

    /**
     * For min "01" and secs "12.5" the result is 60000 + 12500 = 72500. A ':' fraction is read
     * like '.', so ".5" means 500 ms and ".05" means 50 ms. An unparseable part counts as 0.
     */
    private static long parseClock(String min, String secs) {
        long m = 0;
        try {
            m = Long.parseLong(min);
        } catch (Exception ignore) {
            m = 0;
        }
        float s = 0f;
        try {
            s = Float.parseFloat(secs.replace(':', '.'));
        } catch (Exception ignore) {
            s = 0f;
        }
        return m * 60_000L + (long) (s * 1000f);
    }

    /**
     * 给"无逐字数据"的歌词按字平均分配时间，让卡拉 OK 高亮能走完。
     */
    private static Line distribute(long start, String content) {
        // Splits by code point, so a surrogate pair stays one glyph.
        final List<String> glyphs = new ArrayList<>();
        for (int cp, i = 0; i < content.length(); i += Character.charCount(cp)) {
            cp = content.codePointAt(i);
            glyphs.add(new String(Character.toChars(cp)));
        }
        // The whole line lasts 220 ms per glyph, with a minimum of 600 ms. From 3 glyphs on, per
        // is exactly 220 ms, and 1 or 2 glyphs get 600 ms or 300 ms each. The division therefore
        // leaves no remainder, and the last word ends exactly at the line end.
        final long lineDuration = Math.max(600, 220L * Math.max(1, glyphs.size())); // 整行时长
        final long per = lineDuration / Math.max(1, glyphs.size());
        final List<Word> ws = new ArrayList<>();
        for (int i = 0; i < glyphs.size(); i++) {
            final long s = start + i * per;
            final long e = start + (i + 1) * per;
            ws.add(new Word(glyphs.get(i), s, e));
        }
        final long end = start + lineDuration;
        return new Line(start, end, content, ws);
    }

    /* ============================== 逐字 ============================== */

    /**
     * 解析逐字歌词。把每行的所有字扁平化成 {@link Word}，时间已是绝对毫秒。
     */
    private static List<Line> parseWordLevel(String raw) {
        final List<Line> out = new ArrayList<>();
        final String[] arr = raw.split("\\r?\\n");
        for (String one : arr) {
            // 行起点时间戳：[mm:ss.xx]
            final Matcher lineTime = TIME_TAG.matcher(one);
            // Lines with no [mm:ss] tag are dropped. The line start comes from the first tag, and
            // the body starts after the last tag.
            if (!lineTime.find()) {
                continue;
            }
            final long lineStart = parseClock(
                    lineTime.group(1), lineTime.group(2));
            int after = 0;
            final Matcher t = TIME_TAG.matcher(one);
            while (t.find()) {
                after = t.end();
            }
            final String body = one.substring(after);
            final List<Word> wl = new ArrayList<>();
            long lineEnd = lineStart;

            // ---- YRC：<start,dur,flag>字 ----
            if (YRC_TAG.matcher(body).find()) {
                // 各个 <> 段落与其后那一字配对
                final String[] chunks = body.split("<\\d+,\\d+,\\d+>");
                final Matcher m = YRC_TAG.matcher(body);
                long s = 0, d = 0;
                int idx = 0;
                for (int i = 0; i < chunks.length; i++) {
                    if (i > 0 && m.find()) {
                        s = toLong(m.group(1));
                        d = toLong(m.group(2));
                    }
                    final String x = chunks[i];
                    if (x == null || x.trim().length() == 0) {
                        continue;
                    }
                    final long st = lineStart + s;
                    final long et = st + d;
                    wl.add(new Word(x, st, et));
                    if (et > lineEnd) {
                        lineEnd = et;
                    }
                    idx++;
                }
                // idx counts the words added. A line whose chunks are all blank is dropped.
                if (idx == 0) {
                    continue;
                }
            } else {
                // ---- 老逐字：[相对行起点ms,时长]字 ----
                final String[] pieces = body.split("\\[\\d+,\\d+]");
                final Matcher m = WORD_TAG.matcher(body);
                int j = 0;
                while (m.find()) {
                    final long s = lineStart + toLong(m.group(1));
                    final long d = toLong(m.group(2));
                    final String x = (j + 1 < pieces.length)
                            ? pieces[j + 1] : "";
                    j++;
                    if (x.length() == 0) {
                        continue;
                    }
                    final long e = s + d;
                    wl.add(new Word(x, s, e));
                    if (e > lineEnd) {
                        lineEnd = e;
                    }
                }
                if (wl.isEmpty()) {
                    continue;
                }
            }
            // The line text is the joined word texts trimmed, while each Word keeps its own
            // spaces.
            final StringBuilder lineSb = new StringBuilder();
            for (Word w : wl) {
                lineSb.append(w.text);
            }
            if (lineSb.toString().trim().length() == 0) {
                continue;
            }
            // lineEnd is the latest word end, or lineStart if no word ends later. parse() then
            // fills in the end for such lines.
            out.add(new Line(lineStart, lineEnd, lineSb.toString().trim(), wl));
        }
        return out;
    }

    /**
     * The patterns guarantee digits, so this only returns 0 when a digit run is too long for a
     * long.
     */
    private static long toLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 把解析结果打成 JSON。
     * 格式：{@code {"wordLevel":true,"lines":[{"start":..,"end":..,"text":"...","words":[{"t":"晨","s":73830,"e":74216},...]},...]}}。
     */
    public static JSONObject toJson(Lyric l) {
        // Any exception from put is printed, and root keeps whatever was added before the failure.
        final JSONObject root = new JSONObject();
        try {
            root.put("wordLevel", l.wordLevel);
            final JSONArray arr = new JSONArray();
            for (Line ln : l.lines) {
                final JSONObject o = new JSONObject();
                o.put("start", ln.startMs);
                o.put("end", ln.endMs);
                o.put("text", ln.text);
                final JSONArray wa = new JSONArray();
                for (Word w : ln.words) {
                    final JSONObject wo = new JSONObject();
                    wo.put("t", w.text);
                    wo.put("s", w.startMs);
                    wo.put("e", w.endMs);
                    wa.put(wo);
                }
                o.put("words", wa);
                arr.put(o);
            }
            root.put("lines", arr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }
}
