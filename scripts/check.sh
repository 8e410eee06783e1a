#!/bin/bash
# Developer check: compiles every main source with javac and lists the errors by file.
# Usage: bash scripts/check.sh [name]  -> target/check/<name>/errors.txt and by-file.txt
# Run `bash scripts/aapt.sh` first after resource changes.
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -q dependency:build-classpath -DincludeScope=compile -Dmdep.outputFile=target/cp.txt >/dev/null
DIR=target/check/${1:-all}; OUT=$DIR/classes; rm -rf $OUT; mkdir -p $OUT
find src/main/java stubs/java target/generated-sources/r -name '*.java' 2>/dev/null > $DIR/sources.txt
javac -nowarn -XDshould-stop.ifError=FLOW -Xmaxerrs 100000 -encoding UTF-8 -proc:none -d $OUT -cp "target/classes:$(cat target/cp.txt)" @$DIR/sources.txt > $DIR/errors.txt 2>&1
rm -rf $OUT
grep -oE '^[^ ]+\.java:[0-9]+: error' $DIR/errors.txt | cut -d: -f1 | sort | uniq -c | sort -rn > $DIR/by-file.txt
echo "$(grep -c ': error' $DIR/errors.txt) errors in $(wc -l < $DIR/by-file.txt) files; see $DIR/errors.txt and $DIR/by-file.txt"
