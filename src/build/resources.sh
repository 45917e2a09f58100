#!/usr/bin/env bash
# Unpacks the aars that maven-dependency-plugin copied into target/aars and puts their classes on
# the class path. For the main build it then links every resource with aapt2 into
# target/resources.ap_ and writes the libraries' R classes; the committed R.java stays the app's R
# and keeps its ids. Usage: resources.sh TARGET CAPACITOR_SRC_MAIN, or resources.sh TARGET test
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/../.." && pwd)
if [ "$2" = test ]; then
    aars=$target/aars/test classes=$target/test-classes
else
    aars=$target/aars/main classes=$target/classes
fi
mkdir -p "$classes"
packages=() inputs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$classes"
    fi
    if [ "$2" != test ] && [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir.zip"
        inputs+=("$dir.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
if [ "$2" = test ]; then
    # An update APK for the AppUpdate tests: DogUp at versionCode 2, signed (without v4) by a key
    # made here, whose certificate the tests give the installed app, and a second signer's certificate.
    apk=$aars/update
    mkdir -p "$apk"
    printf '%s\n' '<manifest xmlns:android="http://schemas.android.com/apk/res/android"' \
        ' package="com.synolio.dogup" android:versionCode="2" android:versionName="2.0">' \
        ' <application android:hasCode="false" /></manifest>' > "$apk/AndroidManifest.xml"
    aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
        --manifest "$apk/AndroidManifest.xml" -o "$apk/unsigned.apk"
    for signer in update other; do
        keytool -genkeypair -storetype PKCS12 -keystore "$apk/$signer.p12" -storepass dogup-test \
            -alias dogup -keyalg RSA -keysize 2048 -validity 3650 -dname CN=DogUp -noprompt
        keytool -exportcert -keystore "$apk/$signer.p12" -storepass dogup-test -alias dogup \
            -file "$classes/$signer-signer.der"
    done
    apksigner sign --ks "$apk/update.p12" --ks-pass pass:dogup-test --v4-signing-enabled false \
        --out "$classes/DogUp-update.apk" "$apk/unsigned.apk"
    exit 0
fi

aapt2 compile --dir "$2/res" -o "$aars/capacitor.zip"
aapt2 compile --dir "$root/src/main/res" -o "$aars/app.zip"
# One line per id of R.java, e.g. com.synolio.dogup:style/AppTheme.NoActionBar = 0x7f0e0006
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub(/_/, ".", name);
                           sub(/;/, "", $6); print "com.synolio.dogup:" type "/" name " = " $6 }' \
    "$root/src/main/java/com/synolio/dogup/R.java" > "$aars/stable-ids.txt"
mkdir -p "$target/generated-sources/r"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay --warn-manifest-validation \
    --stable-ids "$aars/stable-ids.txt" --java "$target/generated-sources/r" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A "$2/assets" -o "$target/resources.ap_" \
    "${inputs[@]}" "$aars/capacitor.zip" -R "$aars/app.zip"
