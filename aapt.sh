#!/bin/sh
# Run by Maven before Kotlin compiles: puts the classes of every AAR in target/aar on the class
# path (target/classes), links the app's and the libraries' resources with Debian's aapt2 into
# R classes and target/app.apk, and tells Robolectric where the manifest and resources are.
set -e
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/res" "$T/r"
mkdir -p "$T/res" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
LIBS=""
PACKAGES=""
for aar in "$T"/aar/*.aar; do
    d="$T/res/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    if [ -d "$d/res" ]; then
        aapt2 compile --dir "$d/res" -o "$d/res.zip"
        LIBS="$LIBS -R $d/res.zip"
    fi
    if [ -s "$d/R.txt" ]; then
        PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt2 compile --dir src/main/res -o "$T/res/app.zip"
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay $LIBS \
    "$T/res/app.zip" --java "$T/r" --extra-packages "${PACKAGES#:}" -o "$T/app.apk"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=com.car.news
EOF
