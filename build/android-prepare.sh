#!/usr/bin/env bash
# Puts the support library's AARs on the class paths and makes R and the resource table with aapt.
# Run by Maven in generate-sources: build/android-prepare.sh TARGET_DIR FRAMEWORK_RES_APK
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$1"
mkdir -p classes test-classes generated-sources/r
res=()
for kind in main test; do
  out=classes
  [ "$kind" = test ] && out=test-classes
  for aar in aar/$kind/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*'; fi
    done
    if [ "$kind" = main ] && [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  done
done
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" -I "$2" \
  -S "$top/src/main/res" "${res[@]}" \
  --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.design:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:com.simplecityapps.recyclerview_fastscroll \
  -J generated-sources/r -F resources.ap_
