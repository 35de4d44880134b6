#!/bin/bash
# Stand-in for the vendor's update server: builds the site with make-site.sh, then serves it over HTTP
# on the loopback only (127.0.0.1), with Python's http.server.
# Port: the first argument, or KAP_UPDATE_PORT, or 18080 (the port of resources/config/properties_kapmanagerdv.xml).
# Folder: KAP_UPDATE_SITE, or a new temporary folder.
# Usage: serve.sh [PORT]          (stop it with Ctrl-C)
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
PORT=${1:-${KAP_UPDATE_PORT:-18080}}
SITE=${KAP_UPDATE_SITE:-$(mktemp -d "${TMPDIR:-/tmp}/kap-update-site.XXXXXX")}
bash "$HERE/make-site.sh" "$SITE"
echo "Serving $SITE on http://127.0.0.1:$PORT/"
exec python3 -m http.server --bind 127.0.0.1 --directory "$SITE" "$PORT"
