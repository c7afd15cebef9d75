# A stand-in for the game server's game-hall and room part (GameScreen's rules tab, GroupMessageMenu, the rooms and
# tables of GameRoom): the rules pages, the rooms, the tables with their seats, and the relay of Xiangqi's moves.
# Loaded by gameserver.py; the card games' and the pairing games' parts (gs_cards.py, gs_pairs.py) plug their dealers
# into it (DEALERS below), and what a watcher gets of a round under way (WATCHERS).
"""Requests (README "Protocol ids"): 0x060112 rules (s32 game id, u16 mode, u8 page kind) -> 0x060113
(s32 game id, u16 mode, str header, u16 n, n x (str title, str text)). A game with no pages gets an empty list.

The way into a game (GameRoom.joinRoom): 0x020107 the version check (s32 sp, u16 op, s32 game, s32 build, str
version, str) -> 0x020108 (u8 0: the game is served here; u8 2, str download address, str message: a game with no
table here); then 0x060102 the room list (GameRoom.sendJoinRequest: s32 game, s32 me, u8 kind, str, u16 mode: the
hall's mode id, 0 for a game of one mode) -> 0x060103 (s32 game, u16 n, n x (s32 room, str name, u8 0, u8 0, str
the seats, u16 players there, u16 seats, u16 mode, u16 0, u16 0, u8 0), str, u16 n, n x u8 1: the room's menu offers
the password room and the challenge list). Each mode of a game has ROOMS_PER_MODE rooms, numbered mode * 10 + 1...
A leave (below) shares the id 0x060102 (the generic result naming it closes a table; the list is its + 1): it is the
one that writes the client's version "3061" after the two ids.

Rooms and tables (GameRoom's senders; a generic RESULT names the request it answers):
  0x060104 sit (GameRoom.sendRoomCommand: s32 game, s32 me, s32 room, u8 mode, [str password]): mode 3 is the
           password room (the players who give the same password meet at one table), mode 4 asks to sit again at
           the table the session left; any other mode is the quick match (the first table of that room with a free
           seat, else a new one) -> RESULT 0x060104 (status 0) and the seat changes 0x06010A.
  0x060106 ready for the next round (GameRoom.sendRoomEnter: s32 game, s32 me) -> RESULT 0x060106 status 0.
  0x060107 the answer to an invitation (GameRoom.answerInvite: s32 game, s32 room, s32 table, s32 me, u8 0 = yes):
           relayed as 0x060108 (the same body) to the players at that table; yes sits the session there.
  0x060110 the hall's game list (GridMenuScreen.sendHeartbeat: s32) -> 0x060111 (u8 n, n x (s32 game, u16 players,
           u8 k, k x (u16 room, u16 players))).
  0x06010B challenge (GameRoom.sendPlayerJoin: s32 me, s32 friend, s32 game, s32 room): opens a table, sits the
           sender and invites the friend (0x060107) -> RESULT 0x06010B: 0, or 1 when the friend is not online or
           sits at a table in a round; friend 0 (the re-match) sits the sender at a free table of the room.
  0x06010C watch (GameRoom.sendRoomInvite: s32 game, s32 me, s32 the player watched) -> RESULT 0x06010C: 0 (the
           watcher then gets the table's game packets, the deals as the player it watches gets them, and a seat
           change when a player leaves; in a round, WATCHERS[game] sends it the round as it stands: Xiangqi's start
           with the board, the other games' in their parts), or 1 when that player sits at no table of that game
           or does not allow watching.
  0x01010D a user's settings (PacketHandler.sendTransaction: s32 me, str, str, u8, s32, u8 allow watching 0/1,
           str, s32, u8, u8, str, u8, s32 province, s32 city; -1 is "unchanged"): kept (watching is off until the
           user allows it, as 個人設置 shows it at the start); no answer.
  0x060109 stand up from the table (GameRoom.setAutoPlay: s32 game, s32 me) -> RESULT 0x060109: 0 and the seat
           change (action 1) to everyone at the table, the player too; 1 while a round runs there.
  0x06010F quit or trustee in a round (GameRoom.sendLeaveRequest: s32 game, s32 room, s32 session, s32 me, u8
           kind 0 ask, 1 take back) -> 0x06010F (s32 game, s32 room, s32 session, s32 me, u8 kind) to the table.
  0x06010E the table's chat (ChatMessage2.sendMessage: s32 game, s32 me, u8 channel, str text, str name, s32
           target, u8 font) -> 0x06010E (s32 table, s32 sender, s8 channel, str text, str name, s32 target) to
           everyone at the table.
  0x060102 leave the table (GameRoom.sendLeave: s32 game, s32 me, str, u8) -> RESULT 0x060102 status 0; the
           others get 0x06010A with action 1.
  0x110301 use a prop at the table (ShopScreen.sendRoomEnter, from GameRoom's gift panel and the games' items: s32
           item, s32 price (as the client shows it from the price table or gs_shop's list of the table's items),
           u16 count, s32 the player it is used on, s32 game, s32 room) -> 0x110302 (s32 item, s32 0, s32 0, s8
           result 0 done / 1 too few coins / 11 neither a prop of PROPS nor a table item (gs_shop's store 5), s32 0,
           s32 the coins left, str none) and, when done, 0x110305 (s32 game, s32 item, s32 user, s32 the player it
           is used on) to everyone at the table. The price is taken off the coins (user["coins"]).
Server to client: 0x06010A seat change (s32 table, u8 seat, s32 user, str name, s32 avatar, u8 state, s8 action
0 sit / 1 leave, u8 level, s8 colour); 0x060117 scores before a game's end packet (end_round). The start packets
(here, gs_cards, gs_pairs) and the scores write each player's coins (user["coins"]) where the client keeps its own
as its balance (its rank slot; the scores' third s32); a round's score leaves the coins as they are.
A round starts when every seat is taken and every seated player is ready (sitting makes ready): DEALERS[game](table)
sends the game's start packet. Game 1082 has no class in the client: the stand-in offers it no table.

Xiangqi (1012): start 0x090101 (the dealer below); 0x090102 move (s32 game session, s32 mover, u8 fx, fy, tx, ty,
u16 clock, u8 flag) and 0x090103 draw/resign (s32 session, s32 sender, u8 kind, bytes) are relayed unchanged, with
their own ids, to everyone at that table, the sender too (ChessGame applies its own move only on the echo). A
session that sits at no table is grouped with the others that sent that game session id.
"""

