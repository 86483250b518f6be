#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes into target/classes, link its
# resources with the app's through Debian's aapt (R sources into target/gen, resources.ap_),
# and tell Robolectric where the manifest and the linked resources are.
# Usage (run by pom.xml in target/): link-resources.sh <project dir> <framework-res.apk>
set -e
base=$1; framework=$2
rm -rf aar gen; mkdir -p aar gen classes test-classes/com/android/tools
res=(); pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" -J gen --extra-packages "$extra" -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" \
  "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
