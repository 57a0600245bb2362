#!/usr/bin/env bash
# TLS material and name map for the stub server (stubs/server), run by the Maven build before
# the tests. Writes into OUT_DIR:
#   server.p12      self-signed key and certificate (PKCS12) naming every host the stub stands in
#                   for: the access host, the diagnostics host, the two model hosts, each site
#                   of src/main/assets/serega-diagnostics-catalog.json, and ip 127.0.0.1;
#   truststore.p12  that certificate alone, for -Djavax.net.ssl.trustStore;
#   hosts           "127.0.0.1 name" lines for -Djdk.net.hosts.file.
# Idempotent: when all three exist for the same names, nothing is redone.
# Usage: stub-certs.sh OUT_DIR [PASSWORD]   (password of both stores, default stubpass)
set -euo pipefail

OUT=${1:?output dir, e.g. target/stub-server}
PASSWORD=${2:-stubpass}
HERE=$(cd "$(dirname "$0")" && pwd)
CATALOG="$HERE/../src/main/assets/serega-diagnostics-catalog.json"

command -v keytool >/dev/null || { echo "keytool not found: a JDK is needed" >&2; exit 1; }
[ -f "$CATALOG" ] || { echo "$CATALOG missing" >&2; exit 1; }

names=(api.access-service.example diagnostics.example huggingface.co models.silero.ai)
while read -r host; do
    [[ " ${names[*]} " == *" $host "* ]] || names+=("$host")
done < <(grep -o '"url"[[:space:]]*:[[:space:]]*"https://[^/:"]*' "$CATALOG" | sed 's#.*https://##')

san="ip:127.0.0.1"
for name in "${names[@]}"; do san+=",dns:$name"; done

mkdir -p "$OUT"
if [ -f "$OUT/server.p12" ] && [ -f "$OUT/truststore.p12" ] && [ -f "$OUT/hosts" ] \
    && [ "$(cat "$OUT/san" 2>/dev/null)" = "$san|$PASSWORD|$(hostname)" ]; then
    exit 0
fi

rm -f "$OUT/server.p12" "$OUT/truststore.p12" "$OUT/server.crt" "$OUT/hosts" "$OUT/san"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stub-server" -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$OUT/server.p12" -storepass "$PASSWORD" -keypass "$PASSWORD" >/dev/null
keytool -exportcert -rfc -alias stub -keystore "$OUT/server.p12" -storepass "$PASSWORD" -file "$OUT/server.crt" >/dev/null
keytool -importcert -noprompt -alias stub -file "$OUT/server.crt" \
    -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass "$PASSWORD" >/dev/null
# With jdk.net.hosts.file set the JVM looks names up only there, so localhost and this machine's
# own name (InetAddress.getLocalHost) stay resolvable too.
printf '127.0.0.1 %s\n' localhost "$(hostname)" "${names[@]}" > "$OUT/hosts"
echo "$san|$PASSWORD|$(hostname)" > "$OUT/san"
echo "stub-certs: wrote $OUT (${#names[@]} names)"
