#!/usr/bin/env bash
# Starts the local stand-in server (WeatherServer.java) in the background, unless one already
# listens on 127.0.0.1:443, and waits until it does.
cd "$(dirname "$0")/../.." || exit 1
listening() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if ! listening; then
  mkdir -p ~/.galnetra-server
  nohup java -Djava.awt.headless=true stubs/server/WeatherServer.java </dev/null >~/.galnetra-server/server.log 2>&1 &
  for _ in $(seq 1 240); do listening && break; sleep 0.5; done
fi
listening || { cat ~/.galnetra-server/server.log; exit 1; }
