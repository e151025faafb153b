#!/usr/bin/env bash
# Заглушка (stand-in): собирает JNI-мост bridge.c во все имена файлов, которые ищут загрузчики
# библиотек bicr5, cms80 и icetoken (amd64 берет имена с _64, aarch64 - без суффикса).
# Использование: build.sh КАТАЛОГ_ВЫВОДА [JAVA_HOME]
set -euo pipefail
out="${1:-target/native}"
jdk="${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}"
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" "$here/bridge.c" -o "$out/libbicr5.so"
for name in libbicr5_64 libcms80 libcms80_64 libicetoken libicetoken_64; do
    cp "$out/libbicr5.so" "$out/$name.so"
done
