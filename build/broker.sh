#!/bin/bash
# Starts, stops or checks (running) Debian's mosquitto on 127.0.0.1:1883 for the tests and the start.
set -u
PIDF=/tmp/dingdong-mosquitto.pid
case "${1:-start}" in
  running)
    [ -f $PIDF ] && kill -0 "$(cat $PIDF)" 2>/dev/null ;;
  start)
    "$0" running && exit 0
    printf 'listener 1883 127.0.0.1\nallow_anonymous true\n' > /tmp/dingdong-mosquitto.conf
    mosquitto -c /tmp/dingdong-mosquitto.conf -d
    sleep 1; pgrep -n -f dingdong-mosquitto.conf > $PIDF ;;
  stop)
    if [ -f $PIDF ]; then
      P=$(cat $PIDF); kill "$P" 2>/dev/null
      while kill -0 "$P" 2>/dev/null; do sleep 0.2; done
    fi
    rm -f $PIDF ;;
esac
