#!/usr/bin/env bash
# Local backend for development and tests:
#   PostgreSQL        127.0.0.1:54329
#   parse-server      http://127.0.0.1:1337/parse/bbcenglish   (seeded from backend/seed.json)
#   media server      http://127.0.0.1:8081/                    (audio and images named by the seed)
#   dictionary stub   http://127.0.0.1:8082/gapi/translate
# All runtime state (database, logs, pid files, media) lives in .run/ at the repository root.
# Usage: bash backend/backend.sh start|stop|status
set -euo pipefail

BACKEND_DIR=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
ROOT=$(cd "$BACKEND_DIR/.." && pwd)
DICT_DIR="$ROOT/stubs/dictionary-service"
RUN="$ROOT/.run"
LOGS="$RUN/logs"
PIDS="$RUN/pids"
MEDIA="$RUN/media"

HOST=127.0.0.1
PG_PORT=54329
PARSE_PORT=1337
MEDIA_PORT=8081
DICT_PORT=8082
DB_NAME=parse
PARSE_MOUNT=/parse/bbcenglish
PARSE_URL="http://$HOST:$PARSE_PORT$PARSE_MOUNT"
MEDIA_URL="http://$HOST:$MEDIA_PORT/"
DICT_URL="http://$HOST:$DICT_PORT/gapi/translate"
export PARSE_APP_ID=YOUR_PARSE_APP_ID
export PARSE_CLIENT_KEY=YOUR_PARSE_CLIENT_KEY
export PARSE_MASTER_KEY=local-master-key
export DATABASE_URI="postgres://postgres@$HOST:$PG_PORT/$DB_NAME"
export SEED_FILE="$BACKEND_DIR/seed.json"
export RUN_DIR="$RUN" MEDIA_DIR="$MEDIA" PARSE_HOST="$HOST" PARSE_PORT PARSE_MOUNT PARSE_URL MEDIA_PORT

say() { echo "backend: $*"; }

# fail MESSAGE [LOGFILE]: print the message and the end of the log, then exit non-zero.
fail() {
  echo "backend: FAILED: $1" >&2
  if [ -n "${2:-}" ] && [ -f "$2" ]; then
    echo "---- last lines of $2 ----" >&2
    tail -n 40 "$2" >&2
  fi
  exit 1
}

is_root() { [ "$(id -u)" = 0 ]; }

# Runs a command as the owner of the database files.
as_pg() { if is_root; then runuser -u postgres -- "$@"; else "$@"; fi; }

find_pg_bin() {
  local d
  for d in $(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -rV); do
    if [ -x "$d/pg_ctl" ]; then echo "$d"; return 0; fi
  done
  return 1
}

# Where the database lives: .run/ when the postgres user can reach it, otherwise a folder of its own
# under /var/tmp (when the clone sits below a folder that other users cannot enter).
pg_paths() {
  PG_BASE="$RUN"
  if is_root && [ -d "$RUN" ] && ! runuser -u postgres -- test -x "$RUN"; then
    PG_BASE="/var/tmp/bbcenglish-pg-$(printf '%s' "$ROOT" | cksum | cut -d' ' -f1)"
  fi
  PGDATA="$PG_BASE/pgdata"
  PGSOCK="$PG_BASE/pgsock"
  PGLOG="$PG_BASE/pglog/postgres.log"
}

install_missing() {
  local missing=()
  find_pg_bin >/dev/null || missing+=(postgresql)
  command -v sox >/dev/null || missing+=(sox)
  dpkg-query -W -f='${Status}' libsox-fmt-mp3 2>/dev/null | grep -q 'ok installed' || missing+=(libsox-fmt-mp3)
  command -v curl >/dev/null || missing+=(curl)
  if [ ${#missing[@]} -gt 0 ]; then
    is_root || fail "missing packages (${missing[*]}); install them as root"
    say "installing ${missing[*]}"
    { DEBIAN_FRONTEND=noninteractive apt-get update &&
      DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends "${missing[@]}"; } \
      >"$LOGS/apt.log" 2>&1 || fail "apt-get install ${missing[*]}" "$LOGS/apt.log"
  fi
  command -v node >/dev/null || fail "node (20.19 or newer) is needed"
  if [ ! -d "$BACKEND_DIR/node_modules/parse-server" ]; then
    say "npm ci in backend/"
    (cd "$BACKEND_DIR" && npm ci --no-audit --no-fund) >"$LOGS/npm.log" 2>&1 || fail "npm ci" "$LOGS/npm.log"
  fi
}

pg_running() {
  [ -f "$PGDATA/postmaster.pid" ] && as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1
}

start_postgres() {
  mkdir -p "$PGDATA" "$PGSOCK" "$(dirname "$PGLOG")"
  touch "$PGLOG"
  if is_root; then chown postgres:postgres "$PGDATA" "$PGSOCK" "$(dirname "$PGLOG")" "$PGLOG"; fi
  chmod 700 "$PGDATA"
  if [ ! -s "$PGDATA/PG_VERSION" ]; then
    [ "$PG_BASE" = "$RUN" ] || say "database in $PG_BASE (the postgres user cannot enter $RUN)"
    as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --locale=C >>"$PGLOG" 2>&1 \
      || fail "initdb" "$PGLOG"
  fi
  if pg_running; then
    say "postgres already running"
  else
    port_busy "$PG_PORT" && fail "port $PG_PORT is taken by another process (not started by this script)"
    as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGLOG" -w -t 60 \
      -o "-c listen_addresses=$HOST -c port=$PG_PORT -c unix_socket_directories=$PGSOCK" start >/dev/null \
      || fail "postgres did not start" "$PGLOG"
  fi
  local psql=("$PGBIN/psql" -h "$PGSOCK" -p "$PG_PORT" -U postgres -d postgres -tAq)
  if ! "${psql[@]}" -c "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'" | grep -q 1; then
    "${psql[@]}" -c "CREATE DATABASE $DB_NAME" >>"$PGLOG" 2>&1 || fail "create database $DB_NAME" "$PGLOG"
  fi
}

port_busy() { (exec 3<>"/dev/tcp/$HOST/$1") 2>/dev/null; }

# True when the service's pid file names a live node process.
pid_alive() {
  local pid
  pid=$(cat "$PIDS/$1.pid" 2>/dev/null) || return 1
  kill -0 "$pid" 2>/dev/null && grep -qa node "/proc/$pid/cmdline" 2>/dev/null
}

# start_service NAME PORT COMMAND...: starts a node service in the background unless it is running.
# Sets STARTED=1 when it started it now.
start_service() {
  local name=$1 port=$2; shift 2
  STARTED=0
  if pid_alive "$name"; then
    say "$name already running (pid $(cat "$PIDS/$name.pid"))"
    return 0
  fi
  port_busy "$port" && fail "port $port is taken by another process (not started by this script)"
  nohup setsid "$@" >"$LOGS/$name.log" 2>&1 </dev/null &
  echo $! >"$PIDS/$name.pid"
  STARTED=1
}

# wait_for NAME URL [SECONDS]: waits until URL answers with a 2xx (any answer for the media server).
wait_for() {
  local name=$1 url=$2 limit=${3:-60} code i
  for ((i = 0; i < limit * 4; i++)); do
    code=$(curl -s -o /dev/null -w '%{http_code}' --max-time 2 "$url" || true)
    case "$code" in 2??) return 0 ;; 404) [ "$name" = media ] && return 0 ;; esac
    pid_alive "$name" || fail "$name stopped while starting" "$LOGS/$name.log"
    sleep 0.25
  done
  fail "$name did not answer $url within ${limit}s" "$LOGS/$name.log"
}

