#!/usr/bin/env bash
# Installs (when absent) and starts the local servers the service uses: Debian's Redis and MariaDB,
# and the stand-ins of this folder for the chain node, AWS KMS and OpenSea. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
LOGS=${TMPDIR:-/tmp}/bestproject-stubs
mkdir -p "$LOGS"
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() {
  for _ in $(seq 1 120); do port_open "$1" && return 0; sleep 0.5; done
  echo "port $1 did not open; see $LOGS" >&2; exit 1
}

if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null; then
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq redis-server mariadb-server >/dev/null
fi
# their output goes to the logs, so that the daemons hold no pipe of the caller open
port_open 6379 || $SUDO service redis-server start >"$LOGS/redis.log" 2>&1 </dev/null
port_open 3306 || $SUDO service mariadb start >"$LOGS/mariadb.log" 2>&1 </dev/null
wait_port 6379
wait_port 3306
$SUDO mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS bestproject;
CREATE USER IF NOT EXISTS 'bestproject'@'localhost' IDENTIFIED BY 'bestproject';
CREATE USER IF NOT EXISTS 'bestproject'@'127.0.0.1' IDENTIFIED BY 'bestproject';
GRANT ALL PRIVILEGES ON bestproject.* TO 'bestproject'@'localhost';
GRANT ALL PRIVILEGES ON bestproject.* TO 'bestproject'@'127.0.0.1';
SQL

[ node_modules/.package-lock.json -nt package-lock.json ] || npm ci --ignore-scripts --no-audit --no-fund
if ! port_open 8545; then
  # a new chain starts at block 0, so the scan starts over too
  redis-cli -h 127.0.0.1 del current_block >/dev/null
  setsid nohup node chain.js >"$LOGS/chain.log" 2>&1 </dev/null &
fi
port_open 4599 || { setsid nohup node kms.js >"$LOGS/kms.log" 2>&1 </dev/null & }
port_open 4600 || { setsid nohup node opensea.js >"$LOGS/opensea.log" 2>&1 </dev/null & }
wait_port 8545
wait_port 4599
wait_port 4600
echo "Redis, MariaDB and the stand-ins are up (logs in $LOGS)"
