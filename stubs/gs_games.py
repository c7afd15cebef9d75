# A stand-in for the game server's game-hall part (GameScreen's rules tab, GroupMessageMenu): the rules pages of
# the games the hall lists. Loaded by gameserver.py.
"""Requests (README "Protocol ids"): 0x060112 rules (s32 game id, u16 mode, u8 page kind) -> 0x060113
(s32 game id, u16 mode, str header, u16 n, n x (str title, str text)). A game with no pages gets an empty list.
Xiangqi (1012): 0x090102 move (s32 game session, s32 mover, u8 fx, fy, tx, ty, u16 clock, u8 flag) and 0x090103
draw/resign (s32 session, s32 sender, u8 kind, bytes) are relayed unchanged, with their own ids, to every session at
that game session's table, the sender too (ChessGame applies its own move only on the echo). A table is the set of
sessions that have sent a packet with that game session id.
The room list, seats and deals (0x060103, 0x06010A, 0x090101) are not served yet.
"""

RULES_REQ, RULES = 0x060112, 0x060113
CHESS_MOVE, CHESS_TALK = 0x090102, 0x090103

gs = None
tables = {}    # game session id -> the sessions at that table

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


def on_rules(session, r):
    game = r.s32()
    mode = r.u16()
    r.u8()
    header, pages = PAGES.get(game, (None, []))
    w = gs.Writer(RULES).s32(game).u16(mode).str(header).u16(len(pages))
    for title, text in pages:
        w.str(title).str(text)
    session.reply(w)


def relay(kind):
    def on_packet(session, r):
        body = r.d[3:]
        game = r.s32()
        members = tables.setdefault(game, [])
        if session not in members:
            members.append(session)
        for s in members:
            if s.user is not None:
                s.reply(append(gs.Writer(kind), body))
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
