#!/usr/bin/env bash
# Builds the sound-engine stand-in (stubs/engine.c) into the vendor libraries' names:
#   bash stubs/engine.sh OUT_DIR JDK_HOME
set -e
out="$1"; jdk="$2"; src=$(cd "$(dirname "$0")" && pwd)/engine.c
mkdir -p "$out"
inc="-I$jdk/include -I$jdk/include/linux"
gcc -shared -fPIC -O2 $inc -DHISTEN "$src" -o "$out/libhisten.so"
gcc -shared -fPIC -O2 $inc -DREVERB "$src" -o "$out/libRalnenixReverb.so"
for lib in securec NE10; do gcc -shared -fPIC -x c /dev/null -o "$out/lib$lib.so"; done
