#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs, run aapt, build the JNI library.
# Usage: android.sh <target dir> <aapt> <framework-res.apk> <java.home>
set -euo pipefail
T=$1; AAPT=$2; FRAMEWORK=$3; JHOME=$4
ROOT=$(cd "$(dirname "$0")/.." && pwd)

# 1. AARs: classes into target/classes (on every class path), res dirs and packages for aapt
rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/classes"
RES_ARGS=(); PKGS=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$T/classes" && unzip -qo "$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    PKGS+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
rm -rf "$T/classes/META-INF"

# 2. aapt: R classes and the resource apk Robolectric reads
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
ASSETS=(); [ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$ROOT/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.apk"

# 3. JNI library
mkdir -p "$T/native"
if compgen -G "$ROOT/src/main/c/*.c" > /dev/null; then
  gcc -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" \
    -o "$T/native/libdalrotec-lib.so" "$ROOT"/src/main/c/*.c
fi
