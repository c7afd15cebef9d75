# A stand-in for the carrier's subscription service (Three HK: m1.three.com.hk, mobile.three.com.hk and the game portal's
# auth service inf.gameportal.example:9566), as SubscriptionScreen and AutoRenewClient ask it. It is billing: it answers
# for a user who has NOT subscribed and whose order is refused, always. It never answers "subscribed" or "order accepted".
"""usage: carrier.py [--msisdn 852NNNNNNNN] [--web-port 80] [--auth-port 9566] [--bind 127.0.0.2]

Answers (the formats SubscriptionScreen parses):
  GET  /games_e/getMsisdn.jsp, /games_e/getAlias.jsp      -> "...msisdn=<number><..." (the phone's number; not a purchase)
  GET  /three/auth/preload_3_subscribeinfo_mas.jsp?sp&mdn -> "-1:<why>" for an unknown number, else "1:<mdn>" (the record)
  GET  /three/auth/three_subscribeinfo.jsp?mdn&gameid    -> "0:0" (no subscription; "2:A" and "1:B" would mean subscribed)
  GET  /three/auth/preload_3_getinfo.jsp?aoc&version     -> "OK:<order url>#<text shown to the user>"
  POST /three/auth/order.jsp (AutoRenewClient's form)    -> 200, X-H3G-PROD-RESPONSE-CODE 403, <message>refused</message>
  GET  /three/auth/preload_3_subscribe_masdb.jsp?aoc&mdn&verify -> "-1:<why>" (bad verify) or "0:0" (no order placed)
Every request and its answer is logged on stderr, one line each.
"""
import argparse
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

from gameserver import serve  # the stand-ins' serve-until-SIGTERM tail

AUTH = "/three/auth/"
NOT_SUBSCRIBED_TEXT = "您尚未訂購本遊戲服務。按【確定】訂購遊戲套餐，按【返回】取消。"


class Carrier:
    """The service's state: the phone numbers it knows (in memory), none of them subscribed."""

    def __init__(self, msisdn, auth_port):
        self.msisdn = msisdn
        self.auth_port = auth_port
        self.users = {msisdn: {"subscribed": False}}

    def user(self, mdn):
        return self.users.get(mdn or "")

    def answer(self, method, host, path, query, form):
        """Returns (status, headers, body) for one request."""
        if path in ("/games_e/getMsisdn.jsp", "/games_e/getAlias.jsp"):
            return 200, {}, "<html><body>msisdn=%s</body></html>" % self.msisdn
        if not path.startswith(AUTH):
            return 404, {}, "not found"
        name = path[len(AUTH):]
        mdn = query.get("mdn")
        if name == "preload_3_subscribeinfo_mas.jsp":
            if self.user(mdn) is None:
                return 200, {}, "-1:unknown mdn"
            return 200, {}, "1:%s" % mdn
        if name == "three_subscribeinfo.jsp":
            if self.user(mdn) is None:
                return 200, {}, "-1:unknown mdn"
            return 200, {}, "0:0"
        if name == "preload_3_getinfo.jsp":
            aoc = query.get("aoc", "")
            url = "http://inf.gameportal.example:%d%sorder.jsp?aoc=%s" % (self.auth_port, AUTH, aoc)
            return 200, {}, "OK:%s#%s" % (url, NOT_SUBSCRIBED_TEXT)
        if name == "order.jsp" and method == "POST":
            body = "<response><message>order refused</message></response>"
            return 200, {"X-H3G-PROD-RESPONSE-CODE": "403"}, body
        if name == "preload_3_subscribe_masdb.jsp":
            if self.user(mdn) is None:
                return 200, {}, "-1:unknown mdn"
            try:
                verify = (int(mdn[:5]) + int(mdn[-5:])) // 3
            except ValueError:
                verify = None
            if str(verify) != query.get("verify"):
                return 200, {}, "-1:bad verify"
            return 200, {}, "0:0"
        return 404, {}, "not found"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"
    carrier = None

    def handle_any(self, method):
        url = urlsplit(self.path)
        query = dict((k, v[0]) for k, v in parse_qs(url.query).items())
        form = {}
        if method == "POST":
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length).decode("utf-8", "replace") if length > 0 else ""
            form = dict((k, v[0]) for k, v in parse_qs(raw).items())
        status, headers, body = self.carrier.answer(method, self.headers.get("Host", ""), url.path, query, form)
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)
        sys.stderr.write("%s %s%s -> %d %s\n" % (method, self.headers.get("Host", ""), self.path, status, body))
        sys.stderr.flush()

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--msisdn", default="85261234567")
    ap.add_argument("--web-port", type=int, default=80)
    ap.add_argument("--auth-port", type=int, default=9566)
    ap.add_argument("--bind", default="127.0.0.2", help="the address stubs/hosts gives the carrier's hosts")
    args = ap.parse_args()
    Handler.carrier = Carrier(args.msisdn, args.auth_port)
    servers = [ThreadingHTTPServer((args.bind, port), Handler) for port in (args.web_port, args.auth_port)]
    serve(servers, "ready %d %d" % (args.web_port, args.auth_port))

if __name__ == "__main__":
    main()
