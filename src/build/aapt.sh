#!/usr/bin/env bash
# Maven puts no AAR on a class path, so this unpacks each AAR that maven-dependency-plugin copied into
# target/aars: its classes go to target/classes (the test-only androidx.test AARs to target/aar-test-classes),
# and one aapt run links the app's resources with every AAR's, writing R for the app and for each AAR's
# package, and the resource package that Robolectric reads (see src/test/resources/.../test_config.properties).
set -e
target=$1
aar=$target/aar
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$aar" "$gen"
mkdir -p "$aar" "$gen" "$target/classes" "$target/aar-test-classes"
res=()
packages=()
for file in "$target"/aars/*.aar; do
    name=$(basename "$file" .aar)
    mkdir -p "$aar/$name"
    unzip -qo "$file" -d "$aar/$name"
    classes=$target/classes
    case "$name" in androidx.test.*) classes=$target/aar-test-classes ;; esac
    if [ -f "$aar/$name/classes.jar" ]; then
        unzip -qo "$aar/$name/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ -d "$aar/$name/res" ] && [ "$classes" = "$target/classes" ]; then
        res+=(-S "$aar/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/$name/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
    --auto-add-overlay --extra-packages "$extra" -F "$target/passwords.ap_"
config=$target/aar-test-classes/com/android/tools
mkdir -p "$config"
printf 'android_resource_apk=%s\nandroid_custom_package=com.vellarel.panos.passwords\n' \
    "$(cd "$target" && pwd)/passwords.ap_" > "$config/test_config.properties"
