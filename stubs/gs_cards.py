# A stand-in for the game server's card-game part: the deal, the relay and the end of a round of the landlord game
# (1001, CardGameCanvas) and of three-card poker (1009, ThreeCardsGame). Loaded by gameserver.py; it plugs its
# dealers into gs_games' tables (gs_games.DEALERS) and finds a player's table with gs_games.table_of.
"""Cards are bytes suit << 4 | rank (ByteUtil): suits 1..4, ranks 1..13 = 3..K, A, 2; the jokers are 0x51 and 0x52.
The client's own rules decide what is legal; the stand-in deals, follows the turn, relays and ends the round.

Landlord (1001, three seats):
  start 0x070101 to each player (s32 game, s32 game session, s16 turn seconds, u8 n, n x (s32 id, str name,
    s32 level, s16, u8, s16 score, bytes hand, s32 rank, u8 mute, u8 ban, u8 streak, s32 timeout, s16 title),
    s32 first caller, str deal mode, u16 goal, u16 progress, n x u8, s32 stake): 17 cards each, the own hand in
    full and the others' as as many zero bytes; the 3 bottom cards are kept back. The first seat calls first in
    a table's first round, the next seat in the next round (and so on); so in poker for the first to act.
  0x070102 bid (s32 session, s32 me, u8 score 0..3, u8, s32) -> 0x070102 to the table (s32 session, s32 bidder,
    s8 bid, s8 finished, s32 next, bytes bottom cards): a bid of 3, or the third bid, ends the bidding; the highest
    bidder (the first caller when all bid 0) is the landlord, named as "next", and takes the bottom cards.
  0x070103 play (s32 session, s32 me, bytes cards, s32): the card 0 alone is a pass -> 0x070103 to the table
    (s32 session, s32 player, bytes cards, s32 next). The player who plays the last card ends the round: gs_games'
    end_round (the scores 0x060117; the winning side scores the bid, doubled for each bomb or rocket, the landlord
    twice over) and then the result 0x070104 (s32 game, s32 session, n x (s32 id, s32 score, s32, s16, bytes the
    hand left, u8, u8 bits, u16, s32, s32, str), u16 0, u16 0, u8 code, u16 base, str, s32 winner, u8 bid,
    u8 bombs, u16, s32 stake, u8, n x (u16, u16, s32, s32)). Each CHEST_ROUNDS-th landlord round a player ends
    brings that player the chest notice 0x060114 (s16 kind 101, s32 the room, str coins in the chest, str, str,
    s32 luck, s16 rounds played, s16 0), which GameRoom shows in a Dialog once the round's result is closed;
    opening it (0x060115, s32 the room) adds the chest's coins.
  0x07010D, 0x07010E, 0x07010F (call, rob, show: the other room variants) are relayed to the table unchanged.
Three-card poker (1009):
  start 0x190101 to each player (u8 n, n x (s32 id, str name, u8, s32, s16, u8, s32, s32, s32, s32, str, s16,
    bytes cards, s32 bet, s32 action, s32, s32), s32 round, s32 game session, s16 turn seconds, s32, s32 pot limit,
    s32 first to act, s32 raise limit, n x u8): 3 cards each, the own in full and the others' empty; an ante of
    ANTE from each.
  0x190102 bet (s32 session, s32 me, u8 action, s32 amount) is relayed unchanged to the table, the bettor too.
    Actions 1 and 4 bet the amount (blind, seen), 6 looks at the own cards, 0 and 3 fold, 2 and 5 compare the
    hands of the players still in. The round ends when one player is left, at a compare, or when the pot reaches
    POT_LIMIT (then every hand still in is compared): end_round (the winner scores the others' bets, the others
    lose theirs) and then the result 0x190103 (u8 n, n x (s32 id, s32 score, s32, s16, bytes cards, s32, s32, s32,
    str), s32, s32, str, s16, s32 ante, s32 raise limit, u8, str).
"""

import random
import threading

LORD_START, LORD_BID, LORD_PLAY, LORD_END = 0x070101, 0x070102, 0x070103, 0x070104
LORD_CALL, LORD_ROB, LORD_SHOW = 0x07010D, 0x07010E, 0x07010F
CHEST, CHEST_ROUNDS, CHEST_COINS, CHEST_OPEN = 0x060114, 1, 100, 0x060115
POKER_START, POKER_BET, POKER_END = 0x190101, 0x190102, 0x190103
TURN_SECONDS = 30
ANTE, RAISE_LIMIT, POT_LIMIT = 10, 300, 1000

gs = None
games = None
lock = threading.RLock()
rand = random.Random()


def uid(session):
    return session.user["uid"] if session.user else 0


def nick(session):
    return (session.user or {}).get("nick")


def deck():
    cards = [(suit << 4) | rank for suit in range(1, 5) for rank in range(1, 14)] + [0x51, 0x52]
    rand.shuffle(cards)
    return cards


