#!/usr/bin/env bash
# The Android part of the Maven build: unpacks each AAR that Maven copied to target/aars, puts its classes on the
# class path (target/classes), and runs Debian's aapt over the app's and the AARs' resources. That
# gives the R classes (target/generated-sources/r) and the linked resources (target/resources.apk)
# that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
framework=$1
out=target
mkdir -p "$out/classes/com/android/tools" "$out/generated-sources/r"
res=(-S src/main/res)
packages=com.fenbevio.iskilibrary
for file in "$out"/aars/*.aar; do
  aar=${file%.aar}/
  unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
  if [ -d "$aar"res ]; then
    # aapt 1 reads an id declared as <item type="id">, not as <id>
    find "$aar"res -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"#<item type="id" name="\1"#' {} +
    res+=(-S "$aar"res)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$framework" \
  -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/resources.apk"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$out/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=fenbevio.saalbachhinterglemm
PROPERTIES
