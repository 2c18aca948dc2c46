#!/usr/bin/env bash
# Run by Maven before compiling: expands the AARs that Maven copied into target/aars (their classes
# into target/classes), links the app's, Capacitor's and the AARs' resources with aapt into R and
# target/resources.ap_, and points Robolectric at that package.
set -e
cd "$(dirname "$0")/../target"
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aar assets generated-sources/r
mkdir -p aar assets generated-sources/r classes/com/android/tools
cp -r ../src/main/assets/. $cap/assets/. assets/
res=(-S ../src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 with the API-29 framework takes neither <id name=""/> in a values file nor lStar.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's/<id name=/<item type="id" name=/g; /android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml "${res[@]}" -A assets --extra-packages "$pkgs" \
  -J generated-sources/r -F resources.ap_
echo "android_resource_apk=$PWD/resources.ap_" > classes/com/android/tools/test_config.properties
