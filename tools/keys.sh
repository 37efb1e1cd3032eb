#!/usr/bin/env bash
# Makes the replacement server's TLS key (for localhost and 127.0.0.1) and a trust store holding its
# certificate, once per build directory.
set -euo pipefail
target="$1"
mkdir -p "$target"
[ -f "$target/truststore.p12" ] && exit 0
rm -f "$target/server.p12" "$target/server.crt"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$target/server.p12" \
  -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$target/server.p12" -storepass changeit -file "$target/server.crt"
keytool -importcert -noprompt -alias server -file "$target/server.crt" -storetype PKCS12 \
  -keystore "$target/truststore.p12" -storepass changeit
