#!/usr/bin/env bash
# Run by the pom at generate-sources. Unpacks the AAR and apklib libraries that Maven copied into
# target/android-libs: their classes go to target/classes (androidx.test's to target/test-classes),
# an apklib's sources to target/generated-sources/apklib. Then Debian's aapt makes R.java for the
# app and for each library package, and target/resources.ap_, the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target U=target/android-unpacked
rm -rf "$U" "$T/generated-sources/r" "$T/generated-sources/apklib"
mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-sources/apklib"
res=() pkgs=()
for lib in "$T"/android-libs/*; do
  d="$U/$(basename "$lib")"
  unzip -q -o "$lib" -d "$d"
  case "$lib" in *monitor-*|*espresso-*) dest="$T/test-classes" ;; *) dest="$T/classes" ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
  [ -d "$d/src" ] && cp -r "$d/src/." "$T/generated-sources/apklib/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
# IcsLinearLayout narrows a method that LinearLayout made public: open it up.
sed -i 's/private boolean hasDividerBeforeChildAt/public boolean hasDividerBeforeChildAt/' \
  "$T/generated-sources/apklib/com/viewpagerindicator/IcsLinearLayout.java"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
