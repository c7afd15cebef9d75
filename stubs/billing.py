# A stand-in for the HTTP billing of the recharge centre (the host its payment type 4 names, pay.portal-hk.example,
# as SmsPurchase.startPurchase asks it). Not the real billing: every charge is answered unpaid.
"""usage: billing.py [--port 80] [--bind 127.0.0.4]

GET any path -> 200 text/plain "FAIL:-4" (SmsPurchase: the paying account may not be charged). Nothing is ever
charged; each request is logged on stderr.
"""
import argparse
import signal
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        body = b"FAIL:-4"
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        sys.stderr.write("billing: GET %s -> unpaid\n" % self.path)

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=80)
    ap.add_argument("--bind", default="127.0.0.4")
    args = ap.parse_args()
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    print("ready %d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
