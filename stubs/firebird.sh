#!/usr/bin/env bash
# Stand-in for the practice system's Firebird database (stubs/): installs Firebird 3.0 from Debian's
# packages when missing, builds the A_* file functions (a_files.c), starts the server on
# localhost:3050 and creates an empty database from schema.sql. Prints the connection string.
set -euo pipefail
cd "$(dirname "$0")"
UDF_DIR=/usr/local/lib/firebird-stub
DB=/var/lib/firebird/3.0/data/medinet.fdb

if ! command -v isql-fb >/dev/null || [ ! -f /usr/include/ibase.h ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq firebird3.0-server firebird-dev gcc >/dev/null
fi
mkdir -p "$UDF_DIR"
gcc -shared -fPIC -O2 -o "$UDF_DIR/a_files.so" a_files.c
sed -i "s|^UdfAccess = .*|UdfAccess = Restrict $UDF_DIR|" /etc/firebird/3.0/firebird.conf

service firebird3.0 stop >/dev/null 2>&1 || true
rm -f "$DB"
service firebird3.0 start >/dev/null
for _ in $(seq 30); do
    (echo >/dev/tcp/127.0.0.1/3050) 2>/dev/null && break
    sleep 1
done

. /etc/firebird/3.0/SYSDBA.password
export ISC_USER ISC_PASSWORD
{ echo "CREATE DATABASE 'localhost:$DB' DEFAULT CHARACTER SET WIN1250;"; cat schema.sql; } | isql-fb -q -b >/dev/null
echo "firebird://localhost/3050:$DB"
