#!/usr/bin/env bash
# Starts the relay stand-in (stubs/relay) as its own program, then the app under Robolectric
# (stubs/host/AppHost.kt) for the given number of seconds. voice-relay.example is pointed at this
# machine by the JVM setting -Djdk.net.hosts.file=stubs/hosts. Usage: bash stubs/start.sh [seconds] [ANDROID_ID]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Djdk.net.hosts.file=stubs/hosts -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  relay.RelayServerKt stubs/relay-data.json < /dev/null &
RELAY=$!
trap 'kill $RELAY 2>/dev/null' EXIT
sleep 2
mvn surefire:test -Dtest=AppHost -Dhost.seconds="${1:-20}" -Dhost.androidId="${2:-3a1416b5926c5358}" | grep -E '^\[(host|screen|relay)\]|FAIL|ERROR'
