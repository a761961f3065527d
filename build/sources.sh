#!/usr/bin/env bash
# Copies src/main/java into target/java, less the first commit's files that are not in the build yet
# (excluded-sources.txt: one repo-relative path a line, '#' comments). The build compiles target/java.
# usage: sources.sh <basedir>
set -euo pipefail
cd "${1:?basedir}"
OUT=target/java
# Classes of files that left the build must not linger on the class path (android-res.sh puts the
# libraries' classes back into target/classes on every build).
rm -rf "$OUT" target/classes; mkdir -p "$OUT"
find src/main/java -type f | sort \
  | grep -vxF -f <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' excluded-sources.txt) \
  | sed 's#^src/main/java/##' > target/java-sources.txt
tar -C src/main/java -cf - -T target/java-sources.txt | tar -C "$OUT" -xf -
echo "sources.sh: $(wc -l < target/java-sources.txt) source files -> $OUT"
