#!/usr/bin/env bash
# Starts the app in its host (Robolectric) for SECONDS (default 60), with the backend and LAN printer stand-ins
# of stubs/host on loopback; the screens it shows are written to target/screens/. See README.md.
set -euo pipefail
cd "$(dirname "$0")/.."
tools/setup.sh
mvn -B test -Dtest=AppLaunch -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch.seconds="${1:-60}"
