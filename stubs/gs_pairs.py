# A stand-in for the game server's part of the pairing game 1081 (ChessRoomGame) and the match-three game 1016
# (GameScreen2): it deals their boards, relays each player's progress to the table and ends the round.
# Loaded by gameserver.py; plugs into gs_games.py's tables (gs_games.DEALERS, table_of, end_round).
"""Pairing game 1081 (README "Protocol ids"):
  0x1E0101 start, to everyone at the table: u8 n, n x (s32 id, str name, s32 avatar, s16 level, u8 colour, s32 coins,
           s16 badge, s16 gauge), s32 game, s32 game session, s16 idle seconds, bytes 64 cells (tile frame + 1,
           0 = empty), s16 k, k x (s16 use limit, s16 value), bytes (none), n x u8 seat.
  0x1E0102 progress (ChessRoomGame.sendState: s32 session, s32 me, s16 tiles left (-1 = idle timeout), u8 action,
           s16 score, u8 tile), relayed unchanged to the others at the table. The stand-in keeps each seat's gauge
           as the client counts it: easy rooms (variant 1) take 4 a cleared tile / 2 from the other's gauge, medium
           (2) the score from the other's, hard (3) the score from the player's own (a race). A gauge at 0 ends the
           round (easy, medium: the other player wins; hard: that player wins); a timeout loses it.
  0x1E0103 end (after gs_games.end_round's 0x060117): u8 n, n x (s32 id, s32 score, s32, s16, s32, s32, s16, s32,
           s32, str), s32 game, s32 winner (0 = none), str, str, n x 3 bytes (items used: not seen here, 0).
Match-three game 1016:
  0x170101 start: s32 game, s32 game session, u16 seconds (left), 2 x (s32 id, str name, s32 avatar, u16 level,
           u8 colour, s32 coins, u16 badge), s16 k, k x (s16 use limit, s16 value), bytes 64 tiles (colour 0-5, no
           three in a line, at least one swap that makes three), u16 bar, u16 bonus tiles of each kind, bytes
           background (none), 2 x u8 seat.
  0x170102 clears (GameScreen2.onUseResult: s32 session, s32 me, u16 tiles cleared, bytes bonus counts), relayed
           unchanged; each clear takes as much from the other player's bar. A bar at 0 ends the round (the other
           player wins).
  0x170105 time up (GameScreen2.sendRoundResult: s32 session, s32 me, bytes none): ends the round; the fuller bar
           wins (equal bars: no winner).
  0x170104 end: the layout of 0x1E0103.
Items bought during a round (potion, dart) change the clients' gauges and bars but are not counted here.
A watcher who comes while a round runs (gs_games.WATCHERS) gets the game's start: the board or tiles as dealt (the
progress and clears carry no cells), 1016's seconds left; then the progress the players send, as the others get it.
The room's variant (GameRoom.levelCap) is the table's `variant`, its room's mode (gs_games.MODES: 2 medium, 3 hard,
1 easy; 0, a room number below 10, is easy as the client counts it).
"""
import random
import time

import gs_games

PAIRS_START, PAIRS_STEP, PAIRS_END = 0x1E0101, 0x1E0102, 0x1E0103
MATCH_START, MATCH_CLEAR, MATCH_END, MATCH_TIME = 0x170101, 0x170102, 0x170104, 0x170105

PAIRS_GAUGE = 200          # the gauge of medium and hard rooms (easy rooms count it from the tiles: 4 a tile / 2)
PAIRS_IDLE = 60            # seconds a player may go without a pair
PAIRS_ITEMS = [(3, 100), (3, 20), (3, 3)]   # use limits and values: potion heals 100, dart takes 20, speed 3 pairs
MATCH_BAR = 100
MATCH_SECONDS = 120
MATCH_BONUS = 2
MATCH_ITEMS = [(3, 100), (3, 20)]

gs = None


def variant(table):
    return getattr(table, "variant", None) or 1


def player(w, session, gauge=None, short_avatar=False):
    u = session.user or {}
    w.s32(gs_games.uid(session)).str(u.get("nick")).s32(0)
    if gauge is None:
        w.u16(1).u8(u.get("vip", 0)).s32(gs_games.coins(session)).u16(0)
    else:
        w.s16(1).u8(u.get("vip", 0)).s32(gs_games.coins(session)).s16(0).s16(gauge)


def send_all(table, w):
    for s in table.everyone():
        s.reply(w)


# ---- 1081: pairing ----

def pairs_board():
    """32 pairs of 16 tile frames (each frame twice over), shuffled; each cell holds frame + 1."""
    cells = [f for f in range(1, 17) for _ in range(4)]
    random.shuffle(cells)
    return bytes(cells)


