/*
 * Drives one chain of platform audio effects (equalizer, bass boost, virtualizer, reverb) bound to
 * a player's audio session, tuning each from a chosen scene, an intensity and an optional user
 * band curve. A process-wide instance from get() reloads settings from shared preferences;
 * attach() then builds the effect objects for a MediaPlayer session, and apply() pushes the
 * current state into them. Each public setter updates state, calls apply() where needed and
 * persists through save(), so live effects and stored settings stay in step. The vinyl scene also
 * drives a separate noise layer, and chip detection is cached for the whole process.
 */
package com.evnoto.player.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audio effect chain (equalizer, bass boost, virtualizer, reverb) with
 * per-scene target curves and chip detection.
 *
 * Scene IDs: off, kirin, viper, vinyl, restore.
 */
public final class AudioEffects {

  private static final String PREF = "ocean_audio";
  private static final String K_ENABLED = "enabled";
  private static final String K_SCENE = "scene";
  private static final String K_NOISE = "noise";
  private static final String K_INTENSITY = "intensity";
  private static final String K_BANDS = "bands";
  private static final String K_BASS = "bass";
  private static final String K_VIRT = "virt";

  public static final String SCENE_OFF = "off";
  public static final String SCENE_KIRIN = "kirin";
  public static final String SCENE_VIPER = "viper";
  public static final String SCENE_VINYL = "vinyl";
  public static final String SCENE_RESTORE = "restore";

  /**
   * Single shared instance, created lazily by get() under the class lock.
   */
  private static AudioEffects instance = null;

  private Context ctx;
  private Equalizer eq = null;
  private BassBoost bass = null;
  private Virtualizer virt = null;
  private PresetReverb reverb = null;
  private int sessionId = 0;

  private boolean enabled = true;
  private String scene = SCENE_OFF;
  private float noiseLevel = 0.45f;
  private int intensity = 60; // 0-100
  /**
   * When non-null and its length equals the equalizer's band count, apply() uses these levels
   * instead of the scene curve. setScene, clearCustom and usePreset clear it.
   */
  private short[] custom = null; // user-tweaked curve, millibels

  private String[] presetNames = new String[0];
  /**
   * Centre of each band's frequency range as reported by the equalizer, with 0 where the range was
   * unavailable; sceneGainDb gives such bands no gain.
   */
  private int[] bandFreqs = new int[0];

  // Chip detection cache and attach diagnostics.
  private static String cachedPlatform = null;
  /**
   * Readable record of which effects attach() managed to create, exposed through lastDiag().
   */
  private String diag = "";

  private AudioEffects() {}

  /**
   * Each call rebinds to the application context, so no Activity is retained, and reloads stored
   * settings over the in-memory ones. The reloaded settings only reach the effects when apply()
   * next runs.
   */
  public static synchronized AudioEffects get(Context c) {
    if (instance == null) instance = new AudioEffects();
    instance.ctx = c.getApplicationContext();
    instance.load();
    return instance;
  }

  // ---------- chip detection ----------

  private static String prop(String key) {
    // Reads the property through reflection first; if that throws, runs the getprop command and
    // takes its first output line. Any failure yields an empty string, so callers can concatenate
    // without null checks.
    try {
      Class<?> sp = Class.forName("android.os.SystemProperties");
      Method m = sp.getDeclaredMethod("get", String.class);
      m.setAccessible(true);
      Object v = m.invoke(null, key);
      return v == null ? "" : String.valueOf(v);
    } catch (Throwable ignore) {
      try {
        Process p = Runtime.getRuntime().exec(new String[] { "getprop", key });
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = r.readLine();
        try { r.close(); } catch (Exception ig) {}
        return line == null ? "" : line.trim();
      } catch (Throwable ig) {
        return "";
      }
    }
  }

