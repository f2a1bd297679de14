#!/usr/bin/env bash
# Builds libGoSnappy.so (stand-in for the native library of de.brilaro.snappy.go.GoSnappy) from
# GoSnappy.c over Debian's libsnappy. Needs gcc and libsnappy-dev. Usage: build-native.sh <output dir>
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:?output dir}"
mkdir -p "$out"
java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O2 -Wall \
  -I"$java_home/include" -I"$java_home/include/linux" \
  "$here/GoSnappy.c" -lsnappy -o "$out/libGoSnappy.so"
