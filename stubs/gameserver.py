# A stand-in for the portal's game server (socket://msite.gs.portal-hk.example:5310 and its HTTP fallback
# http://server.example:5320), speaking the client's own protocol as ServerLink, BaseConnection and HttpWorker
# write and read it. Not the real server: it keeps its users in memory and serves blank placeholder paks.
"""usage: gameserver.py [--port 5310] [--http-port 5320] [--user MDN]... [--refuse MDN[=MESSAGE]]... [--hall ID,ID,...]

Socket (5310): the client opens with an unframed handshake (u16 length, payload 0x120000 ...), then sends frames
  u16 length (0xFFFF then s32) | u8 flags | u8 seq | payload; this server answers with frames
  u16 length (0xFFFF then s32) | u8 flags | u8 ack | payload. A payload is u24 type + body (README's id table).
HTTP (5320): every POST body is one packet u16 length | s32 session | u8 flags | u8 seq | payload (the first one is
  the handshake); the answer body holds the frames queued for that session, as on the socket: what the session is sent
  between two POSTs (a relay, a notice, GS_DIALOGS' lines) waits in its Outbox for the next one's answer (a ping's).
--user MDN makes a known user; an unknown number is answered with code -3, so the client registers it (0x010105).
--refuse MDN[=MESSAGE] refuses that user's login with MESSAGE (by default: the account is suspended).
--hall sets the home screen's cells (ids HomeScreen knows).
--port 0 (or --http-port 0) leaves that listener out.
The environment's GS_LEVELS, one "MDN level" a line, gives the users' levels (1 for a user not in it), in the login
profile and in a profile's 等級 (gs_profile); GS_DIALOGS, the operator's dialogs and messages, one a line, fields split by
tabs, the first the packet's id: 000001 kind text options extra (showPromptDialog; options: kind 1's digits, kind 3's
action as text), 000004 text, 000005 text, 000006 flag url text; each line goes to every client after its login,
once the client has been quiet for QUIET seconds (its home screen shown: a message shows on the screen it comes to).
Every packet in and out is logged on stderr, one line each.
"""
import argparse
import os
import random
import signal
import socketserver
import struct
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import makepak  # noqa: E402

# The id table that client and stand-in share (README "Protocol ids"): reply = request + 1.
RESULT = 0x000000          # generic result: u24 request type, 4 bytes, u8 status, str message, s16 code
REGISTER = 0x010105        # StartupScreen.sendEnterRoom -> RESULT for 0x010105
PROFILE = 0x01010B         # pushed after login -> HomeScreen.applyProfile
LOGIN, LOGIN_OK = 0x020101, 0x020102          # StartupScreen.sendLogin
LOGOUT, LOGOUT_OK = 0x020103, 0x020104        # StartupScreen.sendHeartbeat (the home screen's exit)
ERROR_REPORT = 0x02010D    # AppController.onError: s32 uid, str report (logged, not answered)
SELECTION = 0x01010E       # PacketHandler.sendSelection: a server dialog's digit (logged, not answered)
DIALOG, PAGE = 0x000001, 0x000006   # GS_DIALOGS -> PacketHandler.dispatch (0x000004/5: a message's text alone)
RESOURCE_REQ, RESOURCE = 0x02010A, 0x02010B   # AppController.sendClientInfo
HALL_INIT = 0x02010C       # pushed after login -> StartupScreen.requestInit
MAIL_REQ, MAIL_STATS = 0x040106, 0x040107     # PacketHandler.sendPing
HANDSHAKE, PING, KEEPALIVE = 0x120000, 0x120201, 0x7F7F7F

# Paks and the image ids the client asks of each (literal ids: comm.pak up to 81, gameComm.pak up to 70,
# the games' own paks up to 47); each id holds a blank PNG.
PAKS = dict([("comm.pak", range(0, 82)), ("gameComm.pak", range(0, 71))]
            + [(k + ".pak", range(0, 64)) for k in "lord threeCards ermj findSame pong chess".split()])
