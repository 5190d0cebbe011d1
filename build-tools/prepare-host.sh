#!/bin/sh
# Builds the host side of the stand-ins into $1 (target/host):
#  - native/: every stubs/native/*.c, as lib<name>.so. A file with JNI exports becomes a shared
#    library (System.loadLibrary), any other an executable (named as Android installs them).
#  - tls/: a key pair for the host names the app calls (server.p12 for the stand-in servers,
#    trust.p12 for the JVM that runs the app) and hosts, which maps those names to this machine.
set -e
out=$1
jdk=$2
mkdir -p "$out/native" "$out/tls"
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  n=$(basename "$c" .c)
  if grep -q JNIEXPORT "$c"; then
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/lib$n.so" "$c"
  else
    gcc -O2 -o "$out/native/lib$n.so" "$c"
  fi
done
names="config.example api.example st.analytics.example www.google.com"
# One key pair for every build folder of this tree (target/tls), so that a stand-in server and an
# app run from different build folders trust each other.
keys=target/tls
if [ ! -f "$keys/trust.p12" ]; then
  mkdir -p "$keys"
  san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
  "$jdk/bin/keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=standin -ext "SAN=${san}dns:localhost" -storetype PKCS12 \
    -keystore "$keys/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
  "$jdk/bin/keytool" -exportcert -alias standin -keystore "$keys/server.p12" -storepass changeit \
    -file "$keys/server.cer" >/dev/null 2>&1
  "$jdk/bin/keytool" -importcert -noprompt -alias standin -file "$keys/server.cer" \
    -storetype PKCS12 -keystore "$keys/trust.p12" -storepass changeit >/dev/null 2>&1
fi
cp "$keys/server.p12" "$keys/trust.p12" "$out/tls/"
echo "127.0.0.1 $names localhost" > "$out/hosts"
