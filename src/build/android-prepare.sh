#!/bin/bash
# Called by the build (maven-antrun-plugin, phase generate-sources) after
# maven-dependency-plugin copied the AARs to <build-dir>/aar/main/*.aar (compile scope)
# and <build-dir>/aar/test/*.aar (test-only scope).
#  1. unpacks each AAR to <build-dir>/aar/{main,test}/<groupId>.<artifactId>/
#  2. extracts each AAR's classes.jar and libs/*.jar into <build-dir>/classes (main)
#     or <build-dir>/test-classes (test), so they are on the compile and test class paths
#  3. runs Debian's aapt (v1) over src/main/res and every main AAR's res/: writes R.java
#     for the app package and for each AAR package with resources
#     (<build-dir>/generated-sources/r) and the resource APK (<build-dir>/resources.ap_),
#     which also carries src/main/assets (aapt -A)
# usage: android-prepare.sh <basedir> <build-dir>
set -euo pipefail
base=$1
target=$2

unpack() {  # <scope-dir> <classes-dir>
  local dir=$1 classes=$2 aar d j
  mkdir -p "$classes"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
args=(package -f -m --auto-add-overlay --no-version-vectors
      -M "$base/src/main/AndroidManifest.xml" --custom-package com.fennoria
      -I /usr/share/android-framework-res/framework-res.apk
      -S "$base/src/main/res")
if [ -d "$base/src/main/assets" ]; then args+=(-A "$base/src/main/assets"); fi
pkgs=()
for d in "$target"/aar/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
args+=(--extra-packages "$extra" -J "$gen" -F "$target/resources.ap_")
exec /usr/bin/aapt "${args[@]}"
