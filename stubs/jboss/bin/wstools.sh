#!/bin/sh
# Stand-in for JBossWS wstools: runs WSTools.java with Java's single-file launcher.
exec java "$(dirname "$0")/WSTools.java" "$@"
