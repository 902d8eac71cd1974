#!/usr/bin/env bash
# Points the API host names at this machine for the stand-in server (stubs/server/ApiServer.java):
# target/stub-host/hosts (read through -Djdk.net.hosts.file), a server key store whose certificate
# names those hosts (server.jks) and a trust store holding that certificate (trust.jks).
# Password of both stores: changeit. Run from the project root; an existing set is kept.
# STUB_HOST_IP (default 127.0.0.1) picks the loopback address, so that two checkouts can run at once.
set -euo pipefail
dir=target/stub-host
hosts="api.service.example api1.service.example api2.service.example link.service.example feedback.service.example"
mkdir -p $dir

{
  echo "127.0.0.1 localhost"
  for h in $hosts; do echo "${STUB_HOST_IP:-127.0.0.1} $h"; done
} > $dir/hosts

if [ ! -f $dir/server.jks ] || [ ! -f $dir/trust.jks ]; then
  rm -f $dir/server.jks $dir/trust.jks $dir/server.crt
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  keytool -genkeypair -keystore $dir/server.jks -storepass changeit -keypass changeit \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.service.example" -ext "san=$san" >/dev/null 2>&1
  keytool -exportcert -rfc -keystore $dir/server.jks -storepass changeit -alias server \
    -file $dir/server.crt >/dev/null 2>&1
  keytool -importcert -noprompt -keystore $dir/trust.jks -storepass changeit -alias server \
    -file $dir/server.crt >/dev/null 2>&1
fi
echo "$dir: hosts, server.jks, trust.jks"
