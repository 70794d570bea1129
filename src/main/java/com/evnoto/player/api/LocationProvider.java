/*
 * Turns the device's most recent cached position into a Place with city and district names from
 * reverse geocoding. current() first checks that fine or coarse location permission is held. It
 * then asks the GPS, network and passive providers, in that order, for a last known fix and never
 * requests a new one. The coordinates go into a new Place, which reverseGeocode() fills with city,
 * district and a display label. Failures are logged and become a null result or empty strings
 * rather than exceptions.
 */
package com.evnoto.player.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * 定位：读取系统缓存的最近位置，并通过系统 Geocoder 逆地理出城市/区县。
 */
public final class LocationProvider {

    private static final String TAG = "OceanLoc";

    /** 定位结果。{@code label} 形如 "成都 · 青羊区"，直接当 UI 文案用。 */
    public static final class Place {
        public double lat = 0;
        public double lon = 0;
        /** 城市，例 "成都"，可能为空 */
        public String city = "";
        /** 区县，例 "青羊区"，可能为空 */
        public String district = "";
        /** 人话标签：有区就 "成都 · 青羊区"，否则 "成都"。为空表示拿不到地址 */
        public String label = "";

        /**
         * The fields start at 0, so exactly (0,0) reads as "no coordinates". A real fix at
         * latitude 0 and longitude 0 would also read as invalid.
         */
        public boolean valid() {
            return lat != 0 || lon != 0;
        }
    }

    private LocationProvider() {}

    /**
     * Either permission is enough. A null context, or any exception from the check, counts as not
     * granted.
     */
    public static boolean hasPermission(Context context) {
        if (context == null) {
            return false;
        }
        try {
            final int fine = context
                    .checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            final int coarse = context
                    .checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            return fine == PackageManager.PERMISSION_GRANTED
                    || coarse == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * @return 有效的 Place；未授予定位权限/拿不到坐标时返回 null。
     */
    public static Place current(Context context) {
        if (context == null) {
            return null;
        }
        if (!hasPermission(context)) {
            Log.w(TAG, "未授予定位权限");
            return null;
        }
        // loc stays null if the service is missing, every provider returns null, or the outer
        // lookup throws.
        Location loc = null;
        try {
            LocationManager lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return null;
            }
            // 优先 GPS，其次网络定位；只读缓存，不发起定位请求
            final String[] providers = {
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER,
            };
            // The first provider with a cached fix wins, even if a later provider holds a newer
            // one, because fix times are not compared.
            for (String p : providers) {
                try {
                    final Location cand = lm.getLastKnownLocation(p);
                    if (cand != null) {
                        loc = cand;
                        break;
                    }
                } catch (Throwable ignore) {
                    // 单个 provider 不可用不影响其它
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "读取位置失败: " + t);
        }
        if (loc == null) {
            Log.w(TAG, "系统暂无缓存位置");
            return null;
        }
        final Place p = new Place();
        p.lat = loc.getLatitude();
        p.lon = loc.getLongitude();
        // If geocoding fails, p is still returned with its coordinates and empty city, district
        // and label. Callers must check label before showing it.
        reverseGeocode(context, p);
        return p;
    }

    /**
     * 系统 Geocoder 逆地理：坐标 → 城市/区县。
     * 出错时一律当"拿不到地址"处理，只记日志。
     */
    private static void reverseGeocode(Context context, Place p) {
        try {
            // Locale.CHINA asks for Chinese place names, and maxResults 1 keeps only the nearest
            // address.
            final Geocoder g = new Geocoder(context, Locale.CHINA);
            final List<Address> list = g.getFromLocation(p.lat, p.lon, 1);
            if (list == null || list.isEmpty()) {
                return;
            }
            final Address a = list.get(0);
            p.city = nz(a.getLocality());              // 市
            // SubLocality is tried first, and SubAdminArea is used only when that comes back
            // empty.
            p.district = nz(a.getSubLocality());       // 区县
            if (p.district.length() == 0) {
                p.district = nz(a.getSubAdminArea());  // 区县的备用字段
            }
            // With city "Chengdu" and district "Qingyang" the label is "Chengdu · Qingyang". With
            // only a district it is "Qingyang" with no separator. With neither it stays empty.
            final StringBuilder lb = new StringBuilder();
            if (p.city.length() > 0) {
                lb.append(p.city);
            }
            if (p.district.length() > 0) {
                if (lb.length() > 0) {
                    lb.append(" · ");
                }
                lb.append(p.district);
            }
            p.label = lb.toString();
        } catch (Throwable t) {
            Log.w(TAG, "逆地理失败（系统 Geocoder 不可用）: " + t);
        }
    }

    /**
     * Maps null to an empty string so the length() checks above never see null.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