import threading

RULES_REQ, RULES = 0x060112, 0x060113
CHESS_MOVE, CHESS_TALK = 0x090102, 0x090103
LEAVE, SIT, READY, INVITE, AUTO, CHALLENGE, WATCH = 0x060102, 0x060104, 0x060106, 0x060107, 0x060109, 0x06010B, 0x06010C
SETTINGS = 0x01010D
SEAT, QUIT, SCORES, ANSWER = 0x06010A, 0x06010F, 0x060117, 0x060108
GAME_LIST_REQ, GAME_LIST = 0x060110, 0x060111
VERSION_REQ, VERSION, ROOMS = 0x020107, 0x020108, 0x060103
PROP_REQ, PROP, PROP_USED = 0x110301, 0x110302, 0x110305
# the props of the games' setItemConfig and of GameRoom.addItemMenu
PROPS = set(range(601, 607)) | {615, 616, 618, 619, 621, 702} | set(range(651, 657))
CHAT = 0x06010E

gs = None
tables = {}    # game session id -> the sessions at that table (sessions seated at no table)
lock = threading.RLock()

# The rules pages the server keeps for each game id of GameRoom.supportedGames() (1082 has no class: no pages).
PAGES = {
    1001: ("鬥地主", [("玩法", "三人遊戲，一人為地主，兩人為農民，先出完手牌的一方獲勝。"),
                      ("牌型", "單張、對子、三張、順子、連對、飛機、四帶二、炸彈、火箭。")]),
    1009: ("炸金花", [("玩法", "每人三張牌，輪流下注、跟注、加注或棄牌，最後比牌。")]),
    1081: ("連連看", [("玩法", "兩個相同的圖案以不超過三條直線相連即可消除。")]),
    1016: ("對對碰", [("玩法", "交換相鄰的兩個圖案，三個或以上相同即可消除。")]),
    1012: ("象棋", [("玩法", "紅方先行，將死對方的將帥即獲勝。"),
                    ("走法", "車走直線，馬走日，象走田，士走斜線，炮隔一子吃子，兵過河可橫走。")]),
}

