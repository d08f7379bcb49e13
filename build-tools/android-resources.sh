#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): puts each AAR's jars on the class path
# (target/classes), links the app's resources with the AARs' by Debian's aapt, writes the R classes
# the libraries read at run time, and tells Robolectric where the apk and manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
neutral=aar.res
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

overlays=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects three forms found in these resources; their copies are rewritten.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    overlays+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay --no-crunch --custom-package "$neutral" \
  -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${overlays[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# One full R in the neutral package with open nested classes; each library package gets a small R
# whose nested classes inherit those fields. The app's own R is the hand-written one.
full=$target/generated-sources/r/${neutral//.//}/R.java
sed -i 's/public static final class/public static class/' "$full"
types=$(sed -n 's/^ *public static class \([a-z]*\) {.*/\1/p' "$full")
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
  case $package in ir.calritra.android_driver|ir.dorravo.notification|coil.base) continue ;; esac
  out=$target/generated-sources/r/${package//.//}
  mkdir -p "$out"
  {
    echo "package $package;"
    echo "public final class R {"
    for type in $types; do echo "  public static final class $type extends $neutral.R.$type {}"; done
    echo "}"
  } > "$out/R.java"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ir.calritra.android_driver
PROPS
