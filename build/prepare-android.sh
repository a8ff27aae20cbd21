#!/usr/bin/env bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied into target/aars and runs
# Debian's aapt over the app's resources and theirs. Called by maven-antrun-plugin in
# generate-sources with the project folder and the build folder.
set -euo pipefail
base=$1
out=$2
aars=$out/aars
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

# unpack DIR CLASSES: unzips each AAR of DIR into a folder of its own and its classes into CLASSES
unpack() {
    for aar in "$1"/*.aar; do
        dir=${aar%.aar}
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
        fi
    done
}
# package_of MANIFEST: the package that an AndroidManifest.xml names
package_of() {
    sed -n -E 's/.*package="([^"]+)".*/\1/p' "$1" | head -n 1
}
# The test folder holds every AAR; those that main has already go only to main.
for aar in "$aars"/main/*.aar; do
    rm -f "$aars/test/$(basename "$aar")"
done
unpack "$aars/main" "$out/classes"
unpack "$aars/test" "$out/test-classes"

# aapt v1 rejects <id name="..."/>; it takes the <item type="id"/> form.
res_args=()
packages=()
for dir in "$aars"/main/*/; do
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(package_of "$dir/AndroidManifest.xml")")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$(package_of "$base/src/main/AndroidManifest.xml")
PROPS
