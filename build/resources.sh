#!/usr/bin/env bash
# The build's resource step, run by Maven before compiling: unpacks the AARs that copy-dependencies
# put in target/aars, puts their classes on the class path (target/classes), then has Debian's aapt
# compile the manifest and res/ with the AARs' res into R.java and the resource package that
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
android=/usr/share/android-framework-res/framework-res.apk
res=() packages=()
mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  [ ! -f "$dir/classes.jar" ] || (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$android" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.tortavio.note
PROPERTIES