def rank(card):
    """ByteUtil.getLowNibble: 1..13 = 3..2, the jokers 14 and 15."""
    low = card & 15
    return low + 13 if low < 3 and card >> 4 == 5 else low


def table_of(session):
    # gs_games' rooms part (the table contract) may not be loaded: then nobody sits at a table
    find = getattr(games, "table_of", None)
    return find(session) if find else None


def send_all(table, w):
    for s in table.everyone():
        s.reply(w)


def next_first(table):
    """Who acts first: the first seat in a table's first round, then the next seat each round."""
    table.rounds = getattr(table, "rounds", 0) + 1
    return (table.rounds - 1) % len(table.seats)


# ---- the landlord game (1001) ----

def deal_lord(table):
    cards = deck()
    players = list(table.seats)
    table.hands = [sorted(cards[i * 17:(i + 1) * 17]) for i in range(len(players))]
    table.bottom = cards[51:54]
    table.first = next_first(table)
    table.turn = table.first
    table.bids, table.high, table.landlord, table.bombs = 0, (0, table.first), None, 0
    for s in table.everyone():
        w = gs.Writer(LORD_START).s32(table.game).s32(table.session_id).s16(TURN_SECONDS).u8(len(players))
        for i, p in enumerate(players):
            hand = bytes(table.hands[i]) if p is s else bytes(len(table.hands[i]))
            w.s32(uid(p)).str(nick(p)).s32(1).s16(0).u8(0).s16(0).blob(hand)
            w.s32(games.coins(p)).u8(0).u8(0).u8(0).s32(0).s16(0)
        w.s32(uid(players[table.first])).str("1").u16(1).u16(0)
        for _ in players:
            w.u8(0)
        w.s32(0)
        s.reply(w)


def lord_bid(session, r):
    r.s32()
    r.s32()
    bid = r.u8()
    with lock:
        table = table_of(session)
        if table is None or not table.started or table.landlord is not None or table.seats[table.turn] is not session:
            return
        n = len(table.seats)
        if bid > table.high[0]:
            table.high = (bid, table.turn)
        table.bids += 1
        w = gs.Writer(LORD_BID).s32(table.session_id).s32(uid(session)).u8(bid)
        if bid >= 3 or table.bids == n:
            table.bid = max(table.high[0], 1)
            table.landlord = table.high[1]
            table.hands[table.landlord] = sorted(table.hands[table.landlord] + table.bottom)
            table.turn = table.landlord
            w.u8(1).s32(uid(table.seats[table.landlord])).blob(bytes(table.bottom))
        else:
            table.turn = (table.turn + 1) % n
            w.u8(0).s32(uid(table.seats[table.turn])).blob(None)
    send_all(table, w)


def lord_play(session, r):
    r.s32()
    r.s32()
    cards = r.blob() or b"\x00"
    with lock:
        table = table_of(session)
        if table is None or not table.started or table.landlord is None or table.seats[table.turn] is not session:
            return
        seat = table.turn
        if cards != b"\x00":
            hand = table.hands[seat]
            for c in cards:
                if c in hand:
                    hand.remove(c)
            ranks = [rank(c) for c in cards]
            if (len(cards) >= 4 and len(set(ranks)) == 1) or sorted(ranks) == [14, 15]:
                table.bombs += 1
        table.turn = (seat + 1) % len(table.seats)
        w = gs.Writer(LORD_PLAY).s32(table.session_id).s32(uid(session)).blob(cards).s32(uid(table.seats[table.turn]))
        over = not table.hands[seat]
    send_all(table, w)
    if over:
        lord_end(table, seat)


def lord_end(table, last):
    players = list(table.seats)
    stake = table.bid * (2 ** table.bombs)
    landlord_wins = last == table.landlord
    scores = []
    for i in range(len(players)):
        if i == table.landlord:
            scores.append(2 * stake if landlord_wins else -2 * stake)
        else:
            scores.append(-stake if landlord_wins else stake)
    games.end_round(table, scores)
    w = gs.Writer(LORD_END).s32(table.game).s32(table.session_id)
    for i, p in enumerate(players):
        w.s32(uid(p)).s32(scores[i]).s32(0).s16(0).blob(bytes(table.hands[i])).u8(0).u8(0).u16(0).s32(0).s32(0)
        w.str(None)
    w.u16(0).u16(0).u8(0).s16(table.bid).str(None).s32(uid(players[last])).u8(table.bid).u8(table.bombs)
    w.s16(stake).s32(stake).u8(0)
    for i in range(len(players)):
        w.u16(0).u16(0).s32(scores[i]).s32(0)
    send_all(table, w)
    for p in players:
        u = p.user or {}
        u["lord_rounds"] = u.get("lord_rounds", 0) + 1
        if u["lord_rounds"] % CHEST_ROUNDS == 0:
            u["chest"] = table.room
            p.reply(gs.Writer(CHEST).s16(101).s32(table.room).str(str(CHEST_COINS)).str(None).str(None)
                    .s32(u["lord_rounds"]).s16(u["lord_rounds"]).s16(0))


