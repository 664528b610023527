#!/usr/bin/env bash
# usage: aapt.sh <repository root> <dir of unpacked main AARs> <app module target dir>
# 1. Packages src/main/AndroidManifest.xml + src/main/res + the main AARs' res/ with Debian's aapt (v1)
#    into target/resources.ap_, and generates R.java for every AAR package (real ids matching that table).
# 2. Writes the test_config.properties that tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$1"            # repository root: src/main holds the manifest and res
AARS=$2             # dir with the unpacked main AARs (libs/target/aar)
T=$3                # the app module's target dir
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
for tool in aapt; do
  command -v $tool >/dev/null || { echo "aapt.sh: needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "aapt.sh: needs: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. resources
rm -rf "$T/aar-res" "$T/generated-sources/aapt" "$T/aapt-out"
mkdir -p "$T/aar-res" "$T/generated-sources/aapt" "$T/aapt-out"
S_ARGS=(); PKGS=()
for d in "$AARS"/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/aar-res/$n"
    S_ARGS+=(-S "$T/aar-res/$n")
  fi
done
# aapt v1 does not know the <id name=".."/> shorthand, nor android:lStar (API 31; framework-res.apk is API 29)
find "$T/aar-res" -name '*.xml' -path '*/values*' -exec sed -i \
  -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"/d' {} +
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
A_ARGS=(); [ -d src/main/assets ] && A_ARGS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -I "$FW" --extra-packages "$EXTRA" \
  -J "$T/aapt-out" -F "$T/resources.ap_"

# Library R classes only: the app's own R.java is hand-written (ids pinned by res/values/public.xml).
APP_DIR=${APP_PKG//.//}
cp -r "$T/aapt-out/." "$T/generated-sources/aapt/"
rm "$T/generated-sources/aapt/$APP_DIR/R.java"
# ... and must match the table aapt just built
ids() { # prints "class.field decimal" for each int field of an R.java
  sed -n -e 's/.*static final class \([A-Za-z_]*\).*/C \1/p' \
         -e 's/.*static \(final \)\?int \([A-Za-z0-9_]*\) *= *\(0x[0-9a-fA-F]*\|[0-9]*\);.*/F \2 \3/p' "$1" |
  while read -r k a b; do
    if [ "$k" = C ]; then cls=$a; else echo "$cls.$a $((b))"; fi
  done
}
bad=$(comm -23 <(ids "src/main/java/$APP_DIR/R.java" | sort) <(ids "$T/aapt-out/$APP_DIR/R.java" | sort))
if [ -n "$bad" ]; then
  echo "aapt.sh: src/main/java/$APP_DIR/R.java disagrees with aapt (pin these in res/values/public.xml):" >&2
  echo "$bad" >&2; exit 1
fi

# 2. Robolectric reads this from the test class path
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
