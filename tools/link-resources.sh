#!/usr/bin/env bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied to target/aar/{main,test}
# (classes into target/classes or target/test-classes; an apklib's sources into
# target/generated-sources/apklib) and links the app's resources with aapt,
# which writes R.java for the app and every AAR package, and target/resources.ap_ for Robolectric.
# Usage: tools/link-resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/generated-sources/apklib"
packages=()
res=()
for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar "$t/aar/$scope"/*.apklib; do
    [ -e "$aar" ] || continue
    dir=${aar%.*}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && { unzip -q -o "$jar" -d "$out" -x "META-INF/*" || [ $? -eq 11 ]; }
      done
      [ -d "$dir/src" ] && cp -r "$dir/src/." "$t/generated-sources/apklib/"
    fi
    if [ "$scope" = main ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages+=("$pkg")
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$extra" -I "$framework" -F "$t/resources.ap_"
