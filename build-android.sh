#!/usr/bin/env bash
# Unpacks the AAR dependencies into the class folders, makes R and the resources apk with
# Debian's aapt, and writes the config file Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar/unpacked $t/generated-sources/aapt
mkdir -p $t/classes $t/test-classes $t/generated-sources/aapt $t/generated-test-resources/robolectric/com/android/tools
res=() packages=()
for kind in main test; do
  classes=$t/classes; [ $kind = test ] && classes=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d $classes || true
    done
    rm -f $classes/META-INF/MANIFEST.MF
    if [ $kind = main ]; then
      [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt \
  -F $t/resources.ap_ --extra-packages "$extra"
# The committed de/galnetra/android/Manifest.java is the one compiled.
find $t/generated-sources/aapt -name Manifest.java -delete
cat > $t/generated-test-resources/robolectric/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=de.galnetra.android
PROPS
