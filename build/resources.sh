#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt: unpacks each AAR (classes into the class folders, res/ to aapt),
# mends the library resources that aapt v1 rejects, links them with src/main/res and writes the library R classes
# and Robolectric's test_config.properties. Argument: Maven's target folder.
set -euo pipefail
base=${APP_BASE:-$(cd "$(dirname "$0")/.." && pwd)}
target=$1
work=$target/aar-unpacked
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes" "$target/aar-test-classes"

unpack() { # aar, class folder
  local name dir
  name=$(basename "$1" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ] || [ ! -f "$jar" ]
  done
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/aar-test-classes"
done

# aapt v1 mends: <id/> tags, fraction dimens, formats on android: attrs, API 31+ folders
ids=$work/library-ids/values
mkdir -p "$ids"
echo '<resources>' > "$ids/ids.xml"
resdirs=()
packages=()
for dir in "$work"/*/; do
  [ -d "$dir/res" ] || continue
  rm -rf "$dir"/res/*-v31 "$dir"/res/*-v33 "$dir"/res/*-v34
  find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="(android:[A-Za-z]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<attr format="[^"]*" name="(android:[A-Za-z]+)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$dir/res" | sed -E 's#@\+?id/##' >> "$work/library-ids.txt" || true
  resdirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
sort -u "$work/library-ids.txt" | grep -vxFf <(grep -rhoE 'type="id" name="[^"]+"' "$base/src/main/res" 2>/dev/null | sed -E 's/.*name="([^"]+)"/\1/') \
  | sed 's#.*#  <item type="id" name="&"/>#' >> "$ids/ids.xml" || true
echo '</resources>' >> "$ids/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" -S "$work/library-ids" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
rm -f "$gen/net/lanlelio/vpn/R.java"   # the app's own R is the committed one

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=net.lanlelio.vpn
CONF
