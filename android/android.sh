#!/bin/bash
# Android side of the build (android/pom.xml runs it):
# 1. fetches the AARs listed in aars.txt (one version each, no transitives) into ../target/aar, unpacks each
#    (classes.jar, res/) and rewrites aapt2's <id name="x"/> as <item type="id" name="x"/> for Debian's aapt (v1);
# 2. aapt over src/main and the libraries' res: R.java of the app packages -> target/generated/r (a source root),
#    every library's classes and R -> target/aar/android-libs.jar, resources -> target/resources.ap_;
# 3. writes com/android/tools/test_config.properties (target/generated/test-config, a test resource root) that
#    points Robolectric's binary resource mode at that apk, the manifest and the assets.
set -e
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
T=$ROOT/target; A=$T/aar; mkdir -p "$A"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGES="fi.selbenix.maggio.library.standalone fi.selbenix.common"
LIST=$(md5sum < "$ROOT/android/aars.txt")
if [ "$(cat "$A/.list" 2>/dev/null)" != "$LIST" ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version>'
    echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version><executions><execution>'
    echo "<phase>validate</phase><goals><goal>copy</goal></goals><configuration><outputDirectory>$A</outputDirectory>"
    echo '<overWriteReleases>true</overWriteReleases><artifactItems>'
    while IFS=: read -r g a v; do [ -n "$g" ] && echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><destFileName>$g.$a.aar</destFileName></artifactItem>"; done < "$ROOT/android/aars.txt"
    echo '</artifactItems></configuration></execution></executions></plugin></plugins></build></project>'; } > "$T/aars-pom.xml"
  rm -f "$A"/*.aar
  mvn -q -f "$T/aars-pom.xml" validate
  echo "$LIST" > "$A/.list"
fi
cd "$A"
RES=(); PKGS=""
for f in *.aar; do
  n="${f%.aar}"
  sum=$(md5sum < "$f")
  if [ "$(cat "$n/.md5" 2>/dev/null)" != "$sum" ]; then
    rm -rf "$n"; mkdir "$n"; (cd "$n" && unzip -qo "../$f") && echo "$sum" > "$n/.md5"
  fi
  [ -d "$n/res" ] && find "$n/res" -path '*/values*' -name '*.xml' -exec grep -l '<id name=' {} + 2>/dev/null |
    xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
  [ -f "$n/classes.jar" ] || (cd "$n" && jar cf classes.jar -C . AndroidManifest.xml)
  [ -d "$n/res" ] && RES+=(-S "$A/$n/res")
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)"
done
for p in $APP_PACKAGES; do PKGS="$PKGS:$p"; done
ASSETS=$ROOT/src/main/assets; [ -d "$ASSETS" ] || { ASSETS=$T/assets; mkdir -p "$ASSETS"; }
rm -rf "$T/r-src"; mkdir -p "$T/r-src"
aapt package -f -m --auto-add-overlay --no-version-vectors -I "$FRAMEWORK" -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${RES[@]}" -A "$ASSETS" --extra-packages "${PKGS#:}" -J "$T/r-src" -F "$T/resources.ap_"
# app packages' R: sources; libraries' R: compiled
rm -rf "$T/generated/r"; mkdir -p "$T/generated/r/fi" && mv "$T/r-src/fi/selbenix" "$T/generated/r/fi/"
rm -rf "$T/r-classes"; mkdir -p "$T/r-classes"
# one jar with every library's classes and R classes: the app module's single system-scope dependency
for f in *.aar; do n=${f%.aar}; [ -f "$n/classes.jar" ] && (cd "$T/r-classes" && unzip -qo "$A/$n/classes.jar" -x 'META-INF/MANIFEST.MF'); done
javac -nowarn -encoding UTF-8 -d "$T/r-classes" $(find "$T/r-src" -name R.java)
jar cf "$A/android-libs.jar" -C "$T/r-classes" .
C=$T/generated/test-config/com/android/tools; mkdir -p "$C"
cat > "$C/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_custom_package=fi.selbenix.maggio.library.standalone
PROPS
