#!/bin/bash
# Links the app's resources with the unpacked AARs' resources through Debian's aapt:
# writes R for the app and every library package, the resource apk, and Robolectric's test config.
set -e
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-res $T/generated-sources $T/test-classes/com/android/tools
exec 9>$T/.aapt.lock
flock 9
# Maven copies the AARs; each is unpacked once beside its file
for f in $T/aar/*.aar; do
    [ -d "${f%.aar}" ] || unzip -qo "$f" -d "${f%.aar}"
done
RES_ARGS=()
PACKAGES=com.valrorio.meridian:font.icon
for d in $T/aar/*/; do
    name=$(basename "$d")
    [ "$name" = monitor ] && continue
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -d "$d/res" ] || continue
    RES_ARGS+=(-S $T/aar-res/$name)
    PACKAGES=$PACKAGES:$pkg
    [ -d $T/aar-res/$name ] && continue
    cp -r "$d/res" $T/aar-res/$name
    # Three text fixes that let this aapt read the libraries' resources
    find $T/aar-res/$name -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find $T/aar-res/$name -name '*.xml' -path '*layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf $T/r.tmp; mkdir -p $T/r.tmp
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I $FRAMEWORK "${ASSETS[@]}" -J $T/r.tmp --extra-packages $PACKAGES -F $T/portal.ap_
rm -rf $T/generated-sources/r; mv $T/r.tmp $T/generated-sources/r
ROOT=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/portal.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
PROPS
# Maven puts no AAR on a class path: their classes join the app's output folder once
if [ ! -f $T/classes/.aar-classes ] || [ -n "$(find $T/aar -maxdepth 1 -name '*.aar' -newer $T/classes/.aar-classes)" ]; then
    mkdir -p $T/classes
    for d in $T/aar/*/; do
        [ "$(basename "$d")" = monitor ] && continue
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
        done
    done
    rm -rf $T/classes/META-INF
    touch $T/classes/.aar-classes
fi
