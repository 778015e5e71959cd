#!/bin/sh
# Restarts the server. The console's system settings page ("restart") runs this file from the working
# folder's bin/; the process that runs it is the server, which is stopped (its shutdown hook runs) and
# started again with the same command line in the same folder.
cd "$(dirname "$0")/.." || exit 1
server=$PPID
cmd=$(tr '\0' ' ' < /proc/$server/cmdline)
nohup sh -c "kill $server; while kill -0 $server 2>/dev/null; do sleep 1; done; exec $cmd" > logs/restart.out 2>&1 &