# ---- the table contract (h7b's gs_cards.py and h7c's gs_pairs.py plug into it) ----
SEATS = {1001: 3, 1009: 2, 1081: 2, 1016: 2, 1012: 2}   # seats at a table, by game (1082: no table)
MODE_SEATS = {(1001, 41): 4}   # by game and mode where a mode seats otherwise (CardGameCanvas: levelCap 41)
MODES = {1001: [2, 1, 7, 41], 1081: [2, 3, 1], 1016: [2, 1]}   # the hall's mode ids (GridMenuScreen); others: [0]
ROOMS_PER_MODE, ROOM_NAMES = 2, ["新手房", "高手房"]
DEALERS = {}                # game id -> fn(table): sends that game's start/deal packets to table.seats
WATCHERS = {}               # game id -> fn(table, session): sends a watcher who comes in a round the round as it stands
tables_by_number = {}       # table number -> Table
_numbers = [0]


class Table:
    """game (game id), room (room id), number (table number), seats (list by seat: session or None),
    session_id (the game-session id that the game's start packet names), started (bool); also ready (list by
    seat), watchers (sessions watching), watched (a watcher -> the uid of the player it watches), password (the
    password room's password, or None)."""

    def __init__(self, game, room, seats):
        _numbers[0] += 1
        self.game, self.room, self.number = game, room, _numbers[0]
        self.variant = room // 10   # the room's mode, as the client takes it from the room list (GameRoom.levelCap)
        self.seats = [None] * seats
        self.ready = [False] * seats
        self.watchers = []
        self.watched = {}
        self.password = None
        self.session_id = 0
        self.started = False
        tables_by_number[self.number] = self

    def players(self):
        return [s for s in self.seats if s is not None]

    def everyone(self):
        return self.players() + self.watchers

    def seen(self, session):
        """The seat whose hand the session is dealt: its own, or a watcher's friend's (GameRoom.spectatorCount
        names the player a watcher sees the round as), -1 for none."""
        ids = [uid(s) for s in self.seats]
        look = self.watched.get(session, uid(session))
        return ids.index(look) if look in ids else -1


