#!/bin/bash
# The start: runs the app under Robolectric (its host here) from MainActivity for <seconds>,
# with the cloud stand-in (started by the test listener) and the MQTT broker beside it.
# Usage: build/start.sh [seconds] [QR text to scan on the device screen, e.g. "1,aabbcc,Front@"]
set -euo pipefail
cd "$(dirname "$0")/.."
if ! build/broker.sh running; then
  build/broker.sh start
  trap 'build/broker.sh stop' EXIT
fi
mvn -q -B test -Dtest=AppHost -Dhost.seconds="${1:-60}" -Dhost.scan="${2:-}" -Dsurefire.failIfNoSpecifiedTests=false
