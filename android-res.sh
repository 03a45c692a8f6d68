#!/usr/bin/env bash
# Android build step that Maven lacks, run by pom.xml in generate-sources: unpacks the classes of
# the AARs that Maven copied to target/aar and target/aar-test, links the app's, Capacitor's and
# the AARs' resources and both assets folders with aapt into target/res.apk and the R classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
# android: attributes newer than framework-res (API 29), which aapt v1 rejects.
NEWER='lStar|windowSplashScreen\w*'
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # AAR, folder for its classes
    local d="$T/aar-x/$(basename "$1" .aar)"
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

res=(-S src/main/res -S "$CAP/res")
extra=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
    unpack "$aar" "$T/classes"
    d="$T/aar-x/$(basename "$aar" .aar)"
    if [ -s "$d/R.txt" ]; then
        extra+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
    [ -d "$d/res" ] || continue
    find "$d/res" -name '*.xml' -path '*/values*' -exec perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr name="android:('"$NEWER"')"\s*\/>/<attr name="android_$1" format="float"\/>/g;
        s/<item name="android:('"$NEWER"')">.*?<\/item>//gs;' {} +
    res+=(-S "$d/res")
done
for aar in "$T"/aar-test/*.aar; do
    unpack "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A src/main/assets -A "$CAP/assets" --custom-package com.getcapacitor.android --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/res.apk"
