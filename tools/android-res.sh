#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/aars (main) and target/aars-test (test)
# into something javac and Robolectric can use:
#   * each AAR's classes.jar (+ libs/*.jar) is extracted into target/classes (test-only AARs: target/test-classes)
#   * aapt (Debian package 'aapt', v10) compiles src/main/res + every AAR's res/ against Android 10's
#     framework-res.apk, writing R.java for the app package and for every AAR package (--extra-packages)
#     into target/generated-sources/r, and the binary resource APK into target/app-resources.ap_
#   * target/generated-test-resources/robolectric/com/android/tools/test_config.properties tells
#     Robolectric (binary resources mode) where the manifest and the resource APK are.
# Usage (Maven calls it in generate-sources): tools/android-res.sh <project basedir>
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
t="$base/target"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest="$base/src/main/AndroidManifest.xml"

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

ex="$t/aar-exploded"
rm -rf "$ex"; mkdir -p "$ex" "$t/classes" "$t/test-classes"

extract() { # $1 = jar, $2 = destination dir
  unzip -qo "$1" -d "$2"; rm -f "$2/META-INF/MANIFEST.MF"
}

# Newer AARs are made for aapt2; aapt 10 (aapt1) needs two spellings changed in their values*.xml:
#   <id name="x"/>                            -> <item type="id" name="x"/>
#   <attr format="..." name="android:x"/>     -> <attr name="android:x"/>  (a format on an android: attr
#                                                 inside declare-styleable is taken as a redefinition)
# and in the other XML (layouts...): "@id/x" -> "@+id/x" (aapt1 rejects a reference to an id that a
# library's layout declares only further down, or in another file)
fix_values() { # $1 = res dir
  find "$1" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g'
}

res_args=(); pkgs=()
seen=" "
for dir_dest in "aars:$t/classes" "aars-test:$t/test-classes"; do
  dir="$t/${dir_dest%%:*}"; dest="${dir_dest#*:}"
  [ -d "$dir" ] || continue
  for aar in "$dir"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    case "$seen" in *" $name "*) continue;; esac   # test set also lists the main AARs
    seen="$seen$name "
    d="$ex/$name"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$dest"; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # every AAR that has resources, or whose R.txt lists some, gets its own R class
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then fix_values "$d/res"; res_args+=(-S "$d/res"); fi
    if [ -n "$pkg" ] && { [ -d "$d/res" ] || [ -s "$d/R.txt" ]; }; then
      case " ${pkgs[*]:-} " in *" $pkg "*) ;; *) pkgs+=("$pkg");; esac
    fi
  done
done

gen="$t/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")

# app res first: with several -S, the first match (left to right) wins; library res are overlays.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  ${extra:+--extra-packages "$extra"} \
  -J "$gen" -F "$t/app-resources.ap_"

cfg="$t/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$cfg"
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$t/app-resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-res.sh: R for $app_pkg + ${#pkgs[@]} library packages, $(( ${#res_args[@]} / 2 )) library res dirs -> $gen, $t/app-resources.ap_"
