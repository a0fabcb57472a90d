#!/usr/bin/env bash
# Starts the backend stand-in (Backend.java) on https://localhost:8443, waits for its port, runs the
# command it is given, then stops the stand-in. Makes the PKCS12 key with keytool when it is missing.
dir="$(cd "$(dirname "$0")" && pwd)"
[ -f "$dir/backend.p12" ] || keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext san=dns:localhost -storetype PKCS12 -keystore "$dir/backend.p12" \
    -storepass movida -keypass movida || exit 1
java "$dir/Backend.java" "$dir" &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
for i in $(seq 1 150); do
    (exec 3<>/dev/tcp/localhost/8443) 2>/dev/null && break
    kill -0 $pid 2>/dev/null || { echo "backend stand-in did not start" >&2; exit 1; }
    sleep 0.2
done
"$@"
