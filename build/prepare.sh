#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the androidx AARs that copy-dependencies left in
# target/aar (main ones into target/classes, test-only ones into target/test-classes), makes R.java
# and the resource APK with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
root=$(pwd)
t=$root/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S "$root/src/main/res")
packages=()

unpack() { # unpack <aar> <class dir>
    local dir=$t/aar/x/$(basename "$1" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
    unpacked=$dir
}

for aar in "$t"/aar/main/*.aar; do
    unpack "$aar" "$t/classes"
    if [ -d "$unpacked/res" ]; then
        # aapt v1 does not take the <id name="x"/> shorthand.
        find "$unpacked/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$unpacked/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)")
done
for aar in "$t"/aar/test/*.aar; do
    [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ru.ralbefen.bending
EOF