def deal_pairs(table):
    table.cells = cells = pairs_board()
    n = len(table.seats)
    table.pairs_left = [sum(1 for c in cells if c)] * n
    easy = variant(table) == 1
    table.pairs_gauge = [table.pairs_left[0] * 4 // 2 if easy else PAIRS_GAUGE] * n
    send_all(table, pairs_start(table))


def pairs_start(table):
    """The start (a watcher who comes in the round gets it too: the board as dealt, the progress packets carry
    no cells)."""
    n = len(table.seats)
    w = gs.Writer(PAIRS_START).u8(n)
    for p in table.seats:
        player(w, p, PAIRS_GAUGE)
    w.s32(table.game).s32(table.session_id).s16(PAIRS_IDLE).blob(table.cells).s16(len(PAIRS_ITEMS))
    for limit, value in PAIRS_ITEMS:
        w.s16(limit).s16(value)
    w.blob(None)
    for i in range(n):
        w.u8(i)
    return w


def pairs_step(table, seat, left, score):
    """The seat's progress; returns the winning seat (None: no winner) when the round ends, else -1."""
    n = len(table.seats)
    other = (seat + 1) % n
    if left < 0:
        return other
    cleared = table.pairs_left[seat] - left
    table.pairs_left[seat] = left
    if cleared <= 0:
        # a refilled board (medium and hard rooms) or nothing new
        return -1
    v = variant(table)
    if v == 1:
        table.pairs_gauge[other] -= 4 * cleared // 2
    elif v == 2:
        table.pairs_gauge[other] -= score
    else:
        table.pairs_gauge[seat] -= score
    if v == 3 and table.pairs_gauge[seat] <= 0:
        return seat
    if v != 3 and table.pairs_gauge[other] <= 0:
        return seat
    return -1


def end_packet(kind, table, winner_seat):
    players = list(table.seats)
    scores = [1 if i == winner_seat else 0 for i in range(len(players))]
    gs_games.end_round(table, scores)
    w = gs.Writer(kind).u8(len(players))
    for i, p in enumerate(players):
        w.s32(gs_games.uid(p)).s32(scores[i]).s32(0).s16(0).s32(0).s32(0).s16(0).s32(0).s32(0).str(None)
    winner = gs_games.uid(players[winner_seat]) if winner_seat is not None else 0
    w.s32(table.game).s32(winner).str(None).str(None)
    for _ in players:
        w.u8(0).u8(0).u8(0)
    send_all(table, w)


def on_pairs_step(session, r):
    body = r.d[3:]
    r.s32()
    r.s32()
    left = r.s16()
    r.u8()
    score = r.s16()
    with gs_games.lock:
        table = gs_games.table_of(session)
        if table is None or session not in table.seats or not table.started or table.game != 1081:
            return
        relay(table, session, PAIRS_STEP, body)
        winner = pairs_step(table, table.seats.index(session), left, score)
        if winner != -1:
            end_packet(PAIRS_END, table, winner)


def relay(table, sender, kind, body):
    for s in table.everyone():
        if s is not sender:
            w = gs.Writer(kind)
            w.b += body
            s.reply(w)


# ---- 1016: match-three ----

def has_three(b):
    for r in range(8):
        for c in range(8):
            t = b[r][c]
            if c >= 2 and b[r][c - 1] == t and b[r][c - 2] == t:
                return True
            if r >= 2 and b[r - 1][c] == t and b[r - 2][c] == t:
                return True
    return False


def has_swap(b):
    for r in range(8):
        for c in range(8):
            for dr, dc in ((0, 1), (1, 0)):
                r2, c2 = r + dr, c + dc
                if r2 < 8 and c2 < 8:
                    b[r][c], b[r2][c2] = b[r2][c2], b[r][c]
                    found = has_three(b)
                    b[r][c], b[r2][c2] = b[r2][c2], b[r][c]
                    if found:
                        return True
    return False


def match_board():
    """64 tiles of colours 0-5, no three in a line, with at least one swap that lines up three."""
    while True:
        b = [[0] * 8 for _ in range(8)]
        for r in range(8):
            for c in range(8):
                while True:
                    b[r][c] = random.randrange(6)
                    if not ((c >= 2 and b[r][c - 1] == b[r][c] == b[r][c - 2])
                            or (r >= 2 and b[r - 1][c] == b[r][c] == b[r - 2][c])):
                        break
        if has_swap(b):
            return bytes(t for row in b for t in row)


def deal_match(table):
    table.cells = match_board()
    table.match_bar = [MATCH_BAR] * len(table.seats)
    table.match_time = time.time()
    send_all(table, match_start(table))


def match_start(table):
    """The start (a watcher who comes in the round gets it too: the tiles as dealt, the seconds left)."""
    seconds = max(0, MATCH_SECONDS - int(time.time() - table.match_time))
    w = gs.Writer(MATCH_START).s32(table.game).s32(table.session_id).u16(seconds)
    for p in table.seats:
        player(w, p)
    w.s16(len(MATCH_ITEMS))
    for limit, value in MATCH_ITEMS:
        w.s16(limit).s16(value)
    w.blob(table.cells).u16(MATCH_BAR).u16(MATCH_BONUS).blob(None)
    for i in range(len(table.seats)):
        w.u8(i)
    return w


def on_match_clear(session, r):
    body = r.d[3:]
    r.s32()
    r.s32()
    combo = r.u16()
    with gs_games.lock:
        table = gs_games.table_of(session)
        if table is None or session not in table.seats or not table.started or table.game != 1016:
            return
        relay(table, session, MATCH_CLEAR, body)
        seat = table.seats.index(session)
        other = (seat + 1) % len(table.seats)
        table.match_bar[other] -= combo
        if table.match_bar[other] <= 0:
            end_packet(MATCH_END, table, seat)


def on_match_time(session, r):
    with gs_games.lock:
        table = gs_games.table_of(session)
        if table is None or session not in table.seats or not table.started or table.game != 1016:
            return
        bars = table.match_bar
        best = max(bars)
        winner = bars.index(best) if bars.count(best) == 1 else None
        end_packet(MATCH_END, table, winner)


def register(server_module):
    global gs
    gs = server_module
    gs_games.DEALERS[1081] = deal_pairs
    gs_games.DEALERS[1016] = deal_match
    gs_games.WATCHERS[1081] = lambda table, session: session.reply(pairs_start(table))
    gs_games.WATCHERS[1016] = lambda table, session: session.reply(match_start(table))
    gs.HANDLERS[PAIRS_STEP] = on_pairs_step
    gs.HANDLERS[MATCH_CLEAR] = on_match_clear
    gs.HANDLERS[MATCH_TIME] = on_match_time
