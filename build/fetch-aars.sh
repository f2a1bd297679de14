#!/usr/bin/env bash
# Fetches the AARs the build needs (the old Android support libraries, androidx.test:monitor) from Maven Central,
# unpacks them into .aar/<name>/ (res/ goes to aapt: build/aapt.sh) and joins their classes.jar into
# .aar/aar-classes.jar, which pom.xml puts on the class path.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
dest=$root/.aar
s=com.android.support
aars="$s:appcompat-v7 $s:support-compat $s:support-core-ui $s:support-core-utils $s:support-fragment $s:design
 $s:recyclerview-v7 $s:transition $s:cardview-v7 $s:coordinatorlayout $s:drawerlayout $s:viewpager $s:customview
 $s:swiperefreshlayout $s:loader $s:versionedparcelable $s:interpolator $s:cursoradapter $s:asynclayoutinflater
 $s:documentfile $s:localbroadcastmanager $s:print $s:slidingpanelayout $s:support-vector-drawable
 $s:animated-vector-drawable
 android.arch.lifecycle:runtime:1.1.1 android.arch.lifecycle:viewmodel:1.1.1 android.arch.lifecycle:livedata-core:1.1.1
 android.arch.core:runtime:1.1.1 androidx.test:monitor:1.7.2 com.jakewharton:butterknife:8.8.1
 com.github.clans:fab:1.6.4"
# done already for this list?
mkdir -p "$dest"
[ -f "$dest/aar-classes.jar" ] && [ "$(cat "$dest/list" 2>/dev/null)" = "$aars" ] && exit 0
rm -rf "$dest/classes" && mkdir -p "$dest/classes"
for ga in $aars; do
  IFS=: read -r g a v <<< "$ga"
  v=${v:-28.0.0}
  aar=$HOME/.m2/repository/${g//.//}/$a/$v/$a-$v.aar
  [ -f "$aar" ] || mvn -q -B dependency:get -Dartifact="$g:$a:$v:aar" -Dtransitive=false
  rm -rf "$dest/$a" && mkdir -p "$dest/$a" && (cd "$dest/$a" && unzip -q -o "$aar")
  (cd "$dest/classes" && unzip -q -o "$dest/$a/classes.jar" -x 'META-INF/*')
done
(cd "$dest/classes" && jar cf "$dest/aar-classes.jar" .)
echo "$aars" > "$dest/list"
