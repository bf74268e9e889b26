#!/usr/bin/env bash
# Stand-in build (see README): compiles the Java stand-ins of stubs/java into $2/stubs and the
# forwarding libraries libcpkjni.so, libukeyjni.so, libtcardjni.so, libscardjni.so and
# libskeyjni.so into $2/native, against the JDK in $1. Maven runs it before the tests.
set -euo pipefail
jdk=$1 out=$2 here=$(dirname "$0")
mkdir -p "$out/stubs" "$out/native"
"$jdk/bin/javac" -encoding UTF-8 -d "$out/stubs" "$here"/java/*.java
cc=(gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux")
"${cc[@]}" -o "$out/native/libcpkjni.so" "$here/cpkjni.c"
for device in UKey TCard SCard SKey; do
    "${cc[@]}" -DDEVICE="$device" -o "$out/native/lib${device,,}jni.so" "$here/devicejni.c"
done
