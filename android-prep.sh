#!/usr/bin/env bash
# Android build steps Maven has no plugin for. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied every AAR into target/aar-files/.
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes, so kotlinc, javac and surefire all see them
#  2. aapt: R.java for the app + every AAR package, and target/resources.ap_ (binary resources)
#  3. gcc: target/native/libnative-lib.so from src/main/c/*.c
#  4. target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:-$(cd "$(dirname "$0")" && pwd)}
T=${2:-$BASE/target}
JH=${3:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
AARS=$T/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.dormelio.sym

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# 0. unzip each AAR once into target/aars/<file name without .aar>/
rm -rf "$AARS"; mkdir -p "$AARS"
for a in "$T"/aar-files/*.aar; do
  n=$(basename "$a" .aar); mkdir -p "$AARS/$n"; unzip -qo "$a" -d "$AARS/$n"
done

# 0b. aapt 1 cannot read some aapt2-era forms found in AndroidX resources:
#   <id name="x"/>                              -> <item type="id" name="x"/>
#   <attr format="float" name="android:alpha"/> -> <attr name="android:alpha"/> (a use, not a redefinition)
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
  s{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<attr\b([^>]*)>}{ my $t=$1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; "<attr$t>" }ge;'

#   layouts that use @id/x before (or without) any @+id/x (material 1.4): aapt 1 wants @+id/x
find "$AARS" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's{="\@id/}{="\@+id/}g'

# 1. classes
mkdir -p "$T/classes"
for d in "$AARS"/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
done

# 2. resources
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$AARS"/*/; do
  [ -d "${d}res" ] && RES_ARGS+=(-S "${d}res")
  if [ -f "${d}AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    # only packages that declare resources need an R class
    if [ -n "$p" ] && [ -s "${d}R.txt" ]; then PKGS+=("$p"); fi
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=$T/merged-assets
mkdir -p "$T/generated-sources/r" "$ASSETS"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"
for d in "$AARS"/*/; do [ -d "${d}assets" ] && cp -rn "${d}assets/." "$ASSETS/"; done
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -A "$ASSETS" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --custom-package "$APP_PKG" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$T/resources.ap_"
{ set +x; } 2>/dev/null

# 3. JNI library
if ls "$BASE"/src/main/c/*.c >/dev/null 2>&1; then
  mkdir -p "$T/native"
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
      -o "$T/native/libnative-lib.so" "$BASE"/src/main/c/*.c
fi

# 4. Robolectric binary-resources config
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$ASSETS
android_custom_package=$APP_PKG
PROPS
echo "android-prep: ${#PKGS[@]} library R packages, resources at $T/resources.ap_"
