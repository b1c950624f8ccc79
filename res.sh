#!/bin/bash
# Unpacks the AAR dependencies and links all resources with Debian's aapt2 (R.java and target/resources.ap_).
set -e
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
T=target; rm -rf $T/aar-res; mkdir -p $T/compiled $T/generated-sources/r $T/aar-classes $T/test-classes
R=()
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n
  if [ ! -d $d ]; then mkdir -p $d; unzip -q -o $a -d $d
    [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/aar-classes -x 'META-INF/*' 2>/dev/null || true; fi
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    [ -f $T/compiled/$n.zip ] || $AAPT2 compile --dir $d/res -o $T/compiled/$n.zip; R+=(-R $T/compiled/$n.zip); fi
done
rm -f $T/compiled/app.zip; $AAPT2 compile --dir src/main/res -o $T/compiled/app.zip
$AAPT2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml -A src/main/assets \
  -o $T/resources.ap_ --java $T/generated-sources/r --auto-add-overlay "${R[@]}" -R $T/compiled/app.zip \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:com.bumptech.glide:cn.jzvd:com.google.android.material:androidx.recyclerview:androidx.transition:androidx.viewpager2:com.king.zxing
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.seltalia.wisdomclean
P
