#!/usr/bin/env bash
# Prepares a clean checkout for Maven: installs what the machine lacks (Debian's aapt and framework-res, zip),
# turns the AAR libraries into jars Maven can use, and compiles the resources into the APK Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v zip >/dev/null || need+=(zip)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq && $SUDO apt-get install -y -qq "${need[@]}" >/dev/null
fi
tools/aar-bootstrap.sh
tools/aapt-res.sh
