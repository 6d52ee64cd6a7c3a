#!/usr/bin/env bash
# Builds the app and runs its tests on a clean checkout. Extra arguments go to Maven (e.g. -Dtest=PrintQueueTest).
set -euo pipefail
cd "$(dirname "$0")/.."
tools/setup.sh
mvn -B test "$@"
