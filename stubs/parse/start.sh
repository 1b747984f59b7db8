#!/bin/bash
# Starts the stand-in for the app's Parse backend: a local PostgreSQL 15 cluster and parse-server
# (index.js), then sets the Parse Config keys the app reads. Safe to run again while running.
# Env: PARSE_PORT (1337), PG_PORT (5433), PARSE_DATA (./.data), PARSE_LOG ($PARSE_DATA/server.log),
#      PARSE_MASTER_KEY (a fixed local-only value).
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
export PARSE_PORT="${PARSE_PORT:-1337}" PG_PORT="${PG_PORT:-5433}"
export PARSE_DATA="${PARSE_DATA:-$HERE/.data}"
export PARSE_MASTER_KEY="${PARSE_MASTER_KEY:-smartairshow-local-master}"
LOG="${PARSE_LOG:-$PARSE_DATA/server.log}"
PGBIN=/usr/lib/postgresql/15/bin
PGDIR="$PARSE_DATA/pg"
NODE_PID="$PARSE_DATA/node.pid"

as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

mkdir -p "$PARSE_DATA"
chmod 755 "$PARSE_DATA"
if [ ! -f "$PGDIR/PG_VERSION" ]; then
  mkdir -p "$PGDIR"
  [ "$(id -u)" = 0 ] && chown postgres:postgres "$PGDIR"
  as_pg "$PGBIN/initdb" -D "$PGDIR" -U postgres -A trust >/dev/null
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGDIR" status >/dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PGDIR" -w -l "$PGDIR/postgres.log" \
    -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k $PGDIR" start >/dev/null
fi
PSQL=("$PGBIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -d postgres -tAq)
if [ "$("${PSQL[@]}" -c "SELECT 1 FROM pg_database WHERE datname = 'parse'")" != 1 ]; then
  "${PSQL[@]}" -c "CREATE DATABASE parse"
fi

[ -d "$HERE/node_modules" ] || (cd "$HERE" && npm ci --no-audit --no-fund)

if [ -f "$NODE_PID" ] && kill -0 "$(cat "$NODE_PID")" 2>/dev/null; then
  echo "parse-server already running (pid $(cat "$NODE_PID"))"
else
  nohup node "$HERE/index.js" >>"$LOG" 2>&1 &
  echo $! >"$NODE_PID"
fi

HEALTH="http://127.0.0.1:$PARSE_PORT/parse/health"
for _ in $(seq 60); do
  curl -fsS "$HEALTH" 2>/dev/null | grep -q '"ok"' && break
  if ! kill -0 "$(cat "$NODE_PID")" 2>/dev/null; then
    echo "parse-server exited; see $LOG" >&2; tail -20 "$LOG" >&2; exit 1
  fi
  sleep 1
done
curl -fsS "$HEALTH" 2>/dev/null | grep -q '"ok"' || { echo "parse-server not healthy after 60 s; see $LOG" >&2; exit 1; }

# The Parse Config keys the app reads (%s takes the user's referral code; updateApp: the app
# update's download address).
curl -fsS -o /dev/null -X PUT "http://127.0.0.1:$PARSE_PORT/parse/config" \
  -H 'X-Parse-Application-Id: smartairshow' -H "X-Parse-Master-Key: $PARSE_MASTER_KEY" \
  -H 'Content-Type: application/json' --data-binary @- <<'JSON'
{"params": {
  "campaign_new": "邀请好友下载航展App，好友注册时填写您的邀请码 %s，即可参加抽奖。",
  "android_share_link1": "我在用航展App，一起来看航展吧！下载地址：https://example.com/smartairshow/download?referrer=%s",
  "gift_notify": "恭喜您中奖！请凭手机号到服务台领取奖品，领奖编号：",
  "no_gift_msg": "很遗憾，您本次未中奖，感谢参与！",
  "updateApp": "https://example.com/smartairshow/smartairshow.apk"
}}
JSON
# FriendGroup, with the columns the app queries: no client reads a group's code (authcode); Cloud
# Code checks it when a row is saved.
CLP='"classLevelPermissions": {"find": {"*": true}, "count": {"*": true}, "get": {"*": true},
  "create": {"*": true}, "update": {"*": true}, "delete": {"*": true}, "addField": {"*": true},
  "protectedFields": {"*": ["authcode"]}}'
schema() {
  curl -fsS -o /dev/null -X "$1" "http://127.0.0.1:$PARSE_PORT/parse/schemas/FriendGroup" \
    -H 'X-Parse-Application-Id: smartairshow' -H "X-Parse-Master-Key: $PARSE_MASTER_KEY" \
    -H 'Content-Type: application/json' -d "$2"
}
USER='{"type": "Pointer", "targetClass": "_User"}'
schema POST "{\"fields\": {\"name\": {\"type\": \"String\"}, \"authcode\": {\"type\": \"String\"},
  \"owner\": $USER, \"join\": $USER}, $CLP}" 2>/dev/null || schema PUT "{$CLP}"
echo "parse-server up at http://127.0.0.1:$PARSE_PORT/parse (log: $LOG)"
