#!/usr/bin/env bash
# Build step run by the pom before compiling: unpacks the libraries that maven-dependency-plugin copied to
# target/aar-files (each AAR's classes and every jar into target/classes), makes every library R class and
# the resource table with Debian's aapt, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
if [ ! -f "$t/aar/.unpacked" ]; then
    rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes"
    classes() {   # service files are appended, since several libraries name the same service
        unzip -qo "$1" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/services/*' '*module-info.class' -d "$t/classes"
        for s in $(unzip -Z1 "$1" 'META-INF/services/*' 2>/dev/null | grep -v '/$'); do
            mkdir -p "$t/classes/$(dirname "$s")" && unzip -p "$1" "$s" >> "$t/classes/$s"
        done
    }
    for f in "$t"/aar-files/*; do
        case "$f" in
            *.jar) classes "$f" ;;
            *.aar)
                d=$t/aar/$(basename "$f" .aar)
                unzip -qo "$f" -d "$d"
                for j in "$d"/classes.jar "$d"/libs/*.jar; do
                    if [ -f "$j" ]; then classes "$j"; fi
                done
                # Debian's aapt (Android 10) reads neither <id name="x"/> nor android:lStar.
                if [ -d "$d/res" ]; then find "$d/res" -path '*/values*/*.xml' -exec sed -i \
                    -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +; fi ;;
        esac
    done
    touch "$t/aar/.unpacked"
fi
res=() packages=()
for d in "$t"/aar/*/; do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"); fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own R.java, whose AppTheme id res/values/public.xml pins.
rm -f "$t/generated-sources/r/com/dorrevio/mes/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dorrevio.mes\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
