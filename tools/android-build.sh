#!/usr/bin/env bash
# Build step run by Maven at generate-sources:
# 1. assembles the sources that are in the build (src/main/java and stubs/, less tools/excluded.txt and the
#    server stand-in stubs/server, which runs on its own) in target/build-src;
# 2. unpacks the AARs' classes onto the class path and links the app's and the AARs' resources with aapt
#    into R (final ids) and target/res.apk;
# 3. writes Robolectric's test_config.properties.
set -euo pipefail
T=target
rm -rf $T/build-src $T/aar-res $T/aar $T/generated-sources/r
mkdir -p $T/build-src $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r

grep -v '^\s*\(#\|$\)' tools/excluded.txt | sed 's/\s*$//' | sort -u > $T/excluded.sorted
for root in src/main/java stubs; do
  [ -d $root ] || continue
  (cd $root && find . -path ./server -prune -o -type f \( -name '*.java' -o -name '*.kt' \) -print | sed 's|^\./||') | sort | while read -r f; do
    if [ $root = src/main/java ] && grep -qxF "$f" $T/excluded.sorted; then continue; fi
    mkdir -p "$T/build-src/$(dirname "$f")"; cp "$root/$f" "$T/build-src/$f"
  done
done

S=(); P=()
for f in $T/aar-files/*.aar; do
  n=$(basename $f .aar); d=$T/aar/$n; mkdir -p $d; unzip -qo $f -d $d
  if [ -f $d/classes.jar ]; then (cd $T/classes && unzip -qo ../../$d/classes.jar); fi
  if [ -d $d/res ]; then cp -r $d/res $T/aar-res/$n; S+=(-S $T/aar-res/$n); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
find $T/aar-res -path '*values*' -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/res.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/res.apk
android_custom_package=com.zentatix.android.everycallcontrol
EOT
