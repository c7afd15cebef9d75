# A stand-in for the HTTP billing of the recharge centre (the host its payment types name, pay.portal-hk.example, as
# SmsPurchase.startPurchase and RechargeCheckTask ask it) and of the payment platform LoginSession logs in to
# (gmpbeta.i139.cn). Not the real billing: every charge is answered unpaid, every platform login refused.
"""usage: billing.py [--port 80] [--bind 127.0.0.4]

GET /bizcontrol/LoginOnlineGame... (LoginSession) -> 200 "hRet=1" (no user id, no key: not logged in).
GET *.jad (RechargeCheckTask's check of a direct charge) -> 402 (nothing to install, nothing charged).
GET any other path -> 200 text/plain "FAIL:-4" (SmsPurchase: the paying account may not be charged), with no
x-up-calling-line-id header (the SMS top-up's check of the phone's number: the user types it).
POST any path (a phone card, as the game server names it) -> 200 with the header "result: 107" (SmsPurchase: the
card's number or password is not valid).
Nothing is ever charged; each request is logged on stderr.
"""
import argparse
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from gameserver import serve  # the stand-ins' serve-until-SIGTERM tail


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        status, body = 200, b"FAIL:-4"
        path = self.path.split("?")[0]
        if path.startswith("/bizcontrol/LoginOnlineGame"):
            body = b"hRet=1\r\n"
        elif path.endswith(".jad"):
            status, body = 402, b"unpaid"
        self.send_response(status)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        sys.stderr.write("billing: GET %s -> %d unpaid\n" % (self.path, status))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.send_response(200)
        self.send_header("result", "107")
        self.send_header("Content-Length", "0")
        self.end_headers()
        sys.stderr.write("billing: POST %s (%d bytes) -> card refused\n" % (self.path, len(body)))

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=80)
    ap.add_argument("--bind", default="127.0.0.4")
    args = ap.parse_args()
    serve([ThreadingHTTPServer((args.bind, args.port), Handler)], "ready %d" % args.port)

if __name__ == "__main__":
    main()
