#!/usr/bin/env bash
# Starts the app under Robolectric with the stand-in server (see README.md).
cd "$(dirname "$0")" && exec mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
