#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: puts the AARs' classes on the
# classpath, makes R with Debian's aapt from src/main/res and the AARs' resources, packs the
# assets, writes BuildConfig and Robolectric's test_config.properties, makes the backend stand-in's
# key and hosts file. Called by the pom (exec-maven-plugin, generate-sources) with the build
# directory, the stand-in's folder and its key password.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$root/target}
gen=$out/generated-sources/android
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$gen/com/welrelix/shield" "$out/aars/x"

res_args=()
packages=()
for aar in "$out"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aars/x/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # this aapt wants <item type="id"> where AARs write <id>
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[^>]*>[^<]*</id>#<item type="id" name="\1"/>#g' {} +
        fi
        if [ -f "$dir/classes.jar" ]; then
            if [ -f "$out/aars/main/$name.aar" ]; then dest=$out/classes; else dest=$out/test-classes; fi
            unzip -q -o "$dir/classes.jar" -d "$dest"
        fi
    fi
    [ -f "$out/aars/main/$name.aar" ] || continue
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$out/argos.ap_" --extra-packages "$extra"

cat > "$gen/com/welrelix/shield/BuildConfig.java" <<JAVA
package com.welrelix.shield;

/** Made by scripts/android-prep.sh: this is a debug build. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.welrelix.shield";
}
JAVA

# The backend stand-in (stubs/BackendStandIn.java): a key made here (none is committed), which the
# stand-in serves with and the app trusts, and a hosts file that sends the app's backend names to it.
standin=${2:-$out/standin}
mkdir -p "$standin"
if [ ! -s "$standin/key.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
        -ext SAN=dns:api.example,dns:backend.example,dns:relay.example,dns:ota-api.example \
        -keystore "$standin/key.p12" -storetype PKCS12 -storepass "${3:-argos-standin}" -keypass "${3:-argos-standin}" >/dev/null
fi
echo "127.0.0.1 api.example backend.example relay.example ota-api.example" > "$standin/hosts"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/argos.ap_
android_custom_package=com.welrelix.shield
PROPS
