#!/bin/sh
# Stand-in for the vendor cloud (not the real service): makes OUTDIR/cloud.p12 (self-signed RSA
# certificate for every host in hosts.txt, localhost and 127.0.0.1; store password changeit) and
# OUTDIR/hosts ("127.0.0.1 host1 host2 ...", for -Djdk.net.hosts.file). Skips the work when both
# files exist and are newer than hosts.txt. Usage: make-certs.sh OUTDIR
set -eu
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?usage: make-certs.sh OUTDIR}
list="$here/hosts.txt"
mkdir -p "$out"
if [ "$out/cloud.p12" -nt "$list" ] && [ "$out/hosts" -nt "$list" ]; then
    exit 0
fi
names=$(sed 's/#.*//' "$list" | tr -s ' \t\r\n' ' ' | sed 's/^ //; s/ $//')
san=""
for h in $names localhost; do san="${san}dns:$h,"; done
san="${san}ip:127.0.0.1"
rm -f "$out/cloud.p12" "$out/hosts"
keytool -genkeypair -alias cloud -keyalg RSA -keysize 2048 -validity 9000 \
    -dname "CN=vendor cloud stand-in" -ext "san=$san" \
    -keystore "$out/cloud.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
# localhost and this machine's own name too: the hosts file is the JVM's only resolver then.
echo "127.0.0.1 $names localhost $(hostname 2>/dev/null || true)" > "$out/hosts"