  public static boolean isKirinChip() {
    // The cache keeps the KIRIN: or OTHER: prefix from the first detection, so later calls skip
    // the property reads and file I/O.
    if (cachedPlatform != null) return cachedPlatform.startsWith("KIRIN");

    String boardPlatform = prop("ro.board.platform");
    String hardware = prop("ro.hardware");
    String productBoard = prop("ro.product.board");
    String manufacturer = prop("ro.product.manufacturer");
    // The manufacturer takes no part in the match; it only goes into the cached label.
    String joined = (boardPlatform + " " + hardware + " " + productBoard).toLowerCase();

    boolean hit = false;
    if (joined.contains("kirin")) hit = true;
    else if (joined.matches(".*\\bhi3\\d{3}\\b.*")) hit = true;
    else if (joined.matches(".*\\bhi6\\d{3}\\b.*")) hit = true;
    else if (joined.contains("hisilicon")) hit = true;
    else if (joined.contains("hisi")) hit = true;

    if (!hit) {
      BufferedReader br = null;
      try {
        br = new BufferedReader(new FileReader("/proc/cpuinfo"));
        String line;
        int n = 0;
        // Scans at most 60 lines of /proc/cpuinfo for a hardware line carrying one of the same
        // markers. Read errors leave hit false.
        while ((line = br.readLine()) != null && n++ < 60) {
          String low = line.toLowerCase();
          if (low.contains("hardware") && (low.contains("kirin") || low.contains("hisi")
              || low.contains("hi3") || low.contains("hi6"))) {
            hit = true;
            break;
          }
        }
      } catch (Throwable ig) {
      } finally {
        if (br != null) try { br.close(); } catch (Exception ig) {}
      }
    }

    cachedPlatform = (hit ? "KIRIN:" : "OTHER:") + boardPlatform + "|" + manufacturer;
    return hit;
  }

  public static String chipInfo() {
    // Called only for its side effect of filling the cache; its return value is ignored.
    isKirinChip();
    return cachedPlatform == null ? "unknown" : cachedPlatform;
  }

  // ---------- lifecycle ----------

  public synchronized void attach(MediaPlayer mp) {
    if (mp == null) return;
    int sid;
    try {
      // Sessions that throw or are not positive are ignored, leaving any existing effects in
      // place.
      sid = mp.getAudioSessionId();
    } catch (Exception e) {
      return;
    }
    if (sid <= 0) return;

    // Frees the previous chain first, so effects bound to an earlier session are not left running
    // alongside the new ones.
    release();
    sessionId = sid;
    StringBuilder d = new StringBuilder();
    d.append("session=").append(sid);

    try {
      // Priority 0 for every effect. Preset names that are missing, empty or failing fall back to
      // a fixed prefix plus the index.
      eq = new Equalizer(0, sid);
      short n = eq.getNumberOfPresets();
      presetNames = new String[n];
      for (short i = 0; i < n; i++) {
        String name = null;
        try { name = eq.getPresetName(i); } catch (Exception g) { name = null; }
        presetNames[i] = (name == null || name.length() == 0) ? ("预设" + i) : name;
      }
      short nb = eq.getNumberOfBands();
      bandFreqs = new int[nb];
      for (short i = 0; i < nb; i++) {
        try {
          int[] range = eq.getBandFreqRange(i);
          // Stores the midpoint of the band's two edges, which come in milliHertz, in Hz; for
          // example, edges 1000000 and 3000000 give 2000.
          bandFreqs[i] = (range != null && range.length >= 2) ? (range[0] + range[1]) / 2000 : 0;
        } catch (Exception g) {
          bandFreqs[i] = 0;
        }
      }
    } catch (Throwable t) {
      // Any equalizer failure also resets the preset and frequency tables, so the getters report
      // an empty equalizer.
      eq = null;
      presetNames = new String[0];
      bandFreqs = new int[0];
      d.append(" eq失败:").append(t.getClass().getSimpleName());
    }
    if (eq != null) d.append(" eq:" + eq.getNumberOfBands() + "段");

    // Each effect is created independently; a failure leaves only that field null.
    try { bass = new BassBoost(0, sid); d.append(" bass:ok"); }
    catch (Throwable t) { bass = null; d.append(" bass失败"); }

    try { virt = new Virtualizer(0, sid); d.append(" virt:ok"); }
    catch (Throwable t) { virt = null; d.append(" virt失败"); }

    // Reverb on the global output mix (session 0), an auxiliary effect that the player sends to;
    // falls back to the player's session.
    try {
      reverb = new PresetReverb(0, 0);
      // Uses the same rule as apply(), so the reverb only runs for the kirin and viper scenes.
      reverb.setEnabled(enabled && (SCENE_KIRIN.equals(scene) || SCENE_VIPER.equals(scene)));
      mp.attachAuxEffect(reverb.getId());
      mp.setAuxEffectSendLevel(1f);
    } catch (Throwable t) {
      try {
        reverb = new PresetReverb(0, sid);
        d.append(" reverb:ok");
      } catch (Throwable t2) {
        reverb = null;
        d.append(" reverb失败");
      }
    }

    d.append(" kirin=").append(isKirinChip());
    diag = d.toString();
    // Pushes the current state into the freshly created effects.
    apply();
  }

