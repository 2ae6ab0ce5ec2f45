#!/usr/bin/env bash
# Puts the AAR libraries on the class path and links the resources with Debian's aapt (v1).
# Called by pom.xml (generate-resources): link-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
aars=$target/aars out=$target/aapt
rm -rf "$out" "$target/aar"
mkdir -p "$out/gen" "$target/classes" "$target/test-classes"

# Each AAR: unzipped under target/aar/<scope>/<name>; its classes.jar and libs/*.jar into target/classes
# (test-scope AARs into target/test-classes).
res=() packages=()
for scope in main test; do
    classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
    for aar in "$aars/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        # copy-dependencies copies the whole test scope: main AARs are already unpacked.
        [ $scope = test ] && [ -f "$aars/main/$(basename "$aar")" ] && continue
        dir=$target/aar/$scope/$(basename "$aar" .aar)
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ $scope = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt 1 rejects <id name="x"/> in values files.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

# androidx.core declares android:lStar (API 31), which framework-res (API 29) lacks: a tiny extra
# framework package holds it, at its id in android-all 35.
lstar=$out/lstar
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/lstar.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk" >/dev/null 2>&1 \
    || aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk"

extra=$(IFS=:; echo "${packages[*]}")
log=$out/aapt.log
if ! aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
        -I "$framework" -I "$lstar/lstar.apk" \
        -F "$out/resources.ap_" -J "$out/gen" --output-text-symbols "$out" \
        ${extra:+--extra-packages "$extra"} > "$log" 2>&1; then
    grep -v 'entry count inconsistent\|^ResourceType' "$log" || cat "$log"
    exit 1
fi
