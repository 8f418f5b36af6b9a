#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes, or target/test-classes for test-only AARs) and runs Debian's aapt over
# src/main/res and the AARs' res: R for the app and each library package, and the resource
# package that Robolectric loads (target/resources.ap_).
set -euo pipefail
app_package=$1
framework=$2
target=target
out=$target/aar
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
asset_args=()
packages=()
unpack() { # aar classes-dir
  local aar=$1 classes=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$out/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  case "$name" in support-*|*com.android.support*) return ;; esac
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 rejects a format on android: attrs (constraintlayout 2.0.x)
    find "$dir/res" -path '*values*' -name '*.xml' -exec \
      sed -i -E 's/(<attr) format="[^"]*"( name="android:[^"]*")/\1\2/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --custom-package "$app_package" --extra-packages "$extra" \
  -F "$target/resources.ap_" 2>&1 | { grep -v "nothing matches overlay file" || true; }