  // ---------- target curves (dB gain per band) ----------

  private double sceneGainDb(String s, int freq) {
    // Bands with an unknown centre get no gain. Restore is the only scene scaled by intensity,
    // with 60 as unity: a base of 2.0 gives 1.0 at intensity 30 and about 3.33 at 100.
    if (freq <= 0) return 0;
    switch (s) {
      case SCENE_KIRIN: return kirinCurve(freq);
      case SCENE_VIPER: return viperCurve(freq);
      case SCENE_VINYL: return vinylCurve(freq);
      case SCENE_RESTORE: {
        double base = restoreCurve(freq);
        double factor = intensity / 60.0;
        return base * factor;
      }
      default: return 0;
    }
  }


  /** Kirin scene: cut lows, lift mids and presence, roll off highs. */
  private static double kirinCurve(int f) {
    // Each curve is a step table where the first threshold the value falls below picks the gain;
    // for example, 1500 lands in the under-2200 step and gives 2.5 dB.
    if (f < 60)    return -3.0;
    if (f < 120)   return -1.5;
    if (f < 250)   return -1.0;
    if (f < 500)   return 0.0;
    if (f < 1000)  return 1.2;
    if (f < 2200)  return 2.5;
    if (f < 3500)  return 2.2;
    if (f < 6000)  return 1.0;
    if (f < 9000)  return -0.5;
    return -2.0;
  }

  /** Viper scene: boosted bass, slight upper-mid dip, lifted highs. */
  private static double viperCurve(int f) {
    if (f < 45)    return 1.5;
    if (f < 120)   return 4.0;
    if (f < 250)   return 2.5;
    if (f < 500)   return 1.5;
    if (f < 1200)  return 0.5;
    if (f < 2500)  return -0.8;
    if (f < 4000)  return 0.6;
    if (f < 6000)  return 1.2;
    if (f < 9000)  return 2.0;
    return 2.5;
  }

  /** Restore scene: cut lows, lift presence and treble, roll off the very top. */
  private static double restoreCurve(int f) {
    if (f < 60)    return -4.0;
    if (f < 120)   return -2.0;
    if (f < 250)   return -1.0;
    if (f < 1000)  return 0.0;
    if (f < 2500)  return 1.2;
    if (f < 5000)  return 2.0;
    if (f < 8000)  return 1.5;
    if (f < 12000) return 2.5;
    if (f < 16000) return 3.0;
    return -2.5;
  }

  /** Vinyl scene: strong sub-bass and treble roll-off. */
  private static double vinylCurve(int f) {
    if (f < 45)    return -12.0;
    if (f < 80)    return -4.0;
    if (f < 200)   return -1.0;
    if (f < 1500)  return 0.0;
    if (f < 3000)  return -0.5;
    if (f < 5000)  return -1.8;
    if (f < 7000)  return -3.5;
    if (f < 10000) return -5.5;
    if (f < 14000) return -8.0;
    return -11.0;
  }

  // ---------- apply effects ----------

