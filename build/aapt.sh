#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root. Unpacks the AARs that Maven copied to
# target/aar and puts their classes beside the app's, as an APK would; links the app's, Capacitor's and
# the libraries' resources and assets with aapt into the resource package that Robolectric reads, with R
# classes for the library packages; and tells Robolectric where the manifest and that package are.
set -euo pipefail
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f $j ] && unzip -qo $j -d $t/classes
  done
  if [ -d $d/res ]; then
    # aapt v1 does not know the <id name="…"/> shorthand.
    sed -i 's|<id name=|<item type="id" name=|g' $d/res/values/values.xml 2>/dev/null || true
    res+=(-S $d/res)
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  # androidx.viewpager's R is committed with the app.
  if [ -s $d/R.txt ] && [ $p != androidx.viewpager ]; then pkgs+=:$p; fi
done
(cd $t/framework && rm -f ../framework.apk && zip -q ../framework.apk AndroidManifest.xml resources.arsc)
aapt package -f --auto-add-overlay --non-constant-id -m -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A $cap/assets -I $t/framework.apk -F $t/resources.ap_ \
  -J $t/generated-sources/r --extra-packages $pkgs
# The app's own R is committed with its ids; public.xml pins what ships to them.
rm $t/generated-sources/r/com/solvonex/mobile/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.solvonex.mobile\n' \
  $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
