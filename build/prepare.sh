#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are unpacked under target/aar/{main,test}:
# fetches Cordova's Android framework sources from npm, packages the manifest, res/ and assets/
# with aapt into the resource APK that Robolectric loads, generates the R classes of the AAR
# packages, and points Robolectric at the result.
set -euo pipefail
target="$PWD/target"
cordova="$target/cordova"

if [ ! -d "$cordova/package/framework/src" ]; then
  mkdir -p "$cordova"
  (cd "$cordova" && npm pack --silent cordova-android@9.1.0 >/dev/null && tar xzf cordova-android-9.1.0.tgz)
fi

rm -rf "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
cp -r src/main/assets "$target/assets"
cp "$cordova/package/bin/templates/project/assets/www/cordova.js" "$target/assets/www/"

res=() packages=()
for aar in "$target"/aar/main/*/; do
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" --extra-packages "$extra"
# The app's own R.java is the first commit's; keep aapt's copy of it out of the build.
rm -rf "$target/generated-sources/r/com/jalbero"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jalbero.smart.mobile.android.ioref
EOF
