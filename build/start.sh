#!/usr/bin/env bash
# The start command: starts the backend stand-in, runs the app under Robolectric, its host here
# (StartApp starts the launcher activity and prints what the screen shows), then stops the backend.
set -uo pipefail
cd "$(dirname "$0")/.."
stubs/parse/start.sh || exit 1
trap 'stubs/parse/stop.sh' EXIT
mvn -B -q test-compile exec:exec@start "$@"
