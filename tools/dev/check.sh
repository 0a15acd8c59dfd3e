#!/usr/bin/env bash
# Developer's quick compile check without Maven (Java only):
#   tools/dev/check.sh NAME [extra source files...]
# compiles every built Java file (src/main/java less tools/excluded.txt, stubs/, the extra files), with
# placeholder resources for each R name that src/main/res lacks, into /tmp/check-NAME; errors in /tmp/check-NAME/errors.txt.
set -uo pipefail
cd "$(dirname "$0")/../.."
N=${1:?name}; shift; D=/tmp/check-$N; C=/work/devcache
rm -rf $D; mkdir -p $D/out $D/r $D/gen
grep -v '^\s*\(#\|$\)' tools/excluded.txt | sed 's|^|src/main/java/|' | sort -u > $D/excluded
{ find src/main/java -name '*.java' | sort | grep -vxF -f $D/excluded; [ -d stubs ] && find stubs -path stubs/server -prune -o -name '*.java' -print; for f in "$@"; do echo "$f"; done; } | sort -u > $D/files
python3 tools/dev/resgen.py $D/gen src/main/res $(cat $D/files) $(find src/main/java -name '*.kt')
S=(); for r in $C/aar-res/*; do S+=(-S $r); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $D/gen "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $D/r > $D/aapt.txt 2>&1 || { cat $D/aapt.txt; exit 1; }
javac -nowarn -Xmaxerrs 100000 -proc:none -encoding UTF-8 -d $D/out -cp "$(cat $C/cp.txt):$C/aarclasses" -sourcepath /nonexistent \
  $(cat $D/files) $D/r/com/zentatix/android/everycallcontrol/R.java > $D/errors.txt 2>&1
echo "$(wc -l < $D/files) files; $(grep -c ': error:' $D/errors.txt) errors in $(grep -oE '^[^ :]+\.java:[0-9]+: error' $D/errors.txt | cut -d: -f1 | sort -u | wc -l) files (see $D/errors.txt)"
