#!/usr/bin/env bash
# The Android build steps Maven has no plugin for, run by exec-maven-plugin after the AARs are copied
# into target/aar: each is unpacked, its classes go into target/classes (monitor's, test-only, into target/test-classes),
# Debian's aapt makes R for the app and every library with resources, and Robolectric is told where the
# manifest and the linked resources are.
set -euo pipefail
t=target
if [ ! -e $t/classes/.aars ]; then
  mkdir -p $t/classes $t/test-classes $t/res
  for a in $t/aar/*.aar; do
    d=${a%.aar}/ n=$(basename "$a" .aar) out=$t/classes
    unzip -qqo "$a" -d "$d"
    [[ $n == monitor* ]] && out=$t/test-classes
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -d $out -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' module-info.class
    done
    if [ -d "$d"res ]; then
      cp -r "$d"res $t/res/"$n"
      # aapt v1 reads no <id name="x"/>, which aapt2 writes in library values.
      find $t/res/"$n" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
  touch $t/classes/.aars
fi
res=(-S src/main/res) pkgs=()
for r in $t/res/*; do
  d=$t/aar/$(basename "$r")
  res+=(-S "$r")
  [ -s "$d"/R.txt ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)")
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=co.quarofen.scannerapp\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
