#!/usr/bin/env bash
# Starts one edition ("feather" or "dawn") against the stand-ins: builds what is missing, lays out
# stubs/run/<edition>/cdn (once: edit its files and run again) and stubs/run/<edition>/game (kept),
# starts the CDN stand-in on port 443, runs the stand-in game's start in the game folder and stops
# the CDN stand-in after. Its exit code is the game's.
set -euo pipefail

edition=${1:-}
case "$edition" in
    feather) module=feather-loader; index=loader.example/index.json ;;
    dawn) module=dawn-loader; index=cdn.loader.example/files/standalone/chainloader/index.json ;;
    *) echo "usage: $0 feather|dawn" >&2; exit 2 ;;
esac

root=$(cd "$(dirname "$0")/.." && pwd)
stubs=$root/stubs
run=$stubs/run/$edition
cdn=$run/cdn
game=$run/game
game_version=${GAME_VERSION:-1.20.1}
api_jar=$root/loader-api/target/loader-api-0.2.3.jar
edition_jar=$(ls "$root/$module"/target/$module-*.jar 2>/dev/null | grep -v original | head -n 1 || true)
if [ -z "$edition_jar" ] || [ ! -f "$api_jar" ] || [ ! -d "$stubs/target/lib" ]; then
    (cd "$root" && mvn -q -B package -DskipTests)
    edition_jar=$(ls "$root/$module"/target/$module-*.jar | grep -v original | head -n 1)
