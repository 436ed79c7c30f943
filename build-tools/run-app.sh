#!/usr/bin/env bash
# Runs the app under Robolectric against a signage server (default: the stand-in in stubs/ on
# port 8080): bash build-tools/run-app.sh [server-url] [seconds]. Type keys on standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
server=${1:-http://127.0.0.1:8080}
seconds=${2:-120}
python3 build-tools/android.py prepare
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Dsignage.serverUrl="$server" -Dsignage.runSeconds="$seconds" \
    -Dsignage.screenshot=target/screenshot.png -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore com.bribeno.signage.AppRun