PAK_VERSION = "1"
# HomeScreen.DEFAULT_ITEM_IDS in the server's own order: the game hall first.
REFUSED = "您的帳號已被暫停使用，請聯絡客服。"
QUIET = 2.0   # seconds without a request before GS_DIALOGS' lines go out
HALL = [104, 100, 106, 102, 101, 103, 120, 114, 116, 117, 107, 108, 109, 110, 111, 121]


def env_rows(name, sep=None):
    """The lines of the environment's variable, each split into its fields (by sep; by blanks if none); blank lines
    left out."""
    return [line.split(sep) for line in os.environ.get(name, "").splitlines() if line.strip()]


def log(*a):
    sys.stderr.write(" ".join(str(x) for x in a) + "\n")
    sys.stderr.flush()


class Reader:
    def __init__(self, data):
        self.d, self.p = data, 0

    def take(self, n):
        b = self.d[self.p:self.p + n]
        if len(b) < n:
            raise ValueError("short packet")
        self.p += n
        return b

    def u8(self):
        return self.take(1)[0]

    def s16(self):
        return struct.unpack(">h", self.take(2))[0]

    def u16(self):
        return struct.unpack(">H", self.take(2))[0]

    def u24(self):
        b = self.take(3)
        return (b[0] << 16) | (b[1] << 8) | b[2]

    def s32(self):
        return struct.unpack(">i", self.take(4))[0]

    def blob(self):
        n = self.u16()
        if n == 0xFFFF:
            n = self.s32()
        return self.take(n) if n else None

    def str(self):
        b = self.blob()
        return b.decode("utf-8") if b is not None else None


class Writer:
    def __init__(self, type_):
        self.b = bytearray(struct.pack(">I", type_)[1:])

    def u8(self, v):
        self.b += struct.pack(">B", v & 0xFF)
        return self

    def s16(self, v):
        self.b += struct.pack(">h", v)
        return self

    def u24(self, v):
        self.b += struct.pack(">I", v)[1:]
        return self

    def u16(self, v):
        self.b += struct.pack(">H", v)
        return self

    def s32(self, v):
        self.b += struct.pack(">i", v)
        return self

    def blob(self, data):
        n = len(data) if data else 0
        self.b += struct.pack(">H", n) if n < 0xFFFF else struct.pack(">Hi", 0xFFFF, n)
        if n:
            self.b += data
        return self

    def str(self, s):
        return self.blob(s.encode("utf-8") if s else None)


def dialog(number, f):
    """One line of GS_DIALOGS (its fields) as the packet PacketHandler.dispatch reads; a dialog of kind 1 answers
    with its number (the line's, from 1) and the digit."""
    packet = int(f[0], 16)
    f = f[1:] + [""] * 4
    if packet == DIALOG:
        options = bytes(int(c) for c in f[2]) if f[0] == "1" else f[2].encode("utf-8")
        return (Writer(packet).u8(int(f[0])).str(None).str(f[1]).u8(0).str(None).str(None).blob(options).s32(number)
                .str(f[3]).blob(None))
    if packet == PAGE:
        return Writer(packet).u8(int(f[0])).str(f[1]).str(f[2])
    return Writer(packet).str(f[0])


def frame(flags, ack, payload):
    n = len(payload)
    head = struct.pack(">H", n) if n < 0xFFFF else struct.pack(">Hi", 0xFFFF, n)
    return head + struct.pack(">BB", flags, ack) + bytes(payload)