  private void apply() {
    // Effects run only when enabled and a scene other than off is chosen; otherwise every effect
    // is disabled and the noise layer is stopped.
    boolean on = enabled && !SCENE_OFF.equals(scene);

    if (eq != null) {
      try {
        eq.setEnabled(on);
        if (on) {
          short n = eq.getNumberOfBands();
          if (SCENE_OFF.equals(scene)) {
            for (short i = 0; i < n; i++) eq.setBandLevel(i, (short)0);
          } else if (custom != null && custom.length == n) {
            for (short i = 0; i < n; i++) eq.setBandLevel(i, custom[i]);
          } else {
            for (short i = 0; i < n; i++) {
              int freq = (i < bandFreqs.length) ? bandFreqs[i] : 0;
              double gain = sceneGainDb(scene, freq);
              // Converts dB to millibels, then clamps to ±1500: kirin's 2.5 dB becomes 250, and
              // vinyl's -12 dB becomes -1200.
              gain = (gain * 100.0);
              int lvl = clamp((int)Math.round(gain), -1500, 1500);
              eq.setBandLevel(i, (short) lvl);
            }
          }
        }
      } catch (Throwable ignore) {}
    }

    // BassBoost for strong-bass scenes
    if (bass != null) {
      try {
        int str = 0;
        if (on) {
          // Strengths are on the effect's 0–1000 scale. Scenes other than viper and kirin leave
          // bass boost disabled.
          if (SCENE_VIPER.equals(scene))  str = 520;
          else if (SCENE_KIRIN.equals(scene))  str = 180;
        }
        bass.setEnabled(str > 0);
        if (str > 0) bass.setStrength((short) str);
      } catch (Throwable ignore) {}
    }

    // Virtualizer for immersive scenes
    if (virt != null) {
      try {
        int str = 0;
        if (on) {
          // Restore scales with intensity as 200 + 2 × intensity, so 0 gives 200, 60 gives 320 and
          // 100 gives 400.
          if (SCENE_VIPER.equals(scene))  str = 620;
          else if (SCENE_KIRIN.equals(scene))  str = 380;
          else if (SCENE_RESTORE.equals(scene)) str = 200 + intensity * 2;
        }
        virt.setEnabled(str > 0);
        if (str > 0) virt.setStrength((short) str);
      } catch (Throwable ignore) {}
    }

    // PresetReverb for spatial depth
    if (reverb != null) {
      try {
        boolean rev = on && (SCENE_KIRIN.equals(scene) || SCENE_VIPER.equals(scene));
        reverb.setEnabled(rev);
        if (rev) {
          // Kirin gets a small room and viper a large hall.
          int p = PresetReverb.PRESET_SMALLROOM;
          if (SCENE_VIPER.equals(scene)) p = PresetReverb.PRESET_LARGEHALL;
          reverb.setPreset((short) p);
        }
      } catch (Throwable ignore) {}
    }

    // Vinyl: vintage noise layer
    if (on && SCENE_VINYL.equals(scene)) {
      // The level is set before start, so the noise begins at the stored level.
      VinylNoise.get().setLevel(noiseLevel);
      VinylNoise.get().start();
    } else {
      VinylNoise.get().stop();
    }
  }

  // ---------- public API ----------

  public synchronized void setEnabled(boolean e) {
    enabled = e;
    apply();
    save();
  }

  public synchronized boolean isEnabled() { return enabled; }

  public synchronized void setScene(String s) {
    // Null or unknown IDs fall back to off instead of being rejected.
    if (s == null) s = SCENE_OFF;
    if (!s.equals(SCENE_OFF) && !s.equals(SCENE_KIRIN) && !s.equals(SCENE_VIPER)
        && !s.equals(SCENE_VINYL) && !s.equals(SCENE_RESTORE)) {
      s = SCENE_OFF;
    }
    scene = s;
    custom = null; // scene switch clears custom EQ
    apply();
    save();
  }

  public synchronized String getScene() { return scene; }

  public synchronized void setIntensity(int v) {
    // Clamped to 0–100 before use; for example, 150 is stored as 100.
    intensity = Math.max(0, Math.min(100, v));
    apply();
    save();
  }

  public synchronized int getIntensity() { return intensity; }

  public synchronized void setNoise(float lvl) {
    noiseLevel = Math.max(0f, Math.min(1f, lvl));
    // Only adjusts the live noise level and never calls apply(), so this neither starts nor stops
    // the noise.
    if (SCENE_VINYL.equals(scene)) {
      VinylNoise.get().setLevel(noiseLevel);
    }
    save();
  }

  public synchronized float getNoise() { return noiseLevel; }

  public synchronized void setBandLevel(int band, short millibels) {
    if (eq == null) return;
    try {
      short n = eq.getNumberOfBands();
      if (band < 0 || band >= n) return;
      // On the first edit, or after the band count changes, seeds the curve from the equalizer's
      // current levels so untouched bands keep what is playing now. Bands that cannot be read
      // start at 0.
      if (custom == null || custom.length != n) {
        custom = new short[n];
        for (short i = 0; i < n; i++) {
          try { custom[i] = eq.getBandLevel(i); } catch (Exception e) { custom[i] = 0; }
        }
      }
      // The level is clamped to ±1500 millibels whatever range the device reports.
      custom[band] = (short) clamp(millibels, -1500, 1500);
      apply();
      save();
    } catch (Throwable ignore) {}
  }

  public synchronized void clearCustom() {
    custom = null;
    apply();
    save();
  }

  public int getBandCount() {
    if (eq == null) return 0;
    try { return eq.getNumberOfBands(); } catch (Throwable t) { return 0; }
  }

  public int getBandFreq(int band) {
    // Out-of-range indexes return 0, the same value used for an unknown centre.
    if (band < 0 || band >= bandFreqs.length) return 0;
    return bandFreqs[band];
  }

  public int getBandLevel(int band) {
    if (eq == null) return 0;
    try { return eq.getBandLevel((short) band); } catch (Throwable t) { return 0; }
  }

