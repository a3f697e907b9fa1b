#!/usr/bin/env bash
# Resource step of the Maven build: unpacks the Android libraries (AAR classes.jar and libs/*.jar)
# into class folders, then builds the resource apk and the libraries' R classes with aapt 1 against
# Debian's framework-res.apk, and writes Robolectric's test_config.properties.
set -euo pipefail
B=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
S_ARGS=()
PKGS=()
rm -rf "$B/aar" "$B/aar-classes" "$B/generated-sources/r"
for scope in main test; do
  out=$B/aar-classes/$scope
  mkdir -p "$out"
  for f in "$B/libs/$scope"/*; do
    case $f in
      *.jar) unzip -qo "$f" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' ;;
      *.aar)
        tmp=$B/aar/$(basename "$f" .aar)
        mkdir -p "$tmp"
        unzip -qo "$f" -d "$tmp"
        [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA'
        for j in "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
        if [ "$scope" = main ] && [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
          # aapt 1 reads neither <id name="x"/> nor the API 31 attr android:lStar.
          find "$tmp/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
          S_ARGS+=(-S "$tmp/res")
          PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
        fi ;;
    esac
  done
done
mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${S_ARGS[@]}" \
  -I "$FW" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$B/generated-sources/r" -F "$B/res.apk"
# The app keeps its own R.java.
rm -f "$B/generated-sources/r/com/calnorel/katalogcepat/R.java"
mkdir -p "$B/test-config/com/android/tools"
cat > "$B/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/res.apk
android_custom_package=com.calnorel.katalogcepat
PROPS