class Server:
    """The server's state, shared by both transports: users (by phone number) and sessions (by id)."""

    def __init__(self, users, refused, hall):
        self.lock = threading.Lock()
        self.users = {}
        self.next_uid = 100001
        self.levels = dict((f[0], int(f[1])) for f in env_rows("GS_LEVELS"))
        for mdn in users:
            self.add_user(mdn, None)
        self.refused = refused
        self.hall = hall
        self.sessions = {}
        self.paks = {}
        self.dialogs = [dialog(i + 1, f) for i, f in enumerate(env_rows("GS_DIALOGS", "\t"))]

    def add_user(self, mdn, password):
        with self.lock:
            user = {"uid": self.next_uid, "mdn": mdn, "password": password, "nick": "蛙友" + mdn[-4:],
                    "vip": 0, "coins": 0, "mail": [],
                    "level": self.levels.get(mdn, 1)}
            self.next_uid += 1
            self.users[mdn] = user
            return user

    def user(self, uid):
        """The user with that uid, or None."""
        return next((u for u in self.users.values() if u["uid"] == uid), None)

    def pak(self, name):
        if name not in PAKS:
            return None
        if name not in self.paks:
            self.paks[name] = makepak.build(set(PAKS[name]))
        return self.paks[name]

    def open_session(self, reader, send):
        """Handles a handshake payload (after its type); returns the session and queues the handshake reply."""
        reader.take(3)
        reader.u8()
        resume = reader.u8()
        old = None
        if resume:
            reader.s32()
            reader.str()
            reader.u8()
            old = self.sessions.get(reader.s32())
        if old is not None:
            if not (isinstance(send, Outbox) and isinstance(old.send, Outbox)):
                old.send = send   # a resumed HTTP session keeps its Outbox: what it has not fetched comes with the reply
            session = old
        else:
            session = Session(self, random.randint(1, 0x7FFFFFFF), send)
            self.sessions[session.id] = session
        session.reply(Writer(HANDSHAKE).s32(session.id).u8(1 if old is not None else 0))
        return session


