#!/usr/bin/env bash
# Links the app's resources with Capacitor's and the AARs' (copied by Maven into target/aars)
# into target/resources.ap_ with Debian's aapt, generates the libraries' R classes, puts the AARs'
# classes on the class path and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for a in "$T"/aars/*.aar; do
  d="${a%.aar}"
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x "META-INF/*"
  if [ -d "$d/res" ]; then
    # API 29's framework-res has no android:lStar; Debian's aapt knows ids only as items
    find "$d/res" -path "*/values*/*.xml" -exec sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" -A "$CAP/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -m --auto-add-overlay --non-constant-id \
  --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R is src/main/java/ir/talnono/app/R.java
rm -f "$T/generated-sources/r/ir/talnono/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ir.talnono.app
P
