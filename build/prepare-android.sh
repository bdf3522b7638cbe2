#!/usr/bin/env bash
# Puts the AAR libraries on the class path and makes R: unpacks each AAR that Maven copied to
# target/aars, merges their classes into target/classes (androidx.test into target/test-classes),
# merges their manifests into the app's, then runs Debian's aapt for the app (with the licence list
# that license-maven-plugin wrote) and every library package. Called by maven-antrun-plugin:
# prepare-android.sh TARGET_DIR TOOLS_CLASSPATH FRAMEWORK_APK
set -euo pipefail
target="$1"; tools_cp="$2"; framework="$3"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"; unpacked="$target/aar"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=(); libs=(); packages=()
for aar in "$aars"/*.aar; do
    name="$(basename "$aar" .aar)"; dir="$unpacked/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        touch "$dir/.done"
    fi
    out="$target/classes"
    case "$name" in androidx.test.*) out="$target/test-classes" ;; esac
    if [ ! -f "$dir/.merged" ] || [ ! -d "$out" ]; then
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            case "$name" in
                com.rengwuxian.materialedittext.*)
                    # Built against the old support library: point it at AndroidX.
                    printf 'rule android.support.v7.widget.** androidx.appcompat.widget.@1\nrule android.support.annotation.** androidx.annotation.@1\n' > "$dir/rules.txt"
                    java -cp "$tools_cp" org.pantsbuild.jarjar.Main process "$dir/rules.txt" "$jar" "$dir/rewritten.jar"
                    jar="$dir/rewritten.jar" ;;
            esac
            unzip -q -o "$jar" -x 'META-INF/*' -d "$out" > /dev/null
        done
        touch "$dir/.merged"
    fi
    case "$name" in androidx.test.*) continue ;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -f "$dir/AndroidManifest.xml" ]; then
        libs+=("$dir/AndroidManifest.xml")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

java -cp "$tools_cp" com.android.manifmerger.Merger --main "$base/src/main/AndroidManifest.xml" \
    --libs "$(IFS=:; echo "${libs[*]}")" --placeholder applicationId=com.brimenia.myaccount \
    --remove-tools-declarations --out "$target/AndroidManifest.xml" > "$target/manifest-merger.log"

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$target/AndroidManifest.xml" \
    -I "$framework" -S "$base/src/main/res" -S "$target/generated-resources/licenses" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
