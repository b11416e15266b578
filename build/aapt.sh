#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each unpacked AAR's classes on the
# class path, and runs Debian's aapt over src/main/res and the AARs' res/ to make the
# R classes and the resource package that Robolectric loads (binary resource mode).
set -euo pipefail
target=$1 framework=$2
top=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar classes=$target/aar-classes
list=$(cd "$aars" && ls ./*.aar)
if [ "$(cat "$classes/.done" 2>/dev/null)" != "$list" ]; then   # unpack again when the AARs change
  rm -rf "$classes"; mkdir -p "$classes"
  for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  done
  rm -rf "$classes/META-INF"; echo "$list" > "$classes/.done"
fi
res_args=() pkgs=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -f "$dir/AndroidManifest.xml" ] || continue
  # the old support library is there for its classes; androidx holds the same resources
  case $(basename "$dir") in com.android.support.*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res"); pkgs+=("$pkg")
  fi
done
# the app's own R packages beside com.selnenia.ddpsl
pkgs+=(com.selnenia.ddpsl.dghelper com.selnenia.ddgmobilesdk com.selnenia.ddgmobilesdk.ui
       com.selnenia.ddgmobilesdk.uiauth com.selnenia.ddgmobilesdk.lanrilor com.privenex.polarisoffice6)
extra=$(IFS=:; echo "${pkgs[*]}")
rdir=$target/generated-sources/r
rm -rf "$rdir"; mkdir -p "$rdir"
# the app's assets merged with the AARs' (pdfbox-android reads its cmaps and fonts from assets)
merged=$target/merged-assets
rm -rf "$merged"; mkdir -p "$merged"
for dir in "$aars"/*/assets "$top/src/main/assets"; do
  [ -d "$dir" ] && cp -r "$dir"/. "$merged"/
done
assets=(-A "$merged")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$rdir" --custom-package com.selnenia.ddpsl --extra-packages "$extra" \
  -F "$target/resources.ap_"
rm -f "$rdir/com/selnenia/ddpsl/Manifest.java"   # the tree holds its own Manifest
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$merged
android_resource_apk=$target/resources.ap_
android_custom_package=com.selnenia.ddpsl
PROPS
