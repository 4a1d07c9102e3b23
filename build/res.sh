#!/usr/bin/env bash
# Links the app's resources with Capacitor's and the AARs' (unpacked by Maven into target/aars)
# into target/resources.ap_ with Debian's aapt, generates the libraries' R classes, puts the AARs'
# classes on the class path and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for d in "$T"/aars/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # API 29's framework-res has no android:lStar
    sed -i '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml" 2>/dev/null || true
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" -A "$CAP/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --non-constant-id \
  --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R is src/main/java/ir/talnono/app/R.java
rm -f "$T/generated-sources/r/ir/talnono/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ir.talnono.app
P
