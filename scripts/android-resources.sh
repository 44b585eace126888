#!/usr/bin/env bash
# Compiles the app's and the unpacked AARs' resources with Debian's aapt into one resource table,
# as an Android build does: the R class of each library that has resources, with real, unique ids
# in place of its R.txt placeholders, and the resource apk that Robolectric loads for the tests.
# Usage: android-resources.sh AAR_FOLDER GENERATED_SOURCES APK TEST_CONFIG
set -euo pipefail
aars=$1 generated=$2 apk=$3 test_config=$4
resources=() packages=()
for aar in "$aars"/*/; do
  [ -d "$aar/res" ] || continue
  # aapt predates two forms that AndroidX uses: <id name=...> items and android:lStar (API 31).
  find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  resources+=(-S "$aar/res")
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$generated" "$(dirname "$test_config")"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$generated" -F "$apk"
# The app's own R stays in src/main/java, with the ids that the code was given.
rm "$generated/com/dallalor/garden/R.java"
cat > "$test_config" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.dallalor.garden
PROPERTIES
