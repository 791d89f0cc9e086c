#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) with the target dir; needs Debian's aapt,
# android-framework-res and unzip. For every AAR that Maven copied to target/aar/: unzip it,
# put its classes.jar into target/classes and its res/ into the aapt link. aapt then writes
# target/app.ap_ (resources + manifest, for Robolectric) and R.java for every library package.
set -euo pipefail
T=$1
GEN=$T/generated-sources/aapt
rm -rf "$GEN" && mkdir -p "$GEN" "$T/classes"
res=() pkgs=()
for f in "$T"/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -q "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt v1 (Android 10) knows no <id name=".."/> tag, and no android:lStar (API 31) attribute
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"/>##g' {} +
    res+=(-S "$d/res")
  fi
  # an R class only for libraries that have resources (non-empty R.txt)
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -m -J "$GEN" -F "$T/app.ap_"
# The app keeps its hand-written R.java: check that aapt gave the same ids, then drop aapt's copy.
APP=$GEN/store/tastyplay/rentledger/R.java
grep -q 'app_name=0x7f080001;' "$APP" && grep -q 'ic_launcher=0x7f040006;' "$APP" \
  || { echo "aapt assigned other ids than src/main/java/store/tastyplay/rentledger/R.java" >&2; exit 1; }
rm "$APP"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=store.tastyplay.rentledger
PROPS
