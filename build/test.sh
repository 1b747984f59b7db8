#!/usr/bin/env bash
# Builds the app and runs all tests with the backend stand-in started; stops it afterwards.
set -uo pipefail
cd "$(dirname "$0")/.."
stubs/parse/start.sh || exit 1
trap 'stubs/parse/stop.sh' EXIT
mvn -B test "$@"
