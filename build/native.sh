#!/usr/bin/env bash
# Builds each JNI stand-in stubs/native/<name>.c into <build dir>/native/lib<name>.so; the tests and runs
# load them through -Djava.library.path=<build dir>/native (surefire's argLine).
# Usage: build/native.sh <build dir> [java home, used when JAVA_HOME is not set]
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
JAVA_HOME=${JAVA_HOME:-${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
mkdir -p "$T/native"
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  so="$T/native/lib$(basename "$c" .c).so"
  if [ ! "$so" -nt "$c" ]; then
    gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$so" "$c"
  fi
done
