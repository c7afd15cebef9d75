# A stand-in for the portal's WAP site (http://wap.portal-hk.example:80, the host of AppController.buildLoginUrl, and
# http://wap.portal.example, HomeScreen's default link), as the in-app browser (WmlBrowser) asks it. Not the real
# site: a few fixed WML pages with links, a form sent by GET and by POST, and an image.
"""usage: wap.py [--port 80] [--bind 127.0.0.3]

Pages (WML 1.1, UTF-8):
  GET  /reg/login.do?...  (every link the program builds) -> "WAP Home": an image, links to /page2.wml and to
                            /missing.wml, an input "q" (value "frog"), a GET and a POST submit of it, and
                            "User N" for the link's uid=N (AppController.buildAuthToken: &uid=, &sign=, &appkey=)
  GET  /                  -> the same page (HomeScreen's default link)
  GET  /page2.wml         -> "Page two N" (N counts its requests, so a reload shows) with a link back home
  GET  /search?q=X        -> "Search X"
  POST /post  (q=X)       -> "Posted X"
  GET  /img/logo.png      -> a 16x16 PNG
  anything else           -> 404 (so /missing.wml is a link to a page that does not exist)
Every request and its answer is logged on stderr, one line each.
"""
import argparse
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

from gameserver import serve  # the stand-ins' serve-until-SIGTERM tail

WML = "text/vnd.wap.wml; charset=utf-8"
HEAD = ('<?xml version="1.0" encoding="UTF-8"?>\n<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" '
        '"http://www.wapforum.org/DTD/wml_1.1.xml">\n')

HOME = HEAD + """<wml>
<card id="home" title="WAP Home">
<p><img src="/img/logo.png" alt="logo"/></p>
<p><a href="/page2.wml">Page two</a></p>
<p><a href="/missing.wml">Missing page</a></p>
<p>Name: <input name="q" value="frog" maxlength="20"/></p>
<p><anchor>Search<go href="/search" method="get"><postfield name="q" value="$(q)"/></go></anchor></p>
<p><anchor>Send<go href="/post" method="post"><postfield name="q" value="$(q)"/></go></anchor></p>
%s</card>
</wml>
"""


def card(title, text):
    return HEAD + '<wml>\n<card id="c" title="%s">\n<p>%s</p>\n<p><a href="/reg/login.do">Home</a></p>\n</card>\n</wml>\n' % (
        escape(title), escape(text))


def escape(s):
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace('"', "&quot;")


def png(width, height, rgb):
    """A plain truecolour PNG of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    rows = b"".join(b"\x00" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


LOGO = png(16, 16, (0x20, 0xA0, 0x40))


class Site:
    def __init__(self):
        self.page2_count = 0
        self.lock = threading.Lock()

    def answer(self, method, path, query, form):
        """Returns (status, content type, body bytes) for one request."""
        if method == "GET" and path in ("/", "/reg/login.do"):
            uid = query.get("uid", [""])[0]
            return 200, WML, (HOME % ("<p>User %s</p>\n" % escape(uid) if uid else "")).encode("utf-8")
        if method == "GET" and path == "/page2.wml":
            with self.lock:
                self.page2_count += 1
                n = self.page2_count
            return 200, WML, card("Page two %d" % n, "The second page.").encode("utf-8")
        if method == "GET" and path == "/search":
            q = query.get("q", [""])[0]
            return 200, WML, card("Search %s" % q, "You searched for %s." % q).encode("utf-8")
        if method == "POST" and path == "/post":
            q = form.get("q", [""])[0]
            return 200, WML, card("Posted %s" % q, "The site received %s." % q).encode("utf-8")
        if method == "GET" and path == "/img/logo.png":
            return 200, "image/png", LOGO
        return 404, "text/plain", b"not found"


class Handler(BaseHTTPRequestHandler):
    site = None
    protocol_version = "HTTP/1.0"

    def handle_one(self, method):
        parts = urlsplit(self.path)
        body = b""
        if method == "POST":
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        form = parse_qs(body.decode("utf-8", "replace"))
        status, ctype, data = self.site.answer(method, parts.path, parse_qs(parts.query), form)
        sys.stderr.write("wap %s %s %s %s -> %d %s\n" % (method, self.headers.get("Host"), self.path,
                                                        body.decode("utf-8", "replace"), status, ctype))
        sys.stderr.flush()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_one("GET")

    def do_POST(self):
        self.handle_one("POST")

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=80)
    ap.add_argument("--bind", default="127.0.0.3", help="the address stubs/hosts gives the WAP hosts")
    args = ap.parse_args()
    Handler.site = Site()
    serve([ThreadingHTTPServer((args.bind, args.port), Handler)], "ready %d" % args.port)

if __name__ == "__main__":
    main()
