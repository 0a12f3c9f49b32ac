#!/usr/bin/env bash
# Builds each stubs/native/<name>.c into <out>/lib<name>.so for the JVM's java.library.path.
# Usage: build.sh <java.home> <out>
set -euo pipefail
jdk=$1 out=$2
mkdir -p "$out"
for c in "$(dirname "$0")"/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
      -o "$out/lib$(basename "$c" .c).so" "$c" -lm
done