def seats(game, room):
    """The seats at a table of the game's room (its mode is room // 10)."""
    return MODE_SEATS.get((game, room // 10), SEATS[game])


def table_of(session):
    """The Table a session sits at (or watches), or None."""
    with lock:
        for t in tables_by_number.values():
            if session in t.seats or session in t.watchers:
                return t
    return None


def uid(session):
    return session.user["uid"] if session.user else 0


def coins(session):
    return session.user.get("coins", 0) if session.user else 0


def seat_packet(table, seat, session, action):
    u = session.user or {}
    return (gs.Writer(SEAT).s32(table.number).u8(seat).s32(u.get("uid", 0)).str(u.get("nick"))
            .s32(0).u8(0).u8(action).u8(0).u8(u.get("vip", 0)))


def sit(session, table, seat=None):
    """Seats the session at the table's first free seat (or the given one); tells every one at the table.
    The seated player's own seat change goes first, so that the client knows its own seat."""
    with lock:
        old = table_of(session)
        if old is not None and old is not table:
            stand(session, old)
        if session not in table.seats:
            if seat is None:
                seat = table.seats.index(None)
            table.seats[seat] = session
        seat = table.seats.index(session)
        table.ready[seat] = True
        session.reply(seat_packet(table, seat, session, 0))
        for i, other in enumerate(table.seats):
            if other is not None and other is not session:
                session.reply(seat_packet(table, i, other, 0))
                other.reply(seat_packet(table, seat, session, 0))
    maybe_start(table)


def stand(session, table):
    """Takes the session from its seat (or the watchers); the others get the seat change with action 1."""
    with lock:
        if session in table.watchers:
            table.watchers.remove(session)
            table.watched.pop(session, None)
            return
        if session not in table.seats:
            return
        seat = table.seats.index(session)
        table.seats[seat] = None
        table.ready[seat] = False
        table.started = False
        for other in table.everyone():
            other.reply(seat_packet(table, seat, session, 1))
        if not table.players():
            del tables_by_number[table.number]


def maybe_start(table):
    """Calls the game's dealer once every seat is taken and every seated player is ready."""
    with lock:
        if table.started or None in table.seats or not all(table.ready) or table.game not in DEALERS:
            return
        table.started = True
        table.session_id = (table.number << 8) | ((table.session_id + 1) & 0xFF)
        table.ready = [False] * len(table.seats)
    DEALERS[table.game](table)


def end_round(table, scores):
    """The round's end: 0x060117 (the score screen's rows, scores by seat; 1 in the last field marks a winner)
    to everyone at the table. The game's own end packet follows it (sent by the game's part)."""
    with lock:
        table.started = False
        seated = [(i, s) for i, s in enumerate(table.seats) if s is not None]
        w = gs.Writer(SCORES).s32(table.game).s32(table.session_id).u16(len(seated))
        best = max([scores[i] for i, _ in seated]) if seated else 0
        for i, s in seated:
            w.s32(uid(s)).s32(scores[i]).s32(coins(s)).s32(0).s32(0).s32(0).s32(0).s32(0).s32(0)
            w.u16(0).str(None).u16(1 if scores[i] == best and scores[i] > 0 else 0)
        for s in table.everyone():
            s.reply(w)


def free_table(game, room, password=None):
    with lock:
        for t in sorted(tables_by_number.values(), key=lambda t: t.number):
            if t.game == game and t.room == room and t.password == password and None in t.seats \
                    and not t.started:
                return t
        t = Table(game, room, seats(game, room))
        t.password = password
        return t


# ---- handlers ----

def on_rules(session, r):
    game = r.s32()
    mode = r.u16()
    r.u8()
    header, pages = PAGES.get(game, (None, []))
    w = gs.Writer(RULES).s32(game).u16(mode).str(header).u16(len(pages))
    for title, text in pages:
        w.str(title).str(text)
    session.reply(w)


def on_sit(session, r):
    game, _, room, mode = r.s32(), r.s32(), r.s32(), r.u8()
    password = r.str() if r.p < len(r.d) else None
    if game not in SEATS:
        session.result(SIT, 1, "沒有此遊戲的房間", -1)
        return
    table = table_of(session)
    if mode == 4 and table is not None and table.game == game:
        session.result(SIT, 0, None, 0)
        sit(session, table)
        return
    table = free_table(game, room, password if mode == 3 else None)
    session.result(SIT, 0, None, 0)
    sit(session, table)


def on_ready(session, r):
    r.s32()
    r.s32()
    table = table_of(session)
    if table is None or session not in table.seats:
        session.result(READY, 1, "您不在遊戲桌上", -1)
        return
    session.result(READY, 0, None, 0)
    table.ready[table.seats.index(session)] = True
    maybe_start(table)


def on_invite_answer(session, r):
    game, room, number, _, answer = r.s32(), r.s32(), r.s32(), r.s32(), r.u8()
    table = tables_by_number.get(number)
    if table is None:
        return
    for s in table.players():
        s.reply(append(gs.Writer(ANSWER), r.d[3:]))
    if answer != 0 or table.game != game or None not in table.seats:
        return
    sit(session, table)


def on_game_list(session, r):
    """The hall's game list: by game, the players at its tables, and by mode (a room's number // 10)."""
    with lock:
        w = gs.Writer(GAME_LIST).u8(len(SEATS))
        for game in sorted(SEATS):
            ts = [t for t in tables_by_number.values() if t.game == game]
            modes = sorted(set(t.room // 10 for t in ts))
            w.s32(game).u16(sum(len(t.players()) for t in ts)).u8(len(modes))
            for mode in modes:
                w.u16(mode).u16(sum(len(t.players()) for t in ts if t.room // 10 == mode))
    session.reply(w)


def on_challenge(session, r):
    """A challenge (FriendPanel passes the friend's id as the second field) opens a table, sits the sender and
    invites that friend (0x060107: s32 game, s32 room, s32 table, str inviter, s32 inviter, str title, str text, str,
    u8 seats, u8, u8 the table's variant, as GameRoom.onInvite reads it: the game's name, its rules pages' header,
    and the room's, as the room list names it), who is online at no table or at one whose round has not started
    (the challenge list's users; accepting moves them to the sender's table); with 0 (GameRoom's re-match) the
    sender sits at a free table of the room."""
    _, target, game, room = r.s32(), r.s32(), r.s32(), r.s32()
    if game not in SEATS:
        session.result(CHALLENGE, 1, "沒有此遊戲的房間", -1)
        return
    if target == 0:
        session.result(CHALLENGE, 0, None, 0)
        sit(session, free_table(game, room))
        return
    import gs_social
    friends = [s for s in gs_social.sessions_of(session.server, target)
               if table_of(s) is None or not table_of(s).started]
    if not friends:
        session.result(CHALLENGE, 1, "對方不在線上，無法接受您的約戰！", -1)
        return
    session.result(CHALLENGE, 0, None, 0)
    table = table_of(session)
    if table is None or table.game != game or table.started:
        with lock:
            table = Table(game, room, seats(game, room))
        sit(session, table)
    for s in friends:
        s.reply(gs.Writer(INVITE).s32(game).s32(room).s32(table.number).str(session.user["nick"])
                .s32(uid(session)).str(PAGES[game][0]).str(room_name(room)).str(None).u8(len(table.seats))
                .u8(0).u8(table.variant))


def room_name(room):
    """The name the room list gives a room (mode * 10 + k: ROOM_NAMES[k - 1])."""
    return ROOM_NAMES[(room % 10 - 1) % ROOMS_PER_MODE]


def on_settings(session, r):
    r.s32(), r.str(), r.str(), r.u8(), r.s32()
    watch = r.u8()
    r.str(), r.s32(), r.u8(), r.u8(), r.str(), r.u8()
    province, city = r.s32(), r.s32()
    if session.user is None:
        return
    if watch != 0xFF:
        session.user["watch"] = watch
    if city != -1:
        session.user["province"], session.user["city"] = province, city


def playing(session):
    """The game id of the table the session sits at, or 0."""
    t = table_of(session)
    return t.game if t is not None and session in t.seats else 0


def on_watch(session, r):
    game, _, target = r.s32(), r.s32(), r.s32()
    with lock:
        table = None
        for t in tables_by_number.values():
            if t.game == game and target in [uid(s) for s in t.players()]:
                table = t
        if table is None:
            session.result(WATCH, 1, "該玩家不在遊戲中", -1)
            return
        if not [s for s in table.players() if uid(s) == target and s.user.get("watch")]:
            session.result(WATCH, 1, "對方不允許旁觀", -1)
            return
        # a watcher gets no seat changes but a player's leaving (GameRoom takes any seat change as that)
        session.result(WATCH, 0, None, 0)
        table.watchers.append(session)
        table.watched[session] = target
        watch = WATCHERS.get(table.game) if table.started else None
    if watch:
        watch(table, session)   # out of this lock: gs_cards takes its own lock before this one


def on_auto(session, r):
    """Stands the player up (a round running keeps the player: status 1); the player's own seat change (action 1)
    goes to the player too, which then leaves (0x060102)."""
    table = table_of(session)
    if table is not None and table.started and session in table.seats:
        session.result(AUTO, 1, "遊戲進行中，請稍後再離開", -1)
        return
    session.result(AUTO, 0, None, 0)
    if table is not None and session in table.seats:
        session.reply(seat_packet(table, table.seats.index(session), session, 1))
        stand(session, table)


def on_quit(session, r):
    """kind 0 asks to quit the round (the answer 0 puts the player's leave off till the round ends), 1 takes
    that back (the answer 1)."""
    game, room, sid, me, kind = r.s32(), r.s32(), r.s32(), r.s32(), r.u8()
    table = table_of(session)
    for s in (table.everyone() if table else [session]):
        s.reply(gs.Writer(QUIT).s32(game).s32(room).s32(sid).s32(me).u8(1 if kind else 0))


def on_chat(session, r):
    """The table's chat: relayed as 0x06010E (s32 table, s32 sender, s8 channel, str text, str name, s32 target)
    to everyone at the sender's table."""
    _, me, channel, text, name, target = r.s32(), r.s32(), r.u8(), r.str(), r.str(), r.s32()
    table = table_of(session)
    if table is None:
        return
    for s in table.everyone():
        s.reply(gs.Writer(CHAT).s32(table.number).s32(me).u8(channel).str(text).str(name).s32(target))


def on_version(session, r):
    r.s32(), r.u16()
    game = r.s32()
    if game in SEATS:
        session.reply(gs.Writer(VERSION).u8(0))
    else:
        session.reply(gs.Writer(VERSION).u8(2).str("http://wap.portal-hk.example/game%d.jad" % game)
                      .str("您的手機上沒有該款遊戲，是否下載？"))


def on_rooms(session, r):
    game, _, _, _, mode = r.s32(), r.s32(), r.u8(), r.str(), r.u16()
    served = game in SEATS and mode in MODES.get(game, [0])
    rooms = [mode * 10 + k for k in range(1, ROOMS_PER_MODE + 1)] if served else []
    w = gs.Writer(ROOMS).s32(game).u16(len(rooms))
    with lock:
        for k, room in enumerate(rooms):
            players = sum(len(t.players()) for t in tables_by_number.values() if t.game == game and t.room == room)
            w.s32(room).str(ROOM_NAMES[k]).u8(0).u8(0).str("%d人一桌" % seats(game, room))
            w.u16(players).u16(seats(game, room)).u16(mode).u16(0).u16(0).u8(0)
    session.reply(w.str(None).blob(bytes([1] * len(rooms))))


def on_prop(session, r):
    item, price, count, target, game = r.s32(), r.s32(), r.u16(), r.s32(), r.s32()
    u = session.user
    price *= count
    import gs_shop
    result = 11 if item not in PROPS and not gs_shop.find(5, item) else 1 if u.get("coins", 0) < price else 0
    if result == 0:
        u["coins"] -= price
    session.reply(gs.Writer(PROP).s32(item).s32(0).s32(0).u8(result).s32(0).s32(coins(session)).str(None))
    table = table_of(session)
    for s in (table.everyone() if table and result == 0 else []):
        s.reply(gs.Writer(PROP_USED).s32(game).s32(item).s32(uid(session)).s32(target))


def on_leave(session, r):
    if r.d[r.p + 8:r.p + 14] != b"\x00\x043061":
        on_rooms(session, r)
        return
    table = table_of(session)
    if table is not None:
        stand(session, table)
    session.result(LEAVE, 0, None, 0)


# ---- Xiangqi (1012) ----
CHESS_START, CHESS_END = 0x090101, 0x090104


def deal_chess(table):
    """0x090101 to every one at the table. The board is kept to see a general taken and for watchers; moves
    travel in black's frame (ChessGame.sendMoveRequest turns red's own squares round), where red stands on rows
    5-9."""
    table.board = [11, 12, 13, 14, 15, 14, 13, 12, 11] + [0] * 9 + [0, 16, 0, 0, 0, 0, 0, 16, 0] + [17, 0] * 4 \
        + [17] + [0] * 18 + [7, 0] * 4 + [7] + [0, 6, 0, 0, 0, 0, 0, 6, 0] + [0] * 9 + [1, 2, 3, 4, 5, 4, 3, 2, 1]
    table.moves = 0
    for s in table.everyone():
        s.reply(chess_start(table))


def chess_start(table):
    """The start: the players by seat (seat 0 is red and moves first; side tokens HONG and HEI, which ChessGame
    reads for a watcher), the game session, the clocks (600 s in all, 60 s a step), the board (90 cells by rows in
    black's frame: 0 empty, red's pieces 1-7, black's 11-17; a watcher reads it)."""
    players = table.seats
    w = gs.Writer(CHESS_START).u8(len(players))
    for i, p in enumerate(players):
        u = p.user or {}
        w.s32(uid(p)).str(u.get("nick")).s32(0).u16(1).u8(u.get("vip", 0)).s32(coins(p)).u16(0).str(("HONG", "HEI")[i])
        w.s32(0).s16(0)
    w.s32(table.game).s32(table.session_id).u16(600).u16(60).s32(uid(players[0])).blob(bytes(table.board))
    for i in range(len(players)):
        w.u8(i)
    return w


def chess_end(table, winner_seat):
    """The round's end: end_round's scores, then 0x090104 (code 4 is a draw, else the winner has score 1)."""
    players = list(table.seats)
    scores = [1 if i == winner_seat else 0 for i in range(len(players))]
    end_round(table, scores)
    w = gs.Writer(CHESS_END).u8(len(players))
    for i, p in enumerate(players):
        w.s32(uid(p)).s32(scores[i]).s32(0).s16(0).s32(0).s32(0).s32(0).s32(0).str(None)
    w.s32(table.game).s32(table.session_id).str(None).u8(4 if winner_seat is None else 0)
    w.u8(1 if table.moves >= 10 else 0).u16(table.moves)
    for _ in players:
        w.u16(0)
    for s in table.everyone():
        s.reply(w)


def chess_move(table, session, body):
    """Moves the piece on the board; taking a general (5, 15) ends the round (the mover wins)."""
    fx, fy, tx, ty = body[8], body[9], body[10], body[11]
    table.moves += 1
    taken = table.board[ty * 9 + tx]
    table.board[ty * 9 + tx], table.board[fy * 9 + fx] = table.board[fy * 9 + fx], 0
    return taken in (5, 15)


def chess_talk(table, session, kind):
    """Resigning (3) or a timeout (4, 5) loses the round; a draw accepted (2) ends it drawn."""
    seat = table.seats.index(session)
    if kind in (3, 4, 5):
        return 1 - seat
    return None if kind == 2 else -1


def relay(kind):
    def on_packet(session, r):
        body = r.d[3:]
        game = r.s32()
        table = table_of(session)
        if table is not None:
            members = table.everyone()
        else:
            members = tables.setdefault(game, [])
            if session not in members:
                members.append(session)
        for s in members:
            if s.user is not None:
                s.reply(append(gs.Writer(kind), body))
        if table is None or not table.started or table.game != 1012 or session not in table.seats:
            return
        if kind == CHESS_MOVE and chess_move(table, session, body):
            chess_end(table, table.seats.index(session))
        elif kind == CHESS_TALK:
            winner = chess_talk(table, session, body[8])
            if winner != -1:
                chess_end(table, winner)
    return on_packet


def append(w, body):
    w.b += body
    return w


def register(server_module):
    global gs
    gs = server_module
    gs.HANDLERS[RULES_REQ] = on_rules
    gs.HANDLERS[CHESS_MOVE] = relay(CHESS_MOVE)
    gs.HANDLERS[CHESS_TALK] = relay(CHESS_TALK)
    gs.HANDLERS[SIT] = on_sit
    gs.HANDLERS[READY] = on_ready
    gs.HANDLERS[INVITE] = on_invite_answer
    gs.HANDLERS[CHALLENGE] = on_challenge
    gs.HANDLERS[WATCH] = on_watch
    gs.HANDLERS[SETTINGS] = on_settings
    gs.HANDLERS[AUTO] = on_auto
    gs.HANDLERS[QUIT] = on_quit
    gs.HANDLERS[LEAVE] = on_leave
    gs.HANDLERS[VERSION_REQ] = on_version
    gs.HANDLERS[PROP_REQ] = on_prop
    gs.HANDLERS[GAME_LIST_REQ] = on_game_list
    gs.HANDLERS[CHAT] = on_chat
    DEALERS[1012] = deal_chess
    WATCHERS[1012] = lambda table, session: session.reply(chess_start(table))

