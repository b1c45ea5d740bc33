#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the support AARs' classes and res; runs Debian's aapt
# over the root res and the AARs' res for R.java (the program's packages and the support packages) and
# the resource package that Robolectric reads; builds the native stand-ins under stubs/native for this machine.
set -euo pipefail
root=$1
target=$2
java_home=$3
cd "$root"

unpack() { # aar folder, classes folder
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    out=$target/aar/$(basename "$aar" .aar)
    if [ ! -e "$out/.done" ]; then
      rm -rf "$out"
      python3 -m zipfile -e "$aar" "$out"
      [ -e "$out/classes.jar" ] && python3 -m zipfile -e "$out/classes.jar" "$2"
      touch "$out/.done"
    fi
  done
}
unpack "$target/aars" "$target/aar-classes"
unpack "$target/test-aars" "$target/test-aar-classes"

res_args=(-S src/main/res)
for d in "$target"/aar/*/res; do
  [ -d "$d" ] && res_args+=(-S "$d")
done
rdir=$target/generated-sources/r
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" \
  --extra-packages com.syvonix.lib.applet:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.mediacompat:com.makeramen.roundedimageview \
  -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.syvonix.uniplugins_mopsdk
PROPS

native=$target/native
mkdir -p "$native"
for dir in stubs/native/*/; do
  [ -d "$dir" ] || continue
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$native/lib$(basename "$dir").so" "$dir"*.c
done
