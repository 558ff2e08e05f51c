#!/usr/bin/env bash
# Unpacks the aars that Maven copied to target/aars, puts their classes in target/classes and
# compiles the app's res with theirs into target/resources.apk with Debian's aapt, generating the
# libraries' R classes. The given R.java stays: the generated app R is dropped, and
# res/values/public.xml keeps its ids.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar"
rm -rf "$target/generated-sources/aapt"
mkdir -p "$target/generated-sources/aapt"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither <id name=".."/> nor API 31's android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# The framework-res here predates API 31, so its aapt is given the manifest without
# dataExtractionRules; Robolectric reads the full manifest.
mkdir -p "$target/aapt-manifest"
sed -e 's#android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > "$target/aapt-manifest/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$target/aapt-manifest/AndroidManifest.xml" \
    -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" \
    -F "$target/resources.apk"
rm -f "$target/generated-sources/aapt/com/prirotec/my/flextv/R.java"
