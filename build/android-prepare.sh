#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs (classes into target/classes,
# resources for aapt), fetches Cordova's framework from npm, builds assets/www.zip from src/main/www
# and copies src/main/www to assets/www (the launch URL that a failed unpack falls back on),
# makes R and the resource package with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/cordova $T/assets

res_args=()
packages=com.zalrevio.library_qrcode:com.zalrevio.library_photo:me.alnerix.imaging
for aar in $T/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d $T/classes; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done

if [ ! -d $T/cordova/package/framework/src ]; then
    (cd $T/cordova && npm pack --silent cordova-android@8.1.0 >/dev/null && tar xzf cordova-android-8.1.0.tgz)
fi

rm -rf $T/assets && mkdir -p $T/assets
cp -r src/main/assets/. $T/assets/
cp -r src/main/www $T/assets/www
(cd src/main/www && python3 -m zipfile -c "../../../$T/assets/www.zip" *)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$packages"

base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/$T/assets
android_resource_apk=$base/$T/resources.ap_
android_custom_package=com.zalrevio.app
PROPS
