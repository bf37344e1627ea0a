#!/usr/bin/env bash
# Makes the Android resources for the build (run by Maven at generate-sources): unpacks each AAR's
# classes into target/classes (test-only ones into target/test-classes), generates R for the app and
# every AAR package with Debian's aapt, and writes the resource package that Robolectric loads.
set -euo pipefail
T=target
rm -rf $T/aar/x $T/generated-sources/r && mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/x/$name
  out=$T/test-classes; [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [ -d "$dir/res" ] || continue
  # aapt v1 refuses <id name=".."/> and android:lStar (unknown to the API 29 framework it reads).
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# The compiled manifest also holds the activities that androidx.test and compose ui-test start.
python3 - "$T" <<'PY'
import re, sys, glob
t = sys.argv[1]
acts = "".join(m for f in glob.glob(t + "/aar/x/*test*/AndroidManifest.xml")
               for m in re.findall(r"<activity.*?(?:/>|</activity>)(?=\s*(?:<activity|</application>))", open(f).read(), re.S))
open(t + "/AndroidManifest.xml", "w").write(open("src/main/AndroidManifest.xml").read().replace("</application>", acts + "</application>"))
PY
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/app.ap_
sed -i 's/int ColorStateListItem_lStar = \([0-9]*\);/& public static final int ColorStateListItem_android_lStar = \1;/' \
  $T/generated-sources/r/androidx/core/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=ru.melvolia.whitechimera
P
