#!/bin/bash
# Installs what the build needs if it is missing (Debian's aapt and the framework resources), then builds
# and runs the tests.
set -e
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
mvn -B test "$@"
