#!/bin/bash
# Android resource step for a plain-Maven build (run by exec-maven-plugin in generate-sources).
#   tools/aapt-build.sh BASEDIR BUILD_DIR JAVA_HOME [extra aapt args, e.g. -0 txt]
# In : BUILD_DIR/aars/*.aar            (dependency:copy-dependencies, includeTypes=aar)
# Out: BUILD_DIR/aars/<aar-name>/      each AAR unpacked
#      BUILD_DIR/classes/              every AAR's classes.jar (and libs/*.jar) unpacked
#      BUILD_DIR/generated-sources/r/  R.java for the app package and every AAR package
#      BUILD_DIR/app.ap_               compiled resources + assets, read by Robolectric
set -euo pipefail
base=$1 out=$2 jar=$3/bin/jar
shift 3
aapt=${AAPT:-aapt}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

mkdir -p "$out/classes" "$out/generated-sources/r"
res=() pkgs=()
for aar in "$out"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && "$jar" xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$out/classes" && "$jar" xf "$j"); fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi

# App res first (it wins), then the AARs' res; one run gives R.java and app.ap_ with the same ids.
"$aapt" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$out/generated-sources/r" \
  -F "$out/app.ap_" "$@"
