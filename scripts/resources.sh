#!/usr/bin/env bash
# Run by pom.xml (generate-sources). Links the app's, Capacitor's and the AndroidX AARs' resources
# with Debian's aapt (v1) into target/app.ap_, which Robolectric loads, writes the library R
# classes to target/generated-sources/r, and unpacks the AARs' classes onto the class paths.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
target=target
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

resources=(-S src/main/res -S "$capacitor/res")
packages=()
unpack() { # aar, folder its classes go to
    local dir="$target/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither aapt2's <id name="x"/> nor Android 12's android:lStar, which
        # becomes an own attribute so that R.styleable.ColorStateListItem_android_lStar stays.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do unpack "$aar" "$target/test-classes"; done

cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
# com.getcapacitor.android is the package of the generated R, so pl.zenvitro.mobile.R stays the
# hand-written one; src/main/res/values/public.xml gives its resources the ids it names.
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    "${resources[@]}" \
    -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/app.ap_" \
    -J "$target/generated-sources/r" \
    --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
