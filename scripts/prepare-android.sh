#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches Cordova's Android framework sources (npm), unpacks the
# AARs' classes into target/classes and links the app's and the AARs' resources with aapt into
# target/resources.ap_ (with src/main/assets and cordova.js) and the R classes (target/generated-sources/r).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r"

if [ ! -d "$T/cordova/package/framework/src" ]; then
  mkdir -p "$T/cordova"
  (cd "$T/cordova" && npm pack --silent cordova-android@12.0.1 >/dev/null && tar -xzmf cordova-android-12.0.1.tgz)
fi

# The start page's cordova.js comes with Cordova's framework.
rm -rf "$T/assets" && cp -r src/main/assets "$T/assets"
cp "$T/cordova/package/templates/project/assets/www/cordova.js" "$T/assets/www/"

aapt dump resources "$FW" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$T/framework-attrs.txt"

# aapt 10 reads neither the <id name=".."/> shorthand nor android: attrs newer than its framework.
FIX_VALUES=$(cat <<'PY'
import re, sys
known = set(open(sys.argv[1]).read().split())
for path in sys.argv[2:]:
    text = open(path, encoding='utf-8').read()
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    new = lambda m: m.group(1) not in known
    text = re.sub(r'<attr name="android:(\w+)"\s*/>',
                  lambda m: '<attr name="android_%s" format="float"/>' % m.group(1) if new(m) else m.group(0), text)
    text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: '' if new(m) else m.group(0), text)
    open(path, 'w', encoding='utf-8').write(text)
PY
)

res_args=()
pkgs=()
rm -rf "$T/aar-unpacked"
for aar in "$T"/aars/*.aar; do
  d="$T/aar-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$T/classes" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r python3 -c "$FIX_VALUES" "$T/framework-attrs.txt"
    res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(grep -m1 -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${res_args[@]}" -A "$T/assets" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
