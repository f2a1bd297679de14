#!/usr/bin/env bash
# Makes the R classes and the resource apk (for Robolectric) with Debian's aapt.
# $1: the build directory. build/fetch-aars.sh unpacked the AARs (res/ folders) into .aar/.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$root/target}
gen=$out/generated-sources/r
apk=$out/cewefotowelt.ap_
mkdir -p "$gen" "$out/generated-resources/com/android/tools"
# the R packages the code imports besides the manifest's
pkgs=de.brilaro.cewe.applib.core:de.brilaro.cewe.applib.print:de.brilaro.cewe.applib.calendar
pkgs=$pkgs:de.brilaro.android.core:de.brilaro.android.sourcemanager:de.brilaro.android.filepicker
pkgs=$pkgs:de.brilaro.android.views:de.brilaro.cwDfmApi
res=(-S "$root/src/main/res")
for dir in "$root"/.aar/*/; do
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -F "$apk"
echo "android_resource_apk=$apk" > "$out/generated-resources/com/android/tools/test_config.properties"
