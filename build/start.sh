#!/bin/bash
# Starts the program: the backend stand-in with its sample data, then App and MainActivity under
# Robolectric; prints what the Live screen shows once the fetches have returned, then stops both.
set -e
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dtest.redirect=false 2>&1 | sed -n '/===== Live screen/,$p' | sed 's/\x1b\[[0-9;]*m//g'
