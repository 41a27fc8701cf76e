#!/bin/bash
# Makes what the Android Gradle plugin would: R classes and the resource apk (Debian's aapt2 against
# framework-res.apk), the AAR classes on the class path (unpacked into target/classes) and the
# test_config.properties through which Robolectric finds the manifest, assets and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/res-compiled $T/generated-sources/r $T/aar
mkdir -p $T/aar $T/res-compiled $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
libs=()
packages=unnamed
for file in $T/aars/*.aar; do
    name=$(basename "$file" .aar)
    aar=$T/aar/$name
    unzip -qo "$file" -d "$aar"
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        aapt2 compile --dir "$aar/res" -o $T/res-compiled/$name.zip
        libs+=(-R $T/res-compiled/$name.zip)
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
done
aapt2 compile --dir src/main/res -o $T/res-compiled/app.zip
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${libs[@]}" -R $T/res-compiled/app.zip -A src/main/assets \
    --java $T/generated-sources/r --extra-packages "$packages" -o $T/app.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.zaldeno.core
EOF
