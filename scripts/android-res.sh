#!/usr/bin/env bash
# The Android part of the build that Maven has no plug-in for here. Unpacks the AARs that
# dependency:copy-dependencies put in target/aar (classes into target/classes, test-only ones into
# target/test-classes), runs Debian's aapt over src/main/res and the AARs' res, compiles the R
# classes it writes, and tells Robolectric where the manifest and the resource package are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
gen=$t/generated-sources/r
rm -rf "$t/aar/unpacked" "$gen"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar/unpacked" "$gen"

res=() packages=()
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for aar in "$t/aar/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        d=$t/aar/unpacked/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
        if [ $scope = main ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            res+=(-S "$d/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
            # aapt v1 reads none of these newer forms: <id name=".."/>, a format on an android: attr,
            # and a layout's @id/ that comes before the view declaring it
            find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
            find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package uts.sdk.modules.fzMediaSelcet --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$t/resources.ap_"
find "$gen" -name R.java > "$t/r-sources.txt"
javac -nowarn -d "$t/classes" @"$t/r-sources.txt"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.quanovex.videocrop
EOF
