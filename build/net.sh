#!/bin/bash
# Points the app's server names at this machine for tests and the start: a hosts file for
# -Djdk.net.hosts.file, and a certificate for those names (key store for the cloud stand-in,
# trust store for the app). Args: output dir. Made at build time; never committed.
set -euo pipefail
D=$1; mkdir -p "$D"
NAMES="app-server.example push.example dingdong.example updates.example"
printf '127.0.0.1 localhost %s\n' "$NAMES" > "$D/hosts"
[ -f "$D/trust.p12" ] && exit 0
rm -f "$D/server.p12" "$D/server.crt"
SAN="ip:127.0.0.1,dns:localhost"; for n in $NAMES; do SAN="$SAN,dns:$n"; done
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias server -dname CN=app-server.example \
  -ext "SAN=$SAN" -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$D/server.p12" -storepass changeit -file "$D/server.crt"
keytool -importcert -noprompt -alias server -file "$D/server.crt" -keystore "$D/trust.p12" \
  -storetype PKCS12 -storepass changeit
