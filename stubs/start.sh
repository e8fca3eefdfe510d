#!/usr/bin/env bash
# Starts the stand-in for the public services (stub_server.py) on 127.0.0.1:443.
# Makes under target/stub: a self-signed certificate for the services' host names, a truststore
# holding it, a hosts file mapping the names to 127.0.0.1, and a working copy of ledger.json.
# The JVM reads them through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (see pom.xml).
# Running it again while the stub answers only lays the ledger copy anew.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
state="$root/target/stub"
hosts=(cloudflare-eth.com ethereum-rpc.publicnode.com eth.blockscout.com blockstream.info api.trongrid.io
       api.mainnet-beta.solana.com solana-rpc.publicnode.com api.coingecko.com reports.example reporting.example)

answers() {
    python3 - "$state" <<'PY'
import ssl, sys, urllib.request
context = ssl.create_default_context(cafile=f"{sys.argv[1]}/cert.pem")
context.check_hostname = False
try:
    urllib.request.urlopen("https://127.0.0.1/devinfo/api/version", context=context, timeout=2)
except urllib.error.HTTPError:
    pass
PY
}

mkdir -p "$state"
if [ ! -f "$state/truststore.jks" ]; then
    names=$(printf 'DNS:%s,' "${hosts[@]}")
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=wallet-stub" \
        -addext "subjectAltName=${names%,}" -keyout "$state/key.pem" -out "$state/cert.pem" 2>/dev/null
    keytool -importcert -noprompt -alias wallet-stub -file "$state/cert.pem" \
        -keystore "$state/truststore.jks" -storepass changeit >/dev/null
fi
echo "127.0.0.1 ${hosts[*]}" > "$state/hosts"
cp "$root/stubs/ledger.json" "$state/ledger.json"
if answers 2>/dev/null; then
    echo "stub already running; its ledger is laid anew"
    exit 0
fi
: > "$state/requests.log"
nohup python3 "$root/stubs/stub_server.py" "$state" > "$state/server.out" 2>&1 &
for _ in $(seq 1 50); do
    if answers 2>/dev/null; then
        echo "stub running on 127.0.0.1:443"
        exit 0
    fi
    sleep 0.2
done
echo "stub did not start:" >&2
cat "$state/server.out" >&2
exit 1
