#!/bin/bash
# Unpacks each AAR in ../target/aar into a folder of its name (classes.jar for the compiler, res/ for aapt).
set -e
cd "$(dirname "$0")/../target/aar"
for f in *.aar; do
  n="${f%.aar}"
  if [ ! -d "$n" ] || [ "$f" -nt "$n" ]; then rm -rf "$n"; mkdir "$n"; (cd "$n" && unzip -qo "../$f"); fi
  [ -f "$n/classes.jar" ] || (cd "$n" && zip -q classes.jar -r . -i 'nothing' 2>/dev/null || true)
done
