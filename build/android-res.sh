#!/usr/bin/env bash
# Android resource step for the Maven build (run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied the AARs to target/aar/main and target/aar/test).
#
#  1. explodes every AAR; its classes.jar (+ libs/*.jar) is unzipped into target/classes
#     (test-scope AARs: target/test-classes), so kotlinc, javac and surefire see them;
#  2. copies each AAR's res/ into target/aar/res/<aar>, with three textual fixes that
#     Debian's aapt (aapt1, API 29 framework) needs -- see FILTERS below;
#  3. runs aapt once: R.java for the app package and for every AAR package that has an
#     R.txt (--extra-packages), all with the ids of the one merged table, and the
#     resources APK target/resources.ap_ that Robolectric loads (binary resources);
#  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
#
# usage: android-res.sh <basedir> <app package> [more R packages, a:b:c]     (env: AAPT, ANDROID_JAR)
set -euo pipefail

BASE=$(cd "${1:?basedir}" && pwd)
APP_PKG=${2:?app package}
MORE_PKGS=${3:-}
AAPT=${AAPT:-aapt}
ANDROID_JAR=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}
T=$BASE/target
X=$T/aar/exploded

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$ANDROID_JAR" ] || { echo "android-res.sh: $ANDROID_JAR missing: apt-get install -y android-framework-res" >&2; exit 1; }

if command -v unzip >/dev/null; then
  unz() { unzip -qo "$1" -d "$2"; }
else # JDK fallback (slower)
  unz() { mkdir -p "$2"; (cd "$2" && jar xf "$1"); }
fi

rm -rf "$X" "$T/aar/res" "$T/aar/assets" "$T/generated-sources/r" "$T/generated-test-sources/r"
mkdir -p "$X" "$T/aar/res" "$T/aar/assets" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-test-sources/r"

# Fonts named in build/fonts.txt, copied from the machine's fonts (nothing drawn or fetched):
# a bare name becomes R.font.<name>, a path (with a /) an asset at that path.
FONTS=$T/res-fonts; rm -rf "$FONTS"; mkdir -p "$FONTS/font"
sed -e 's/#.*//' -e '/^[[:space:]]*$/d' "$BASE/build/fonts.txt" | while read -r name file; do
  case $name in
    */*) mkdir -p "$(dirname "$T/aar/assets/$name")"; cp "/usr/share/fonts/truetype/dejavu/$file" "$T/aar/assets/$name" ;;
    *) cp "/usr/share/fonts/truetype/dejavu/$file" "$FONTS/font/$name.ttf" ;;
  esac
done

RES_ARGS=(-S "$FONTS")   # -S dirs, app first (the first -S wins on a name clash)
MAIN_PKGS=()       # AAR packages whose code reads an R class (non-empty R.txt)
TEST_PKGS=()
for scope in main test; do
  classes=$T/classes; [ "$scope" = test ] && classes=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); d=$X/$name
    unz "$aar" "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unz "$jar" "$classes"; fi
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -s "$d/R.txt" ]; then
      if [ "$scope" = main ]; then MAIN_PKGS+=("$pkg"); else TEST_PKGS+=("$pkg"); fi
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$T/aar/res/$name"
      RES_ARGS+=(-S "$T/aar/res/$name")
    fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/aar/assets/"; fi
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
if [ -d "$BASE/src/main/assets" ]; then cp -r "$BASE/src/main/assets/." "$T/aar/assets/"; fi

# FILTERS: what aapt1 rejects in AAR resources written for aapt2.
#  a) <id name="x"/>                      -> <item type="id" name="x"/>   (aapt1: "Found tag id where item is expected")
#  b) <attr format=".." name="android:x"/> -> <attr name="android:x"/>    (aapt1: "Attribute android:x has already been defined")
#  c) <attr name="android:lStar"/> dropped (API 31 attribute, unknown to the API-29 framework-res.apk);
#     R.styleable.ColorStateListItem_android_lStar is put back below, as an alias.
find "$T/aar/res" -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"[[:space:]]*/>#<attr name="\1"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +

#  d) layouts that name an id before it is declared (aapt2 allows it): "@id/x" -> "@+id/x"
#     (material 1.4.0's material_timepicker_dialog.xml)
find "$T/aar/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

# The APK's manifest (Robolectric reads the manifest inside the APK, not android_merged_manifest):
# the app's, plus the <application> children of test-scope AAR manifests, e.g. ui-test-manifest's
# androidx.activity.ComponentActivity that createComposeRule() launches. No other manifest merging.
MANIFEST=$T/aar/AndroidManifest.xml
{
  sed '/<\/application>/,$d' "$BASE/src/main/AndroidManifest.xml"
  for m in "$X"/*/AndroidManifest.xml; do
    [[ -e "$T/aar/test/$(basename "$(dirname "$m")").aar" ]] || continue
    awk '/<application[^>]*\/>/ { next }
         /<application/ { on = 1; next }
         /<\/application>/ { on = 0 }
         on' "$m"
  done
  sed -n '/<\/application>/,$p' "$BASE/src/main/AndroidManifest.xml"
} | sed "s/\${applicationId}/$APP_PKG/g" > "$MANIFEST"

join() { local IFS=:; echo "$*"; }
ALL_PKGS=$(join ${MORE_PKGS//:/ } "${MAIN_PKGS[@]}" "${TEST_PKGS[@]}")
ASSETS=(); if [ -n "$(ls -A "$T/aar/assets")" ]; then ASSETS=(-A "$T/aar/assets"); fi

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$ANDROID_JAR" \
  --custom-package "$APP_PKG" --extra-packages "$ALL_PKGS" \
  --output-text-symbols "$T/aar" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# R classes of test-only AARs are compiled with the tests.
for pkg in "${TEST_PKGS[@]}"; do
  rel=${pkg//.//}
  mkdir -p "$T/generated-test-sources/r/$rel"
  mv "$T/generated-sources/r/$rel/R.java" "$T/generated-test-sources/r/$rel/R.java"
done

# Alias for the dropped android:lStar (filter c): androidx.core reads it on API >= 31.
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's/^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +

# List R fields that an AAR's R.txt names but the merged table lacks: mostly stale transitive
# entries of old AARs, harmless unless their code reads them (then: NoSuchFieldError at run time).
awk 'FNR==NR { have[$2" "$3]=1; next } !(($2" "$3) in have) && $3 != "ColorStateListItem_android_lStar" { f=FILENAME; sub(/.*\/exploded\//, "", f); print f": "$2" "$3 }' \
  "$T/aar/R.txt" "$X"/*/R.txt | sort -u > "$T/aar/r-missing.txt"
if [ -s "$T/aar/r-missing.txt" ]; then
  echo "android-res.sh: note: $(wc -l < "$T/aar/r-missing.txt") R.txt entries of AARs are not in the merged table: target/aar/r-missing.txt"
fi

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: $(ls "$T/aar/main"/*.aar "$T/aar/test"/*.aar 2>/dev/null | wc -l) AARs, $(( ${#RES_ARGS[@]} / 2 )) res dirs, R for $APP_PKG + ${#MAIN_PKGS[@]} + ${#TEST_PKGS[@]} packages -> $T/resources.ap_"