seed_parse() {
  local sum
  sum=$(cksum <"$SEED_FILE")
  if [ "$1" = 1 ] || [ "$(cat "$RUN/seeded" 2>/dev/null)" != "$sum" ]; then
    node "$BACKEND_DIR/seed.js" >"$LOGS/seed.log" 2>&1 || fail "seeding from backend/seed.json" "$LOGS/seed.log"
    # Fresh statistics, so that counts without a where clause (estimates on PostgreSQL) are right.
    "$PGBIN/psql" -h "$PGSOCK" -p "$PG_PORT" -U postgres -d "$DB_NAME" -q -c ANALYZE >>"$LOGS/seed.log" 2>&1 || true
    echo "$sum" >"$RUN/seeded"
    say "seeded from backend/seed.json ($(grep -c '^seeded' "$LOGS/seed.log") classes)"
  fi
}

cmd_start() {
  mkdir -p "$LOGS" "$PIDS" "$MEDIA" "$LOGS/parse"
  install_missing
  pg_paths
  PGBIN=$(find_pg_bin) || fail "PostgreSQL binaries not found"
  start_postgres

  start_service parse "$PARSE_PORT" node "$BACKEND_DIR/server.js"
  wait_for parse "$PARSE_URL/health" 120
  seed_parse "$STARTED"

  start_service media "$MEDIA_PORT" node "$BACKEND_DIR/media-server.js"
  wait_for media "$MEDIA_URL"

  start_service dictionary "$DICT_PORT" node "$DICT_DIR/server.js" "$DICT_PORT"
  wait_for dictionary "$DICT_URL?from=eng&dest=vi&format=json&phrase=time&page=1&pretty=false&tm=true"

  echo "postgres    postgres://postgres@$HOST:$PG_PORT/$DB_NAME"
  echo "parse       $PARSE_URL  (appId $PARSE_APP_ID, clientKey $PARSE_CLIENT_KEY)"
  echo "media       $MEDIA_URL"
  echo "dictionary  $DICT_URL"
}

stop_service() {
  local name=$1 pid i
  [ -f "$PIDS/$name.pid" ] || return 0
  pid=$(cat "$PIDS/$name.pid")
  if pid_alive "$name"; then
    kill "$pid" 2>/dev/null || true
    for ((i = 0; i < 40; i++)); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -9 "$pid" 2>/dev/null || true
    say "stopped $name"
  fi
  rm -f "$PIDS/$name.pid"
}

cmd_stop() {
  stop_service dictionary
  stop_service media
  stop_service parse
  pg_paths
  PGBIN=$(find_pg_bin) || return 0
  if pg_running; then
    as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null && say "stopped postgres"
  fi
  say "all stopped"
}

cmd_status() {
  local ok=0 state
  pg_paths
  PGBIN=$(find_pg_bin || true)
  if [ -n "$PGBIN" ] && pg_running; then state=up; else state=down; ok=1; fi
  echo "postgres    $state  postgres://postgres@$HOST:$PG_PORT/$DB_NAME"
  for svc in "parse $PARSE_URL" "media $MEDIA_URL" "dictionary $DICT_URL"; do
    set -- $svc
    if pid_alive "$1"; then state=up; else state=down; ok=1; fi
    printf '%-11s %s  %s\n' "$1" "$state" "$2"
  done
  return $ok
}

case "${1:-}" in
  start) cmd_start ;;
  stop) cmd_stop ;;
  status) cmd_status ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
