#!/bin/bash
# Run from the pom (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars (main) and target/aars-test, their classes into target/classes (test-classes), then
# compiles the app's resources and assets with Debian's aapt (v1) into target/resources.ap_ and
# writes R.java for com.example and every library package that has resources.
# Usage: tools/aapt.sh <project basedir> <build dir>
set -euo pipefail
base=$1
build=$2
framework=/usr/share/android-framework-res/framework-res.apk

unpack() {   # unpack <dir of .aar files> <unpack root> <classes dir>
  mkdir -p "$2" "$3"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$2/$(basename "$f" .aar)
    rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
    done
  done
}
unpack "$build/aars" "$build/aar" "$build/classes"
# aapt v1 predates the <id name="x"/> shorthand: spell it <item type="id" .../>
find "$build/aar" -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
unpack "$build/aars-test" "$build/aar-test" "$build/test-classes"

gen=$build/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
res=(-S "$base/src/main/res")         # first -S wins on conflicts: the app's own res
pkgs=()
for d in "$build"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

# androidx.core names android:lStar (API 31), which Debian's framework-res (API 29) lacks: an
# include-only "android" package declares it under its real id (0x01010647) as a second -I.
shim=$build/framework-shim
mkdir -p "$shim/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$shim/AndroidManifest.xml"
cat > "$shim/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -F "$shim/shim.apk"

# the shim's longer attr table makes libandroidfw warn on each lookup: filtered
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" -I "$shim/shim.apk" \
  -J "$gen" --extra-packages "$extra" \
  -F "$build/resources.ap_" \
  2>&1 | { grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' || true; }
echo "aapt: R for ${#pkgs[@]} library packages, $(( ${#res[@]} / 2 )) res dirs -> $build/resources.ap_"
