#!/usr/bin/env bash
# Starts the app in its host, Robolectric, against stubs/ApiServer, and plays a calls file:
#   bash run.sh CALLS_FILE
# Each line is a Native call as the page makes it (search ["wy","潮汐",1]), or wait MS,
# type VIEW TEXT, click VIEW, back, cookie HOST COOKIE, button NEXT (a media key), service NEXT.
set -e
here=$(cd "$(dirname "$0")" && pwd)
calls=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
cd "$here"; mkdir -p target
java stubs/ApiServer.java 0 > target/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
until grep -q listening target/server.log 2>/dev/null; do sleep 0.2; done
port=$(awk '/listening/{print $2; exit}' target/server.log)
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapi="http://127.0.0.1:$port" -Dcalls="$calls"
