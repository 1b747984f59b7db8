#!/bin/bash
# Stops the stand-in for the app's Parse backend started by start.sh: node by its pid file,
# PostgreSQL through pg_ctl (its own postmaster.pid).
set -uo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
PARSE_DATA="${PARSE_DATA:-$HERE/.data}"
NODE_PID="$PARSE_DATA/node.pid"
PGDIR="$PARSE_DATA/pg"

if [ -f "$NODE_PID" ]; then
  pid="$(cat "$NODE_PID")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  fi
  rm -f "$NODE_PID"
fi
if [ -f "$PGDIR/postmaster.pid" ]; then
  if [ "$(id -u)" = 0 ]; then
    runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$PGDIR" -w -m fast stop >/dev/null
  else
    /usr/lib/postgresql/15/bin/pg_ctl -D "$PGDIR" -w -m fast stop >/dev/null
  fi
fi
echo "parse stand-in stopped"
