#!/usr/bin/env bash
# Starts the applet the way its users meet it, with the stand-ins of stubs/: builds the project, starts
# the timestamp authority stand-in on 127.0.0.1:8318 (hades.html asks it), makes the SoftHSM token
# (token.sh, PIN 1234) and opens the page given in the page host. Needs a display (xvfb-run -a where
# there is none). The page's fields, with the signed XML, are printed when the window is closed.
# Usage: stubs/start.sh stubs/desig.html
set -e
page=$(realpath "$1")
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package
mvn -q -B exec:exec -Drun.main=stubs.TimestampAuthority -Drun.args=8318 &
tsa=$!
trap 'pkill -P $tsa; kill $tsa' EXIT
stubs/token.sh mvn -q -B exec:exec -Drun.args="$page"
