#!/usr/bin/env bash
# Stops the WildFly that start.sh started.
set -euo pipefail
cd "$(dirname "$0")"
. ./start.env
target/wildfly-26.1.3.Final/bin/jboss-cli.sh --controller="127.0.0.1:$((MGMT_PORT + PORT_OFFSET))" -c --command=:shutdown
