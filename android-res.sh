#!/usr/bin/env bash
# Turns the project's AAR dependencies into something plain Maven + Robolectric can use:
#   - each AAR's classes.jar (and libs/*.jar) is unzipped into target/classes (main-scope AARs)
#     or target/test-classes (test-only AARs, e.g. androidx.test:monitor), so javac, kotlinc and
#     surefire see them (the output directory is always on Maven's class paths);
#   - aapt (Android 10, Debian) compiles src/main/res + every AAR's res/ against framework-res.apk
#     into target/android/resources.ap_ and writes R.java for the app package and for every AAR
#     package (--extra-packages), all with the same ids;
#   - writes com/android/tools/test_config.properties for Robolectric's binary resource mode;
#   - copies src/main/java, less the files named in build-excludes.txt (one path under src/main/java
#     a line, # comments), to target/generated-sources/app, the source root that kotlinc and javac compile.
# Inputs (env): BASEDIR, BUILD_DIR, FRAMEWORK_RES, FLAVOR (the product flavour, "" by default).
# AAR lists come from maven-dependency-plugin (target/android/aars-main.txt, aars-test.txt: one path
# per line, Maven resolution order).
set -euo pipefail

BASEDIR=${BASEDIR:-$(cd "$(dirname "$0")" && pwd)}
BUILD_DIR=${BUILD_DIR:-$BASEDIR/target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
FLAVOR=${FLAVOR:-}
AAPT=${AAPT:-aapt}
OUT=$BUILD_DIR/android
AARS=$OUT/aars
GEN=$BUILD_DIR/generated-sources/r
CLASSES=$BUILD_DIR/classes
TEST_CLASSES=$BUILD_DIR/test-classes
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
for f in "$OUT/aars-main.txt" "$OUT/aars-test.txt"; do
  [ -f "$f" ] || { echo "android-res.sh: $f missing (maven-dependency-plugin build-classpath must run first)" >&2; exit 1; }
done

# Read a list file written by build-classpath (entries separated by newlines; tolerate ':' too).
read_list() { tr ':' '\n' < "$1" | sed '/^\s*$/d'; }

mkdir -p "$AARS" "$GEN" "$CLASSES" "$TEST_CLASSES"

APP_SRC=$BUILD_DIR/generated-sources/app
rm -rf "$APP_SRC"; mkdir -p "$APP_SRC"
(cd "$BASEDIR/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
  | grep -vxF -f <(sed 's/#.*//;/^\s*$/d;s/\s*$//' "$BASEDIR/build-excludes.txt") \
  | (cd "$BASEDIR/src/main/java" && xargs cp --parents -t "$APP_SRC")

extract_only() { # $1 = aar file -> target/android/aars/<name>/
  local aar=$1 dir
  dir=$AARS/$(basename "$aar" .aar)
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    touch "$dir/.done"
  fi
}

extract() { # $1 = aar file, $2 = where its classes go
  local aar=$1 dest=$2 dir
  extract_only "$aar"
  dir=$AARS/$(basename "$aar" .aar)
  # classes.jar and libs/*.jar -> class output directory
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$dest" && jar xf "$j")
  done
  rm -rf "$dest/META-INF/MANIFEST.MF"
}

mapfile -t MAIN_AARS < <(read_list "$OUT/aars-main.txt")
mapfile -t ALL_AARS < <(read_list "$OUT/aars-test.txt")

# Class extraction is skipped when the AAR lists are unchanged since the last run (stamp).
STAMP=$OUT/.classes-stamp
if [ -f "$STAMP" ] && cat "$OUT/aars-main.txt" "$OUT/aars-test.txt" | cmp -s - "$STAMP" \
   && [ -f "$CLASSES/.aar-classes" ] && [ -f "$TEST_CLASSES/.aar-classes" ]; then
  DO_CLASSES=0
else
  DO_CLASSES=1
fi

RES_ARGS=()
PKGS=()
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")
for aar in "${MAIN_AARS[@]}"; do
  if [ $DO_CLASSES = 1 ]; then extract "$aar" "$CLASSES"; else extract_only "$aar"; fi
  dir=$AARS/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES_ARGS+=(-S "$dir/res")
  # library assets (e.g. the icon font) go into the resource APK with the app's own
  [ -d "$dir/assets" ] && ASSET_ARGS+=(-A "$dir/assets")
  # an R class is needed only for AARs whose code uses resources (non-empty R.txt) or that ship res/
  if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
for aar in "${ALL_AARS[@]}"; do
  case " ${MAIN_AARS[*]} " in *" $aar "*) continue;; esac
  [ $DO_CLASSES = 1 ] && extract "$aar" "$TEST_CLASSES"
done
if [ $DO_CLASSES = 1 ]; then
  touch "$CLASSES/.aar-classes" "$TEST_CLASSES/.aar-classes"
  cat "$OUT/aars-main.txt" "$OUT/aars-test.txt" > "$STAMP"
fi

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)

# assets: the app's, then each AAR's (first wins), merged into one folder for aapt -A
MERGED_ASSETS=$OUT/assets
rm -rf "$MERGED_ASSETS"; mkdir -p "$MERGED_ASSETS"
for dir in "$APP_ASSETS" $(for aar in "${MAIN_AARS[@]}"; do echo "$AARS/$(basename "$aar" .aar)/assets"; done); do
  [ -d "$dir" ] && cp -rn "$dir"/. "$MERGED_ASSETS"/
done
ASSET_ARGS=()
[ -n "$(ls -A "$MERGED_ASSETS")" ] && ASSET_ARGS=(-A "$MERGED_ASSETS")

rm -rf "$GEN"; mkdir -p "$GEN"
# -S order = priority: app res first, then AARs in Maven resolution order (dependents before deps).
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  -S "$APP_RES" "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

# BuildConfig, as the Android build would write it for this build and product flavour
VERSION_CODE=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
VERSION_NAME=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
mkdir -p "$GEN/${APP_PKG//.//}"
cat > "$GEN/${APP_PKG//.//}/BuildConfig.java" <<JAVA
package $APP_PKG;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$APP_PKG";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "$FLAVOR";
  public static final int VERSION_CODE = $VERSION_CODE;
  public static final String VERSION_NAME = "$VERSION_NAME";
}
JAVA

mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res.sh: ${#MAIN_AARS[@]} main AARs, $((${#ALL_AARS[@]}-${#MAIN_AARS[@]})) test AARs, R for $APP_PKG + $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages"