class Session:
    def __init__(self, server, sid, send):
        self.server, self.id, self.send = server, sid, send
        self.ack = 0
        self.user = None
        self.channel = (0, None)   # the world chat's channel (id, name): gs_social's, from the login on
        self.timer = None          # the wait for a quiet client before GS_DIALOGS' lines go out

    def reply(self, w):
        payload = w.b
        log("session %d out %06X %d bytes" % (self.id, (payload[0] << 16) | (payload[1] << 8) | payload[2],
                                              len(payload) - 3))
        self.send(frame(0, self.ack, payload))

    def result(self, request, status, message, code):
        self.reply(Writer(RESULT).u24(request).s32(0).u8(status).str(message).s16(code))

    def received(self, seq, payload):
        r = Reader(payload)
        if len(payload) < 3:
            log("session %d: a %d-byte packet without an id (a blank header)" % (self.id, len(payload)))
            return
        kind = r.u24()
        if self.timer is not None:
            self.wait_quiet()
        if payload[0] != 0x12:
            self.ack = seq
        log("session %d in  %06X %d bytes (seq %d)" % (self.id, kind, len(payload) - 3, seq))
        handler = HANDLERS.get(kind)
        if handler is None:
            log("session %d: no handler for %06X, body %s" % (self.id, kind, payload[3:35].hex()))
            return
        try:
            handler(self, r)
        except (ValueError, struct.error) as e:
            log("session %d: bad %06X packet: %s" % (self.id, kind, e))

    def on_ping(self, r):
        self.reply(Writer(KEEPALIVE))

    def on_login(self, r):
        mdn = r.str()
        r.str()
        r.u8()
        sp, op = r.s32(), r.s16()
        user = self.server.users.get(mdn or "")
        if user is None:
            self.result(LOGIN, 1, "用戶不存在", -3)
            return
        if mdn in self.server.refused:
            self.result(LOGIN, 1, self.server.refused[mdn], -1)
            return
        self.user = user
        log("session %d: user %s (uid %d) logged in, sp %d op %d" % (self.id, mdn, user["uid"], sp, op))
        self.reply(Writer(LOGIN_OK).u8(0).str(None).str(None)
                   .s32(user["uid"]).str(user["nick"]).u8(2).u8(user["vip"]).u8(0).u8(0))
        self.send_profile()
        w = Writer(HALL_INIT).u16(len(self.server.hall))
        for i, item in enumerate(self.server.hall):
            w.s32(i).s32(item).u16(0).u8(1).str(None).blob(None).blob(None)
        self.reply(w)
        if self.server.dialogs:
            self.wait_quiet()

    def wait_quiet(self):
        """(Re)starts the wait: GS_DIALOGS' lines go out once the client has sent nothing for QUIET seconds (the
        login's paks downloaded and its home screen shown)."""
        if self.timer is not None:
            self.timer.cancel()
        self.timer = threading.Timer(QUIET, self.send_dialogs)
        self.timer.daemon = True
        self.timer.start()

    def send_dialogs(self):
        if self.timer is threading.current_thread():
            self.timer = None
            for d in self.server.dialogs:
                self.reply(d)

    def send_profile(self):
        """One's profile (HomeScreen.applyProfile); the guild's name, the role (2 幫主, 1 副幫主, 0 a member) and the
        guild's id go to settings 1, 13 and 24: gs_social.guild_of (none, 0 and 0 for a user in no guild); the team's
        id to setting 23: gs_social.team_of (0 for a user in no team)."""
        u = self.user
        social = sys.modules.get("gs_social")
        guild, name, role = social.guild_of(u) if social is not None else (0, None, 0)
        team = social.team_of(u)[0] if social is not None else 0
        (self.reply(Writer(PROFILE).s32(u["uid"]).str(u["nick"]).str(name).s32(0).u8(u["vip"]).u16(u["level"])
                    .s32(1).s32(0).s32(u["coins"]).s32(0).s32(0).u8(role).u8(0).s32(guild)
                    .s32(team).s32(self.channel[0]).str(self.channel[1]).u8(1).str(None)))

    def on_register(self, r):
        r.u8()
        r.u8()
        password = r.str()
        r.str()
        mdn = r.str()
        if not mdn or mdn in self.server.users:
            self.result(REGISTER, 1, "註冊失敗", -1)
            return
        user = self.server.add_user(mdn, password)
        log("session %d: registered %s as uid %d" % (self.id, mdn, user["uid"]))
        self.result(REGISTER, 0, None, 0)

    def on_resource(self, r):
        r.s32()
        r.u8()
        r.str()
        r.str()
        r.s32()
        r.s32()
        r.s16()
        name = r.str()
        data = self.server.pak(name)
        if data is None:
            self.result(RESOURCE_REQ, 1, "沒有此資源", -1)
            return
        self.reply(Writer(RESOURCE).u16(0).str(name).str(PAK_VERSION).blob(data))

    def on_logout(self, r):
        """Ends the session: it can no longer be resumed; the client closes its socket on the answer (the
        session's summary, as StartupScreen case 131332 reads it; this server keeps no play statistics)."""
        r.s32()
        self.server.sessions.pop(self.id, None)
        self.reply(Writer(LOGOUT_OK).s32(self.user["uid"] if self.user else 0).u8(0)
                   .s32(0).s32(0).s32(0).s32(0).s32(0).u16(0).u8(0))

    def on_error_report(self, r):
        log("session %d: error report from uid %d: %r" % (self.id, r.s32(), r.str()))

    def on_selection(self, r):
        uid, dialog, digit = r.s32(), r.u8(), r.u8()
        log("session %d: uid %d chose %d in server dialog %d" % (self.id, uid, digit, dialog))

    def on_mail(self, r):
        mail = self.user["mail"] if self.user else []
        unread = len([m for m in mail if not m.get("read")])
        w = Writer(MAIL_STATS).u16(2)
        w.u8(0).u16(len(mail)).u16(unread).u16(50)
        w.u8(1).u16(0).u16(0).u16(50)
        self.reply(w)


HANDLERS = {PING: Session.on_ping, LOGIN: Session.on_login, REGISTER: Session.on_register,
            RESOURCE_REQ: Session.on_resource, MAIL_REQ: Session.on_mail, LOGOUT: Session.on_logout,
            ERROR_REPORT: Session.on_error_report, SELECTION: Session.on_selection}


