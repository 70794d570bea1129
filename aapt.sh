#!/usr/bin/env bash
# Packages the manifest, res/ and assets/ with Debian's aapt into the apk that Robolectric reads,
# and writes the test_config.properties that points Robolectric at it. R.java stays the project's:
# res/values/public.xml pins every id to the value R.java gives it.
set -e
gen="$1"; here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$gen/config/com/android/tools"
aapt package -f -M "$here/src/main/AndroidManifest.xml" -S "$here/src/main/res" -A "$here/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$gen/resources.ap_"
cat > "$gen/config/com/android/tools/test_config.properties" <<P
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/src/main/assets
android_resource_apk=$gen/resources.ap_
android_custom_package=com.evnoto.player
P
# androidx.test:monitor ships as an AAR; its classes.jar goes on the test class path
(cd "$gen/../monitor" && jar xf monitor.aar classes.jar)
