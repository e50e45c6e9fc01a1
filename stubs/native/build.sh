#!/bin/sh
# Builds the native stand-ins stubs/native/*.c into lib<name>.so, one library per file.
# Usage: stubs/native/build.sh [output dir]   (default: target/native)
set -e
out=${1:-target/native}
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
here=$(dirname "$0")
mkdir -p "$out"
for source in "$here"/*.c; do
    name=$(basename "$source" .c)
    gcc -shared -fPIC -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -o "$out/lib$name.so" "$source"
done
