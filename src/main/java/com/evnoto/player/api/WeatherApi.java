/*
 * Current weather and today's sunrise/sunset for a coordinate, from the open forecast service
 * (current_weather plus daily sunrise/sunset in unix seconds). fallback() gives a weather-less
 * record with a 06:00-18:00 day, used when there is no location or the service fails.
 */
package com.evnoto.player.api;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * current makes one forecast request, reads the first daily sunrise and sunset and converts their
 * seconds to milliseconds; any failure, whether network, HTTP status or a missing field, returns
 * the fallback record with the label kept. isDay compares only the time of day, so sunrise and
 * sunset stored on an earlier day still give a sensible answer. toJson turns a record into the
 * object handed onwards.
 */
public final class WeatherApi {

    private WeatherApi() { }

    public static final class Weather {
        public String place = "";
        /**
         * NaN means no temperature, and toJson then leaves out the temp key.
         */
        public double tempC = Double.NaN;
        public int code = -1;
        public String desc = "暂无天气";
        public long sunriseMs;
        public long sunsetMs;

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("place", place == null ? "" : place);
                if (!Double.isNaN(tempC)) o.put("temp", tempC);
                o.put("code", code);
                o.put("desc", desc);
                o.put("sunrise", sunriseMs);
                o.put("sunset", sunsetMs);
            } catch (Exception ignored) { }
            return o;
        }
    }

    public static Weather current(double lat, double lon, String label) {
        try {
            // Locale.US keeps the decimal point a dot whatever the device language; 31.23 is sent
            // as 31.2300.
            String url = String.format(Locale.US, "https://api.open-meteo.com/v1/forecast?latitude=%.4f"
                    + "&longitude=%.4f&current_weather=true&daily=sunrise,sunset&timezone=auto"
                    + "&timeformat=unixtime&forecast_days=1", lat, lon);
            JSONObject r = new JSONObject(Http.get(url, "User-Agent", "OceanPlayer"));
            JSONObject cw = r.getJSONObject("current_weather");
            JSONObject daily = r.getJSONObject("daily");
            Weather w = new Weather();
            w.place = label == null ? "" : label;
            // getDouble and the get calls throw on a missing field, which sends the whole call to
            // the fallback; weathercode alone is optional.
            w.tempC = cw.getDouble("temperature");
            w.code = cw.optInt("weathercode", -1);
            w.desc = describe(w.code);
            JSONArray sr = daily.getJSONArray("sunrise"), ss = daily.getJSONArray("sunset");
            w.sunriseMs = sr.getLong(0) * 1000L;
            w.sunsetMs = ss.getLong(0) * 1000L;
            return w;
        } catch (Exception e) {
            Weather w = fallback();
            w.place = label == null ? "" : label;
            return w;
        }
    }

    public static Weather fallback() {
        Weather w = new Weather();
        // The fallback times are today in the device's default time zone, 06:00 and 18:00.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.HOUR_OF_DAY, 6);
        w.sunriseMs = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 18);
        w.sunsetMs = c.getTimeInMillis();
        return w;
    }

    /** 现在是否在日出与日落之间（按当天的时分比较） */
    public static boolean isDay(long sunriseMs, long sunsetMs) {
        // Zero or negative times count as day.
        if (sunriseMs <= 0 || sunsetMs <= 0) return true;
        int now = minuteOfDay(System.currentTimeMillis());
        // Sunrise is inclusive and sunset exclusive: with 06:00 and 18:00, 17:59 is day and 18:00
        // is night. If sunset's minute is not after sunrise's, no time is day.
        return now >= minuteOfDay(sunriseMs) && now < minuteOfDay(sunsetMs);
    }

    private static int minuteOfDay(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** WMO 天气代码 → 中文 */
    private static String describe(int code) {
        // Ranges are checked in order, so each code takes the first bound it falls under: 61 gives
        // rain, and anything above 86 gives thunderstorm.
        if (code == 0) return "晴";
        if (code <= 3) return "多云";
        if (code <= 48) return "雾";
        if (code <= 67) return "雨";
        if (code <= 77) return "雪";
        if (code <= 82) return "阵雨";
        if (code <= 86) return "阵雪";
        return "雷雨";
    }
}
