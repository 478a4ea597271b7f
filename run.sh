#!/bin/bash
# Starts the app: builds it, starts the stand-in server (stubs/), launches MainActivity under Robolectric
# and hands it the remote keys read from standard input, typed or piped, as they come.
# (Maven swallows input that is already waiting when it starts, so the keys go through a FIFO.)
set -eu
cd "$(dirname "$0")"
mkdir -p target/run
rm -f target/run/keys
mkfifo target/run/keys
mvn -q test-compile exec:exec@run < /dev/null &
cat > target/run/keys
wait $!
