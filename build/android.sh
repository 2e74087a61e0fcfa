#!/bin/bash
# Android build steps Maven has no plugin for: unpacks the support library AARs onto the class
# path, copies the font asset, runs Debian's aapt (R classes and the resources package Robolectric loads), writes
# Robolectric's test_config.properties, and makes the certificate of the service stand-in.
set -e
target="$1"; javahome="$2"
aars="$target/aars"; unpacked="$target/aar-unpacked"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$unpacked"
for aar in $(find "$aars" -name '*.aar' | sort); do
    dir="$unpacked/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-6)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
    fi
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/*'); done
done
# Assets: the app's own, plus font/fontawesome-webfont.ttf (SymbolView's font), a copy of
# Debian's DejaVu Sans under that name
assets="$target/assets"
rm -rf "$assets" && mkdir -p "$assets/font" && cp -r src/main/assets/. "$assets/"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$assets/font/fontawesome-webfont.ttf"
res() { echo "-S $(ls -d "$unpacked"/$1-*/res | head -1)"; }
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $(res preference-v7) $(res recyclerview-v7) $(res appcompat-v7) \
    $(res coordinatorlayout) $(res support-compat) \
    -A "$assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.selviza.stockvalueanalyzerpro
PROPS
# Certificate for the names of the service stand-in (stubs/service), made anew for each build
if [ ! -f "$target/stub-trust.p12" ]; then
    names="dns:localhost,dns:api.service.example,dns:api.valueservice.example,dns:api.valuesvc.example,dns:query.yahooapis.com"
    "$javahome/bin/keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=api.service.example" -ext "SAN=$names" -storetype PKCS12 \
        -keystore "$target/stub-key.p12" -storepass changeit -keypass changeit
    "$javahome/bin/keytool" -exportcert -alias stub -keystore "$target/stub-key.p12" \
        -storepass changeit -file "$target/stub.cer"
    "$javahome/bin/keytool" -importcert -noprompt -alias stub -file "$target/stub.cer" \
        -keystore "$target/stub-trust.p12" -storetype PKCS12 -storepass changeit
fi
