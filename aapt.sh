#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt, as the Android build would: src/main/res over
# every AAR's res, into target/resources.ap_, which Robolectric loads through test_config.properties.
# The AARs' classes and the libraries' R classes go into target/classes (test AARs' into
# target/test-classes); R.java in src stays the app's R.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/gen" "$t/aar-x" "$t/classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar "$t"/test-aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    case $aar in
        "$t"/test-aar/*) unzip -qo "$d/classes.jar" -d "$t/test-classes" -x 'META-INF/*'; continue ;;
    esac
    unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/gen" -F "$t/resources.ap_"
rm "$t/gen/com/example/satraders/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > "$t/classes/com/android/tools/test_config.properties"
