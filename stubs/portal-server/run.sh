#!/bin/sh
# Starts the portal stand-in alone (port 8765 unless given), without building the app:
#   stubs/portal-server/run.sh [port]
set -e
here=$(cd "$(dirname "$0")" && pwd)
gson=$(ls "$HOME"/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar)
out=${TMPDIR:-/tmp}/portal-stub-classes
mkdir -p "$out"
javac -d "$out" -cp "$gson" "$here"/java/com/veldevan/portalstub/*.java
exec java -cp "$out:$here/resources:$gson" com.veldevan.portalstub.PortalStubServer "$@"