def by_mode(kind, modes, handler, at=0):
    """Lets a part serve some modes of a request that several parts share (the mode: the u8 at byte `at` of the
    body, as sendQuery's and sendCommand's); the other modes go on to the handler registered before."""
    before = HANDLERS.get(kind)

    def on_packet(session, r):
        mode = r.d[r.p + at] if r.p + at < len(r.d) else None
        if mode in modes:
            handler(session, r)
        elif before is not None:
            before(session, r)
        else:
            log("session %d: %06X mode %s not served" % (session.id, kind, mode))
    HANDLERS[kind] = on_packet


def load_parts():
    """Each stubs/gs_*.py serves one part of the program: its register(gameserver) adds to HANDLERS."""
    here = os.path.dirname(os.path.abspath(__file__))
    for name in sorted(os.listdir(here)):
        if name.startswith("gs_") and name.endswith(".py"):
            __import__(name[:-3]).register(sys.modules[__name__])


def read_exact(f, n):
    b = f.read(n)
    if len(b) < n:
        raise EOFError()
    return b


def read_length(f):
    n = struct.unpack(">H", read_exact(f, 2))[0]
    return struct.unpack(">i", read_exact(f, 4))[0] if n == 0xFFFF else n


class SocketHandler(socketserver.StreamRequestHandler):
    server_state = None

    def handle(self):
        lock = threading.Lock()

        def send(data):
            with lock:
                self.wfile.write(data)
                self.wfile.flush()

        try:
            hello = Reader(read_exact(self.rfile, read_length(self.rfile)))
            if hello.u24() != HANDSHAKE:
                log("socket: no handshake from", self.client_address)
                return
            session = self.server_state.open_session(hello, send)
            log("socket: session %d from %s" % (session.id, self.client_address))
            while True:
                n = read_length(self.rfile)
                flags, seq = read_exact(self.rfile, 2)
                session.received(seq, read_exact(self.rfile, n))
        except (EOFError, ConnectionError, ValueError):
            log("socket: closed", self.client_address)


class Outbox(list):
    """An HTTP session's send: the frames kept for the next POST's answer, in order, each once."""

    def __call__(self, data):
        self.append(data)

    def take(self):
        n = len(self)
        data = b"".join(self[:n])
        del self[:n]
        return data


class HttpHandler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"
    server_state = None

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            r = Reader(body)
            n = r.u16()
            sid = r.s32()
            r.u8()
            seq = r.u8()
            payload = r.take(n)
            if Reader(payload).u24() == HANDSHAKE:
                hello = Reader(payload)
                hello.u24()
                session = self.server_state.open_session(hello, Outbox())
                log("http: session %d" % session.id)
            else:
                session = self.server_state.sessions.get(sid)
                if session is None:
                    raise ValueError("unknown session %d" % sid)
                session.received(seq, payload)
        except (ValueError, struct.error) as e:
            log("http: bad request:", e)
            self.send_error(400)
            return
        data = session.send.take()
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


def serve(servers, ready):
    """Serves each server on a thread of its own, says `ready` on stdout, and stops them all on SIGTERM."""
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    print(ready, flush=True)
    try:
        signal.pause()
    except KeyboardInterrupt:
        pass
    finally:
        for s in servers:
            s.shutdown()


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=5310)
    ap.add_argument("--http-port", type=int, default=5320)
    ap.add_argument("--user", action="append", default=[])
    ap.add_argument("--refuse", action="append", default=[])
    ap.add_argument("--hall", default=",".join(str(i) for i in HALL))
    args = ap.parse_args()
    load_parts()
    refused = dict((a.split("=", 1) + [REFUSED])[:2] for a in args.refuse)
    state = Server(args.user, refused, [int(i) for i in args.hall.split(",")])
    SocketHandler.server_state = HttpHandler.server_state = state
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    ThreadingHTTPServer.allow_reuse_address = True
    servers = []
    if args.port:
        servers.append(socketserver.ThreadingTCPServer(("127.0.0.1", args.port), SocketHandler))
    if args.http_port:
        servers.append(ThreadingHTTPServer(("127.0.0.1", args.http_port), HttpHandler))
    serve(servers, "ready %d %d" % (args.port, args.http_port))


if __name__ == "__main__":
    main()
