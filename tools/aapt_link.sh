#!/bin/bash
# aapt_link.sh MANIFEST APP_RES AARS_DIR OUT_DIR ANDROID_ALL_JAR
# Compiles the app's res/ together with every unpacked AAR's res/ with Debian aapt (v1)
# against framework-res.apk (API 29) plus a generated extension (public framework
# resources added after API 29, e.g. android:lStar), writes OUT_DIR/resources.ap_ and
# R.java for the app package and for every library package that has resources.
set -euo pipefail
MANIFEST=$1; APP_RES=$2; AARS=$3; OUT=$4; ANDROID_ALL=$5
FW=/usr/share/android-framework-res/framework-res.apk
TOOLS=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$OUT/gen" "$OUT/fwext/res"
# 1. framework extension apk (package "android", id 0x01), built once per android-all jar
if [ ! -f "$OUT/fwext/framework-ext.apk" ]; then
  python3 "$TOOLS/gen_framework_ext.py" "$ANDROID_ALL" "$FW" "$OUT/fwext/res" 2>"$OUT/fwext/gen.log"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$OUT/fwext/AndroidManifest.xml"
  aapt package -f -x -M "$OUT/fwext/AndroidManifest.xml" -S "$OUT/fwext/res" -F "$OUT/fwext/framework-ext.apk"
fi
# 2. library res dirs and packages
RES_ARGS=(-S "$APP_RES"); PKGS=()
for d in "$AARS"/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    name=$(basename "$d")
    python3 "$TOOLS/res_compat.py" "${d}res" "$OUT/res-compat/$name"
    RES_ARGS+=(-S "$OUT/res-compat/$name"); PKGS+=("$pkg")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$MANIFEST" "${RES_ARGS[@]}" \
  -I "$FW" -I "$OUT/fwext/framework-ext.apk" \
  -J "$OUT/gen" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_" 2> "$OUT/aapt.log" || { cat "$OUT/aapt.log" >&2; exit 1; }
echo "aapt: linked $(( ${#RES_ARGS[@]} / 2 )) res dirs, R for $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages"
