#!/bin/bash
# Called by Maven: unpacks the AARs onto the class paths and lets Debian's aapt pack the resources and write R.
set -euo pipefail
cd "$(dirname "$0")/target"
if [ "$1" = test ]; then
  for a in aar-test/*.aar; do mkdir -p "$a.x"; (cd "$a.x" && jar xf "../$(basename "$a")"); done
  mkdir -p test-classes/com/android/tools; (cd test-classes && for j in ../aar-test/*.x/classes.jar; do jar xf "$j"; done)
  # Robolectric reads the manifest and the resources apk through this file.
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.prilavo.app\n' \
    "$(realpath ../src/main/AndroidManifest.xml)" "$(pwd)/resources.ap_" > test-classes/com/android/tools/test_config.properties
  exit 0
fi
res=(); packages=()
for a in aar/*.aar; do
  d="$a.x"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$a")")
  [ -f "$d/classes.jar" ] && (mkdir -p classes && cd classes && jar xf "../$d/classes.jar")
  if [ -d "$d/res" ]; then
    # Debian's aapt knows ids in values files only in their older form.
    sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$d"/res/values/*.xml
    res+=(-S "$d/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p r
aapt package -f -m --auto-add-overlay -J r -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
