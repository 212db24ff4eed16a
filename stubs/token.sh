#!/usr/bin/env bash
# Stand-in for the user's smartcard: a SoftHSM2 token (a real PKCS#11 library, Debian softhsm2) with
# PIN 1234, holding two keys whose certificates are valid now and one whose certificate has expired;
# a folder holding softhsm2.dll linked to libsofthsm2.so; SOFTHSM2_CONF and Path (';'-separated, as
# the applet reads it on Windows) set for the command that follows.
# Usage: stubs/token.sh COMMAND [ARG...]   (the token is made once, in target/token)
set -e
dir=$(cd "$(dirname "$0")/.." && pwd)/target/token
export SOFTHSM2_CONF=$dir/softhsm2.conf
export Path="$dir/nothing;$dir/drivers"
if [ ! -f "$dir/ready" ]; then
  rm -rf "$dir" && mkdir -p "$dir/tokens" "$dir/drivers"
  lib=/usr/lib/softhsm/libsofthsm2.so
  echo "directories.tokendir = $dir/tokens" > "$SOFTHSM2_CONF"
  ln -s "$lib" "$dir/drivers/softhsm2.dll"
  softhsm2-util --init-token --free --label applet --pin 1234 --so-pin 123456 >/dev/null
  printf 'name = token\nlibrary = %s\n' "$lib" > "$dir/pkcs11.cfg"
  key() { keytool -genkeypair -keystore NONE -storetype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 \
            -providerArg "$dir/pkcs11.cfg" -storepass 1234 -keyalg RSA -keysize 2048 "$@"; }
  key -alias ivan -dname "CN=Ivan Petrov, O=Test" -validity 365
  key -alias maria -dname "CN=Maria Georgieva, O=Test" -validity 365
  key -alias old -dname "CN=Old Key, O=Test" -startdate -2y -validity 30
  touch "$dir/ready"
fi
exec "$@"
