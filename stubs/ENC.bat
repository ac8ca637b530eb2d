#!/bin/sh
# Stand-in for the ENC server's start script, for trying the monitor here: not the real server.
# "ENC.bat startApp" starts in the background a small web server on localhost port 80 that answers
# 200 at /midas and 404 elsewhere; "ENC.bat stop" ends it. Its pid is kept outside the repository.
PIDFILE="${TMPDIR:-/tmp}/enc-stub.pid"
case "$1" in
startApp)
	nohup python3 -c '
import http.server, os, sys
class Handler(http.server.BaseHTTPRequestHandler):
	def do_GET(self):
		self.send_response(200 if self.path == "/midas" else 404)
		self.end_headers()
server = http.server.HTTPServer(("localhost", 80), Handler)
with open(sys.argv[1], "w") as f:
	f.write(str(os.getpid()))
server.serve_forever()
' "$PIDFILE" </dev/null >/dev/null 2>&1 &
	;;
stop)
	[ -f "$PIDFILE" ] && kill "$(cat "$PIDFILE")" && rm -f "$PIDFILE"
	;;
*)
	echo "usage: $0 startApp|stop" >&2
	exit 2
	;;
esac
