#!/usr/bin/env bash
# Does for Maven what the Android build would: unpacks the AARs that Maven copied to target/aar-main and
# target/aar-test, puts their classes on the class path, makes R and the resource apk with aapt, tells
# Robolectric where the app is, and makes the stand-in server's certificate (stubs/server).
set -euo pipefail
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
pkgs=()
for scope in main test; do
    for aar in $T/aar-$scope/*.aar; do
        d=$T/aar/$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -f "$T/aar-main/$(basename "$aar")" ] && continue
        unzip -qo "$aar" -d "$d"
        if [ "$scope" = test ]; then
            # test-only AARs (androidx.test) bring classes alone: no resources, no use of an R class
            unzip -qo "$d/classes.jar" -d $T/test-classes
            continue
        fi
        unzip -qo "$d/classes.jar" -d $T/classes
        [ -d "$d/res" ] && res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J $T/generated-sources/r -F $T/toolbox.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/toolbox.apk
android_custom_package=hr.galbelix.toolbox
PROPERTIES
if [ ! -f $T/stub-trust.p12 ]; then
    keytool -genkeypair -keystore $T/stub-server.p12 -storepass changeit -alias stub -keyalg RSA -validity 3650 \
        -dname CN=toolbox.example -ext SAN=dns:app-portal.example,dns:toolbox.example,dns:psabst.example
    keytool -exportcert -keystore $T/stub-server.p12 -storepass changeit -alias stub -file $T/stub.cer
    keytool -importcert -noprompt -keystore $T/stub-trust.p12 -storepass changeit -alias stub -file $T/stub.cer
fi
