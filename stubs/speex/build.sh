#!/bin/sh
# Builds the JNI shim (stand-in for Speex.java's native library) as OUTDIR/libspeex.so.
# Usage: build.sh OUTDIR
set -e
OUTDIR="$1"
if [ -z "$OUTDIR" ]; then
	echo "usage: $0 OUTDIR" >&2
	exit 2
fi
HERE=$(cd "$(dirname "$0")" && pwd)
JDK=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$OUTDIR"
gcc -shared -fPIC -O2 -Wall \
	-I"$JDK/include" -I"$JDK/include/linux" \
	-o "$OUTDIR/libspeex.so" "$HERE/speex_jni.c" -lspeex
