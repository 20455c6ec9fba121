#!/usr/bin/env bash
# Unpack the AARs Maven resolved, explode their classes, and run aapt.
#
#   android-aar.sh AAR_DIR MANIFEST RES_DIR GEN_DIR RESOURCE_APK [ASSETS_DIR]
#
# AAR_DIR/main-aars.txt and AAR_DIR/test-aars.txt are written by
# maven-dependency-plugin:build-classpath (':'-separated .aar paths).
# Produces (all rebuilt from scratch on every run, so a changed
# dependency list never leaves stale aars behind):
#   AAR_DIR/unpacked/NN-<name>/   each aar unzipped
#   AAR_DIR/classes/              classes.jar + libs/*.jar of main aars
#   AAR_DIR/test-classes/         same for test-only aars
#   GEN_DIR/**/R.java             R for the app package + every aar package with resources
#   RESOURCE_APK                  compiled resources + binary manifest + assets (for Robolectric)
set -euo pipefail

aar_dir=$1 manifest=$2 res_dir=$3 gen_dir=$4 resource_apk=$5 assets_dir=${6:-}
framework_res=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}

command -v "$aapt" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework_res" ] || { echo "$framework_res not found: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$aar_dir/unpacked" "$aar_dir/classes" "$aar_dir/test-classes" "$gen_dir" "$resource_apk"
mkdir -p "$aar_dir/unpacked" "$aar_dir/classes" "$aar_dir/test-classes" "$gen_dir"

res_args=()     # -S for each aar that has resources
packages=()     # R packages to generate besides the app's own
n=0

# explode LIST_FILE CLASSES_DIR WITH_RES
explode() {
  local list=$1 classes=$2 with_res=$3 aar name dir jar pkg
  [ -s "$list" ] || return 0
  while IFS= read -r aar || [ -n "$aar" ]; do   # last entry has no newline
    [ -n "$aar" ] || continue
    n=$((n + 1))
    name=$(basename "$aar" .aar)
    dir=$aar_dir/unpacked/$(printf '%02d' "$n")-$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    rm -rf "$classes/META-INF"
    [ "$with_res" = yes ] || continue
    # package="..." of the aar manifest = the package of the R class its code uses
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$pkg")
    elif [ -s "$dir/R.txt" ]; then
      packages+=("$pkg")   # no own resources but code may still use its R (deps' resources)
    fi
  done < <(tr ':' '\n' < "$list")
}

explode "$aar_dir/main-aars.txt" "$aar_dir/classes" yes
explode "$aar_dir/test-aars.txt" "$aar_dir/test-classes" no

extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
# Robolectric 4.18 reads assets only from the resource apk (no android_merged_assets key)
if [ -n "$assets_dir" ] && [ -d "$assets_dir" ]; then
  extra+=(-A "$assets_dir")
fi

# The project's own res comes first: with --auto-add-overlay the first -S wins.

"$aapt" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" \
  -S "$res_dir" "${res_args[@]}" \
  -I "$framework_res" \
  -J "$gen_dir" "${extra[@]}" \
  -F "$resource_apk"