  public int[] getLevelRange() {
    // Without an equalizer or a usable answer, reports ±1500 millibels, the same bounds used for
    // clamping.
    if (eq == null) return new int[] { -1500, 1500 };
    try {
      short[] r = eq.getBandLevelRange();
      return (r == null || r.length < 2) ? new int[] { -1500, 1500 } : new int[] { r[0], r[1] };
    } catch (Throwable t) {
      return new int[] { -1500, 1500 };
    }
  }

  public boolean isSupported() { return eq != null; }

  public String lastDiag() { return diag == null ? "" : diag; }

  public String[] getPresetNames() { return presetNames == null ? new String[0] : presetNames; }

  public void usePreset(short idx) {
    if (eq == null) return;
    try {
      // Applies a device preset directly, without going through apply(). The next apply() with a
      // scene active rewrites the band levels from the scene curve.
      eq.setEnabled(enabled);
      eq.usePreset(idx);
      custom = null;
      save();
    } catch (Throwable ignore) {}
  }

  // ---------- persistence ----------

  private void save() {
    if (ctx == null) return;
    try {
      SharedPreferences.Editor ed = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
      ed.putBoolean(K_ENABLED, enabled);
      ed.putString(K_SCENE, scene);
      ed.putFloat(K_NOISE, noiseLevel);
      ed.putInt(K_INTENSITY, intensity);
      // An absent custom curve is stored as an empty string, which load() treats as nothing
      // stored.
      if (custom != null) {
        JSONArray arr = new JSONArray();
        for (short s : custom) arr.put(s);
        ed.putString(K_BANDS, arr.toString());
      } else {
        ed.putString(K_BANDS, "");
      }
      ed.apply();
    } catch (Exception ignore) {}
  }

  private void load() {
    if (ctx == null) return;
    try {
      SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
      enabled = sp.getBoolean(K_ENABLED, true);
      scene = sp.getString(K_SCENE, SCENE_OFF);
      noiseLevel = sp.getFloat(K_NOISE, 0.45f);
      intensity = sp.getInt(K_INTENSITY, 60);
      if (scene == null) scene = SCENE_OFF;
      String js = sp.getString(K_BANDS, "");
      // An empty stored string leaves the current custom field untouched instead of clearing it;
      // unreadable entries become 0.
      if (js != null && js.length() > 0) {
        JSONArray arr = new JSONArray(js);
        custom = new short[arr.length()];
        for (int i = 0; i < arr.length(); i++) custom[i] = (short) arr.optInt(i, 0);
      }
    } catch (Exception ignore) {}
  }

  /**
   * Builds a snapshot of settings, support and chip info, diagnostics, level bounds, the centre
   * and current level of each band, and preset names. Any JSON failure yields {}.
   */
  public String toJson() {
    try {
      JSONObject o = new JSONObject();
      o.put("enabled", enabled);
      o.put("scene", scene);
      o.put("noise", noiseLevel);
      o.put("intensity", intensity);
      o.put("supported", isSupported());
      o.put("kirin", isKirinChip());
      o.put("chip", chipInfo());
      o.put("diag", lastDiag());
      o.put("bands", getBandCount());
      int[] r = getLevelRange();
      o.put("min", r[0]);
      o.put("max", r[1]);
      JSONArray freqs = new JSONArray();
      JSONArray lvls = new JSONArray();
      for (int i = 0; i < getBandCount(); i++) {
        freqs.put(getBandFreq(i));
        lvls.put(getBandLevel(i));
      }
      o.put("freqs", freqs);
      o.put("levels", lvls);
      JSONArray pn = new JSONArray();
      for (String n : getPresetNames()) pn.put(n);
      o.put("presets", pn);
      return o.toString();
    } catch (Exception e) {
      return "{}";
    }
  }

  private static int clamp(int v, int lo, int hi) {
    if (v < lo) return lo;
    if (v > hi) return hi;
    return v;
  }

  public synchronized void release() {
    // Stops the noise layer and releases every effect, swallowing errors so one failure does not
    // stop the rest. Nulling the fields makes apply() and the getters treat the chain as absent
    // until attach() runs again.
    VinylNoise.get().stop();
    try { if (eq != null) eq.release(); } catch (Throwable ignore) {}
    try { if (bass != null) bass.release(); } catch (Throwable ignore) {}
    try { if (virt != null) virt.release(); } catch (Throwable ignore) {}
    try { if (reverb != null) reverb.release(); } catch (Throwable ignore) {}
    eq = null;
    bass = null;
    virt = null;
    reverb = null;
    sessionId = 0;
  }
}
