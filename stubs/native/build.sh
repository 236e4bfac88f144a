#!/bin/sh
# Builds the hardware stand-ins (JNI libraries in C) of stubs/native into the folder $2, with the JDK at $1.
set -e
jdk="$1"
out="$2"
src="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$out"
build()
{
    lib="$1"
    shift
    gcc -shared -fPIC -O2 -Wall -D_FILE_OFFSET_BITS=64 -I"$jdk/include" -I"$jdk/include/linux" \
        -o "$out/lib$lib.so" "$@" -lpthread
}
build AHCI "$src/AHCI.c" "$src/atadisk.c"
build SCSI "$src/SCSI.c" "$src/atadisk.c"
build IDEBridge "$src/IDEBridge.c" "$src/atadisk.c"
build GPIO "$src/GPIO.c"
