#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: brings Capacitor's Android runtime from npm,
# puts the AARs' classes into target/classes, builds the R classes and the resource APK with
# Debian's aapt, merges the assets and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d $CAP ] || npm install --no-audit --no-fund
rm -rf $T/aar-x $T/gen $T/assets
mkdir -p $T/aar-x $T/gen $T/assets $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $aar .aar)
  unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do
    if [ -f $jar ]; then unzip -qo $jar -d $T/classes; fi
  done
  if [ -d $d/res ]; then
    # aapt 0.2 knows neither <id name="x"/> in values nor android:lStar (API 31).
    find $d/res -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' {} +
    res+=(-S $d/res)
  fi
  if [ -s $d/R.txt ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen --extra-packages $packages \
  -F $T/resources.ap_
# src/main/java/com/dorsara/pda/R.java is the app's own and keeps its ids.
rm $T/gen/com/dorsara/pda/R.java
cp -r $CAP/assets/. src/main/assets/. $T/assets/
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.dorsara.pda
EOF
