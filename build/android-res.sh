#!/usr/bin/env bash
# Robolectric 4.18.1 (DefaultManifestFactory) reads only android_resource_apk,
# android_merged_manifest and android_custom_package; assets must be in the APK (-A).
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies
# has copied every AAR to target/aars/<scope>/.
#  - unpacks each AAR, puts its classes.jar (+ libs/*.jar) into target/classes
#    (test-scope AARs, e.g. androidx.test:monitor, into target/test-classes)
#  - runs aapt over app res + all library res: R.java for the app and every
#    library package, and a resource APK for Robolectric
#  - writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:-$(pwd)}
T=${2:-$BASE/target}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=${APP_PKG:-com.selrora.minis}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/merged-assets"

extract_classes() { # $1 = unpacked aar dir, $2 = class output dir
  local d=$1 out=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$out"
  done
}

RES_ARGS=(-S "$APP_RES")
PKGS=()
for scope in compile provided system runtime test; do
  for aar in "$T/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d=$T/aar/$name
    unzip -qo "$aar" -d "$d"
    if [ "$scope" = test ]; then
      extract_classes "$d" "$T/test-classes"
      continue
    fi
    extract_classes "$d" "$T/classes"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      RES_ARGS+=(-S "$d/res")
    fi
    # every library whose R.txt is non-empty gets an R class (as AGP does)
    if [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/merged-assets/"; fi
  done
done
if [ -d "$APP_ASSETS" ]; then cp -r "$APP_ASSETS/." "$T/merged-assets/"; fi

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  -A "$T/merged-assets" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PKG
PROPS
rm -rf "$T/aars"   # copy-dependencies never prunes: re-copied fresh on each run
echo "android-res: ${#PKGS[@]} library packages, R.java in target/generated-sources/r, APK target/resources.ap_"
