#!/usr/bin/env bash
# Starts the program (README): builds if needed, starts the server stand-in on 127.0.0.1 and runs the
# launcher activity on the Robolectric device host; screens are printed and saved under target/screens/.
# Options: -Dsteps="tap:TEXT;type:TEXT;wait:S;back;online:false" (a user's steps), -Dseconds=N (real
# time to run after them, default 30), -Doffline=true (no network and no server stand-in).
cd "$(dirname "$0")/.."
exec mvn -B -q test -Dtest=StartHost -Dsurefire.failIfNoSpecifiedTests=false "$@"
