#!/bin/bash
# Android side of the build (run by android/pom.xml after the AARs are copied to ../target/aar):
# 1. unpacks each AAR into a folder of its name (classes.jar for the compiler, res/ for aapt) and rewrites
#    aapt2's <id name="x"/> in their values as <item type="id" name="x"/>, which Debian's aapt (v1) reads;
# 2. runs aapt over src/main (manifest, res) and the libraries' res: R.java of the app packages goes to
#    target/generated/r (a source root), the libraries' R classes with all their classes to target/aar/android-libs.jar, the resources to
#    target/resources.ap_;
# 3. writes com/android/tools/test_config.properties (target/generated/test-config, a test resource root),
#    which points Robolectric's binary resource mode at that apk, the manifest and the assets.
set -e
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
T=$ROOT/target; A=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGES="fi.selbenix.maggio.library.standalone fi.selbenix.common"
cd "$A"
RES=(); PKGS=""
for f in *.aar; do
  n="${f%.aar}"
  if [ ! -d "$n" ] || [ "$f" -nt "$n" ]; then
    rm -rf "$n"; mkdir "$n"; (cd "$n" && unzip -qo "../$f")
  fi
  [ -d "$n/res" ] && find "$n/res" -path '*/values*' -name '*.xml' -exec grep -l '<id name=' {} + 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
  [ -f "$n/classes.jar" ] || (cd "$n" && jar cf classes.jar -C . AndroidManifest.xml)
  [ -d "$n/res" ] && RES+=(-S "$A/$n/res")
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)"
done
for p in $APP_PACKAGES; do PKGS="$PKGS:$p"; done
ASSETS=$ROOT/src/main/assets; [ -d "$ASSETS" ] || { ASSETS=$T/assets; mkdir -p "$ASSETS"; }
rm -rf "$T/r-src" "$T/generated/r"; mkdir -p "$T/r-src" "$T/generated/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -I "$FRAMEWORK" -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${RES[@]}" -A "$ASSETS" --extra-packages "${PKGS#:}" -J "$T/r-src" -F "$T/resources.ap_"
# app packages' R: sources; libraries' R: compiled
(cd "$T/r-src" && mkdir -p "$T/generated/r/fi" && mv fi/selbenix "$T/generated/r/fi/")
rm -rf "$T/r-classes"; mkdir -p "$T/r-classes"
# one jar with every library's classes and R classes: the app module's single system-scope dependency
for n in */; do n=${n%/}; [ -f "$n/classes.jar" ] && (cd "$T/r-classes" && unzip -qo "$A/$n/classes.jar" -x 'META-INF/MANIFEST.MF'); done
javac -nowarn -encoding UTF-8 -d "$T/r-classes" $(find "$T/r-src" -name R.java)
jar cf "$A/android-libs.jar" -C "$T/r-classes" .
C=$T/generated/test-config/com/android/tools; mkdir -p "$C"
cat > "$C/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_custom_package=fi.selbenix.maggio.library.standalone
PROPS
