#!/usr/bin/env bash
# Compiles the app's res/ (src/main/res, optional) together with the res/ of every AAR on the test class path
# using Debian's aapt (v1) against /usr/share/android-framework-res/framework-res.apk.
# Outputs: target/aapt/resources.ap_ (binary resource table + compiled XML), target/aapt/gen/**/R.java for the
# app package and every library package, and target/generated-test-resources/com/android/tools/test_config.properties
# for Robolectric's binary-resources mode.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
OUT=$ROOT/target/aapt
APP_PKG=${APP_PKG:-com.garmenix.printer.agent}
FRAMEWORK=${FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=${MANIFEST:-$ROOT/src/main/AndroidManifest.xml}
APP_RES=${APP_RES:-$ROOT/src/main/res}
rm -rf "$OUT"; mkdir -p "$OUT/libs" "$OUT/gen"
ASSETS=$ROOT/src/main/assets
mvn -B -q dependency:list -DincludeScope=test -DoutputAbsoluteArtifactFilename=true -DoutputFile="$OUT/deps.txt" >/dev/null
S_ARGS=(); PKGS=()
[ -d "$APP_RES" ] && S_ARGS+=(-S "$APP_RES")
# dependency:list is in resolution order (direct first), which is also a sensible override order
for jar in $(grep -oE '/[^ ]+\.jar$' "$OUT/deps.txt"); do
  aar="${jar%.jar}.aar"; name=$(basename "${jar%.jar}")
  [ -f "$aar" ] || continue   # a plain jar
  d="$OUT/libs/$name"; mkdir -p "$d"
  unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    pkg=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    S_ARGS+=(-S "$d/res"); PKGS+=("$pkg")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
LIBRES=(); for ((i=0;i<${#S_ARGS[@]};i+=2)); do [ "${S_ARGS[i+1]}" != "$APP_RES" ] && LIBRES+=("${S_ARGS[i+1]}"); done
aapt dump resources "$FRAMEWORK" 2>/dev/null | grep -oE 'spec resource 0x0101[0-9a-f]+ android:attr/[A-Za-z0-9_]+' | sed 's#.*android:attr/##' | sort -u > "$OUT/framework-attrs.txt"
# the manifest as Gradle's merger would hand it on (placeholders filled in), less the attributes newer than framework-res
sed "s/\${applicationId}/$APP_PKG/g" "$MANIFEST" | python3 -c 'import re,sys; fw=set(open(sys.argv[1]).read().split()); sys.stdout.write(re.sub(r"\s+android:(\w+)=\"[^\"]*\"", lambda m: m.group(0) if m.group(1) in fw else "", sys.stdin.read()))' "$OUT/framework-attrs.txt" > "$OUT/AndroidManifest.xml"
MANIFEST=$OUT/AndroidManifest.xml
AAPT_OUT="$OUT" python3 "$ROOT/tools/aapt1-fixres.py" "$OUT/framework-attrs.txt" "${LIBRES[@]}"
echo "aapt-res: ${#PKGS[@]} libraries with resources: ${PKGS[*]}"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${S_ARGS[@]}" -I "$FRAMEWORK" \
  --custom-package "$APP_PKG" --extra-packages "$EXTRA" \
  -A "$ASSETS" -J "$OUT/gen" -F "$OUT/resources.ap_" ${AAPT_EXTRA:-} > "$OUT/aapt.log" 2>&1 || { grep -v 'has no default translation' "$OUT/aapt.log" | tail -40 >&2; echo "aapt-res: aapt failed" >&2; exit 1; }
ANDROID_ALL=$(grep -oE '/[^ ]+/android-all-[^ ]+\.jar' "$OUT/deps.txt" | head -1)
python3 "$ROOT/tools/aapt1-patch-r.py" "$OUT/gen" "$OUT/dropped-styleable-attrs.txt" "$ANDROID_ALL"
# the app's own R stays the committed src/main/java/.../R.java (ids pinned by res/values/public.xml); keep only library R classes
rm -rf "$OUT/gen/${APP_PKG//.//}/R.java"
mkdir -p "$ROOT/target/generated-test-resources/com/android/tools"
cat > "$ROOT/target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$ASSETS
android_custom_package=$APP_PKG
PROPS
echo "aapt-res: wrote $OUT/resources.ap_ and $(find "$OUT/gen" -name R.java | wc -l) R.java files"