def open_chest(session, r):
    """0x060115 (GameRoom.sendOpenChest: s32 room): the chest the notice gave holds CHEST_COINS coins."""
    u = session.user or {}
    if u.pop("chest", None) == r.s32():
        u["coins"] = u.get("coins", 0) + CHEST_COINS
    gs.log("session %d: chest opened, coins %s" % (session.id, u.get("coins")))


def relay(kind):
    def on_packet(session, r):
        table = table_of(session)
        if table is not None:
            w = gs.Writer(kind)
            w.b += r.d[3:]
            send_all(table, w)
    return on_packet


# ---- three-card poker (1009) ----

def deal_poker(table):
    cards = deck()
    players = list(table.seats)
    n = len(players)
    table.hands = [cards[i * 3:(i + 1) * 3] for i in range(n)]
    table.bets = [ANTE] * n
    table.out = [False] * n
    table.turn = next_first(table)
    for s in table.everyone():
        w = gs.Writer(POKER_START).u8(n)
        for i, p in enumerate(players):
            hand = bytes(table.hands[i]) if p is s else None
            w.s32(uid(p)).str(nick(p)).u8(0).s32(0).s16(1).u8(0).s32(0).s32(0).s32(0).s32(0).str(None).s16(0)
            w.blob(hand).s32(ANTE).s32(1).s32(games.coins(p)).s32(0)
        w.s32(1).s32(table.session_id).s16(TURN_SECONDS).s32(0).s32(POT_LIMIT).s32(uid(players[table.turn]))
        w.s32(RAISE_LIMIT)
        for _ in players:
            w.u8(0)
        s.reply(w)


def hand_value(cards):
    """Three cards' worth, highest first: three of a kind, straight flush, flush, straight, pair, high card; ranks
    as A high (the encoding's 12), 2 low (13), the A-2-3 straight the lowest."""
    values = sorted((2 if rank(c) == 13 else rank(c) + 2 for c in cards), reverse=True)
    suits = set(c >> 4 for c in cards)
    straight = values[0] - values[1] == 1 and values[1] - values[2] == 1
    if values == [14, 3, 2]:
        straight, values = True, [3, 2, 1]
    flush = len(suits) == 1
    if values[0] == values[2]:
        kind = 5
    elif straight and flush:
        kind = 4
    elif flush:
        kind = 3
    elif straight:
        kind = 2
    elif values[0] == values[1] or values[1] == values[2]:
        kind = 1
        pair = values[1]
        values = [pair, pair, values[0] if values[2] == pair else values[2]]
    else:
        kind = 0
    return [kind] + values


def poker_bet(session, r):
    body = bytes(r.d[3:])
    r.s32()
    r.s32()
    action = r.u8()
    amount = r.s32()
    with lock:
        table = table_of(session)
        if table is None or not table.started or session not in table.seats:
            return
        seat = table.seats.index(session)
        w = gs.Writer(POKER_BET)
        w.b += body
        winner = None
        if action in (1, 4):
            table.bets[seat] += amount
        elif action in (0, 3):
            table.out[seat] = True
        in_play = [i for i in range(len(table.seats)) if not table.out[i]]
        if len(in_play) == 1:
            winner = in_play[0]
        elif action in (2, 5) or sum(table.bets) >= POT_LIMIT:
            winner = max(in_play, key=lambda i: (hand_value(table.hands[i]), i != seat))
    send_all(table, w)
    if winner is not None:
        poker_end(table, winner)


def poker_end(table, winner):
    players = list(table.seats)
    pot = sum(table.bets)
    scores = [pot - table.bets[i] if i == winner else -table.bets[i] for i in range(len(players))]
    games.end_round(table, scores)
    w = gs.Writer(POKER_END).u8(len(players))
    for i, p in enumerate(players):
        w.s32(uid(p)).s32(scores[i]).s32(0).s16(0).blob(bytes(table.hands[i])).s32(0).s32(0).s32(0).str(None)
    w.s32(table.game).s32(table.session_id).str(None).s16(0).s32(ANTE).s32(RAISE_LIMIT).u8(0).str(None)
    send_all(table, w)


def register(server_module):
    global gs, games
    gs = server_module
    import gs_games
    games = gs_games
    gs.HANDLERS[LORD_BID] = lord_bid
    gs.HANDLERS[LORD_PLAY] = lord_play
    for kind in (LORD_CALL, LORD_ROB, LORD_SHOW):
        gs.HANDLERS[kind] = relay(kind)
    gs.HANDLERS[POKER_BET] = poker_bet
    gs.HANDLERS[CHEST_OPEN] = open_chest
    # the table contract (Table, DEALERS, table_of, end_round) comes with the rooms part of gs_games
    if hasattr(gs_games, "DEALERS"):
        gs_games.DEALERS[1001] = deal_lord
        gs_games.DEALERS[1009] = deal_poker
