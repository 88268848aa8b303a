#!/bin/bash
# Unpacks each AAR that the pom brings ($1/aars): its classes.jar into $1/classes (this module's
# classes, which the app takes as a dependency) and its res/ into $1/aar-res/<name> for aapt.
set -e
out="$1"
mkdir -p "$out/classes" "$out/aar-res"
for aar in "$out"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  [ -f "$out/aar-res/$name.done" ] && continue
  if unzip -p "$aar" classes.jar > "$out/aar.jar" 2>/dev/null; then (cd "$out/classes" && jar xf ../aar.jar); fi
  rm -rf "$out/aar-res/$name" && mkdir -p "$out/aar-res/$name"
  (cd "$out/aar-res/$name" && unzip -q -o "$aar" 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -d "$out/aar-res/$name/res" ] && python3 "$(dirname "$0")/fix-aar-res.py" "$out/aar-res/$name/res"
  touch "$out/aar-res/$name.done"
done
# keep META-INF/*.kotlin_module: Kotlin finds top-level functions (e.g. core-ktx extensions) through them
rm -rf "$out/aar.jar" "$out/classes/META-INF/MANIFEST.MF"
