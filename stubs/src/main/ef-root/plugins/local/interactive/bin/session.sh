#!/bin/bash
# Stand-in for the interactive job that a grid job manager (or a delegate) runs on an execution host, which starts
# the session's remote-desktop server there: neither can be had here. This one plays them on this
# machine (LocalJobManager starts it): it logs to the session's folder SESSION_DIR, writes the
# session's connect file there once it serves the session, runs the session's COMMAND if there is
# one, and lives until it is ended (TERM), its command ends when CLOSE_ON_EXIT is true, or its
# folder goes. Its exit code is written to EXIT_FILE.
log() { echo "$(date '+%F %T') $*" >> "$SESSION_DIR/session.log"; }
finish() { log "Session ended ($1)"; echo "$1" > "$EXIT_FILE"; exit "$1"; }
trap 'finish 143' TERM
mkdir -p "$SESSION_DIR"
log "Job $JOB_ID started on $SESSION_HOST"
printf '[connect]\nhost=%s\nsessionid=%s\n' "$SESSION_HOST" "$JOB_ID" > "$SESSION_DIR/session.connect"
log "Remote-desktop server ($REMOTE, auth $AUTH) ready"
if [ -n "$COMMAND" ]; then
    log "Running: $COMMAND"
    bash -c "$COMMAND" >> "$SESSION_DIR/session.log" 2>&1 &
    wait $!
    log "Command ended ($?)"
    [ "$CLOSE_ON_EXIT" = true ] && finish 0
fi
while [ -d "$SESSION_DIR" ]; do
    sleep 1 & wait $!
done
finish 0
