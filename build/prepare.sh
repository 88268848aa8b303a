#!/bin/bash
# Lays out what the compilers and Robolectric take, under the app's build folder ($1):
#  build-src/       src/main/java less the files in the left-out list ($2), plus each stubs/<part>/ tree
#  generated-sources/r, resources.ap_   R.java and the binary resources, made by Debian's aapt from
#                   src/main/res and the AARs' res (unpacked by build/libraries)
#  test-classes/com/android/tools/test_config.properties   where Robolectric finds them
#  cloud/           the stand-in cloud's certificate and the hosts file naming its hosts
set -e
base="$(cd "$(dirname "$0")/.." && pwd)"
out="$1"
left_out="${2:-build/left-out.txt}"
cd "$base"

rm -rf "$out/build-src"; mkdir -p "$out/build-src"
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) > "$out/all-sources.txt"
grep -v "^\s*#" "$left_out" | sed '/^\s*$/d' | sort > "$out/left-out.sorted"
comm -23 "$out/all-sources.txt" "$out/left-out.sorted" > "$out/built-sources.txt"
(cd src/main/java && tar cf - -T "$out/built-sources.txt") | (cd "$out/build-src" && tar xf -)
for part in ${STUBS:-stubs/*/}; do
  (cd "$part" && find . -type f \( -name '*.kt' -o -name '*.java' \) | tar cf - -T -) | (cd "$out/build-src" && tar xf -)
done

res_args=""
packages=""
for res in build/libraries/target/aar-res/*/res; do
  res_args="$res_args -S $res"
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$res/../AndroidManifest.xml" | head -1)"
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $res_args \
  --extra-packages "${packages#:}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
PROPS

bash stubs/cloud/make-certs.sh "$out/cloud"
