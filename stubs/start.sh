#!/bin/bash
# Starts the stand-in for the network's server (stubs/server.py) on 127.0.0.1:<port> in the
# background, replacing one that an earlier build started, and waits until it answers.
# usage: stubs/start.sh <port> <target dir>     (run by Maven before the tests and the start command)
set -eu
PORT=$1
T=$2
mkdir -p "$T"
if [ -f "$T/stub.pid" ]; then kill "$(cat "$T/stub.pid")" 2>/dev/null || true; sleep 0.3; fi
nohup python3 "$(dirname "$0")/server.py" --port "$PORT" < /dev/null > "$T/stub.log" 2>&1 &
echo $! > "$T/stub.pid"
for _ in $(seq 50); do
  if python3 -c "import urllib.request,sys; urllib.request.urlopen('http://127.0.0.1:$PORT/api/lineup', timeout=1)" 2>/dev/null; then exit 0; fi
  sleep 0.2
done
echo "stub server did not start:"; cat "$T/stub.log"; exit 1