fi
edition_version=$(basename "$edition_jar" .jar)
edition_version=${edition_version##*-}

sha1() { sha1sum "$1" | cut -d' ' -f1; }
# jar_of NAME DIR: a jar of DIR's files
jar_of() { (cd "$2" && jar cf "$1" .); }

if [ ! -d "$cdn" ]; then
    tmp=$(mktemp -d)
    mkdir -p "$cdn/$(dirname "$index")" "$cdn/cdn.loader.example/libs" "$cdn/launcher.modclient.example/release" \
        "$cdn/launcher.modclient.example/libraries/net/feather" "$cdn/loader.modclient.example/fabric-api" \
        "$cdn/assets.modcdn.example"

    # The chain loader's index: a library and the Fabric-loader API implementation
    mkdir -p "$tmp/lib" && echo "a library served by the CDN stand-in" > "$tmp/lib/readme.txt"
    jar_of "$cdn/cdn.loader.example/libs/chain-lib-1.0.jar" "$tmp/lib"
    cp "$api_jar" "$cdn/cdn.loader.example/libs/"
    cat > "$cdn/$index" <<EOF
{
  "chainLoader": {"version": "$edition_version", "url": "https://cdn.loader.example/libs/$(basename "$edition_jar")", "openUrl": "https://loader.example/"},
  "supportedPlatforms": ["linux", "linux-arm"],
  "libraries": [
    {"name": "chain-lib-1.0.jar", "sha1": "$(sha1 "$cdn/cdn.loader.example/libs/chain-lib-1.0.jar")", "url": "https://cdn.loader.example/libs/chain-lib-1.0.jar", "classpath": true}
  ],
  "fabricLoader": [
    {"minimumVersion": "0.14.0", "name": "$(basename "$api_jar")", "sha1": "$(sha1 "$api_jar")", "url": "https://cdn.loader.example/libs/$(basename "$api_jar")"}
  ]
}
EOF

    # The launcher's version index, the game version's metadata, its libraries, natives and assets
    release=https://launcher.modclient.example/release
    libraries=$cdn/launcher.modclient.example/libraries
    feather_mod=feather-fabric-$game_version-2.0.0.jar
    jar_of "$libraries/net/feather/$feather_mod" "$stubs/sample-mod"
    cp "$cdn/cdn.loader.example/libs/chain-lib-1.0.jar" "$libraries/feather-lib-1.0.jar"
    mkdir -p "$tmp/natives" && printf '#!/bin/sh\necho native stand-in\n' > "$tmp/natives/libfeather.so"
    (cd "$tmp/natives" && jar cfM "$libraries/feather-natives.zip" libfeather.so)
    cat > "$cdn/launcher.modclient.example/release/version_index.json" <<EOF
{"metadata": [{"name": "$game_version-fabric", "info": {"name": "$game_version-fabric", "url": "$release/$game_version-fabric.json"}, "download_size": 0}]}
EOF
    assets="[]"
    for asset in lang/en_us.json textures/logo.txt sounds/click.txt; do
        mkdir -p "$cdn/assets.modcdn.example/$(dirname "$asset")"
        echo "asset $asset" > "$cdn/assets.modcdn.example/$asset"
        assets=${assets%]}$([ "$assets" = "[]" ] || echo ,){\"name\":\"$asset\",\"hash\":\"$(sha1 "$cdn/assets.modcdn.example/$asset")\"}]
    done
    echo "$assets" > "$cdn/launcher.modclient.example/release/$game_version-assets.json"
    native() { echo "{\"feather\": true, \"name\": \"feather-natives-$1.zip\", \"url\": \"https://launcher.modclient.example/libraries/feather-natives.zip\", \"sha1\": \"$(sha1 "$libraries/feather-natives.zip")\", \"extracted_files\": [{\"name\": \"libfeather.so\", \"hash\": \"$(sha1 "$tmp/natives/libfeather.so")\"}]}"; }
    cat > "$cdn/launcher.modclient.example/release/$game_version-fabric.json" <<EOF
{
  "libraries": [
    {"name": "net/feather/$feather_mod", "url": "https://launcher.modclient.example/libraries/net/feather/$feather_mod", "sha1": "$(sha1 "$libraries/net/feather/$feather_mod")", "feather": true, "classpath": false},
    {"name": "feather-lib-1.0.jar", "url": "https://launcher.modclient.example/libraries/feather-lib-1.0.jar", "sha1": "$(sha1 "$libraries/feather-lib-1.0.jar")", "feather": true}
  ],
  "native_libraries": [{"natives": {"linux": $(native linux), "linux-arm": $(native linux-arm)}}],
  "assets_index": {"name": "$game_version", "url": "$release/$game_version-assets.json"}
}
EOF

    # The Fabric-API list
    jar_of "$cdn/loader.modclient.example/fabric-api/fabric-api-$game_version.jar" "$stubs/fabric-api"
    cat > "$cdn/loader.modclient.example/fabric_api.json" <<EOF
{"$game_version": {"sha1": "$(sha1 "$cdn/loader.modclient.example/fabric-api/fabric-api-$game_version.jar")", "url": "https://loader.modclient.example/fabric-api/fabric-api-$game_version.jar"}}
EOF
    rm -rf "$tmp"
fi

mkdir -p "$game/mods" "$game/natives"
rm -f "$game/mods/$module"-*.jar
cp "$edition_jar" "$game/mods/"
[ -f "$game/mods/fabric-api.jar" ] || jar_of "$game/mods/fabric-api.jar" "$stubs/fabric-api"

ssl="-Djavax.net.ssl.keyStore=$stubs/cdn.p12 -Djavax.net.ssl.keyStorePassword=changeit -Djavax.net.ssl.trustStore=$stubs/cdn.p12 -Djavax.net.ssl.trustStorePassword=changeit"
classpath="$stubs/target/stubs-0.2.3.jar:$stubs/target/lib/*"

# shellcheck disable=SC2086
java $ssl -cp "$classpath" net.selvotro.stubs.CdnServer "$cdn" &
cdn_pid=$!
trap 'kill $cdn_pid 2>/dev/null || true' EXIT
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.2
done

display=()
if [ -z "${DISPLAY:-}" ]; then
    display=(xvfb-run -a -s "-screen 0 1280x800x24")
fi
cd "$game"
# shellcheck disable=SC2086
"${display[@]}" java $ssl -Djdk.net.hosts.file="$stubs/hosts" -Dfabric.gameVersion="$game_version" \
    -Djava.library.path="$game/natives" ${JAVA_OPTS:-} -cp "$classpath" net.fabricmc.loader.impl.launch.knot.KnotClient
