# A stand-in for the game server's card-game part: the deal, the relay and the end of a round of the landlord game
# (1001, CardGameCanvas) and of three-card poker (1009, ThreeCardsGame). Loaded by gameserver.py; it plugs its
# dealers into gs_games' tables (gs_games.DEALERS) and finds a player's table with gs_games.table_of.
"""Cards are bytes suit << 4 | rank (ByteUtil): suits 1..4, ranks 1..13 = 3..K, A, 2; the jokers are 0x51 and 0x52.
The client's own rules decide what is legal; the stand-in deals, follows the turn, relays and ends the round.

Landlord (1001, three seats):
  start 0x070101 to each player (s32 game, s32 game session, s16 turn seconds, u8 n, n x (s32 id, str name,
    s32 level, s16, u8 VIP level, s16 score, bytes hand, s32 coins, u8 mute, u8 ban, u8 streak, s32 timeout,
    s16 title), s32 first caller, str deal mode, u16 goal, u16 progress, n x u8, s32 stake): 17 cards each, the own hand in
    full (a watcher's: the player's it watches, whose plays its CardGameCanvas takes from that hand) and the others'
    as as many zero bytes; the 3 bottom cards are kept back. The first seat calls first in
    a table's first round, the next seat in the next round (and so on); so in poker for the first to act.
  0x070102 bid (s32 session, s32 me, u8 score 0..3, u8, s32) -> 0x070102 to the table (s32 session, s32 bidder,
    s8 bid, s8 finished, s32 next, bytes bottom cards): a bid of 3, or the third bid, ends the bidding; the highest
    bidder (the first caller when all bid 0) is the landlord, named as "next", and takes the bottom cards.
  0x070103 play (s32 session, s32 me, bytes cards, s32): the card 0 alone is a pass -> 0x070103 to the table
    (s32 session, s32 player, bytes cards, s32 next). The player who plays the last card ends the round: gs_games'
    end_round (the scores 0x060117; each farmer scores the bid, multiplied for each bomb or rocket (bomb_factor) and
    doubled for each of the call variants' doubles, the landlord the sum of theirs the other way) and then the result 0x070104 (s32 game,
    s32 session, n x (s32 id, s32 score, s32, s16, bytes the hand left, u8, u8 bits, u16, s32, s32, str), u16 0,
    u16 0, u8 code, u16 base, str, s32 winner, u8 bid, u8 bombs, u16, s32 stake, u8, n x (u16, u16, s32, s32)).
    Each CHEST_ROUNDS-th landlord round a player ends brings that player the chest notice 0x060114 (s16 kind 101,
    s32 the room, str coins in the chest, str, str, s32 luck, s16 rounds played, s16 0), which GameRoom shows in a
    Dialog once the round's result is closed; opening it (0x060115, s32 the room) adds the chest's coins.
  The room's variant is its mode in the room list (GameRoom.levelCap; gs_games' Table.variant).
  Mode 41 seats four (gs_games.MODE_SEATS) and deals two decks, 25 cards each and 8 bottom cards; it bids as above,
  the fourth bid ending the bidding.
  Modes 2 and 7 call instead of bidding (CardGameCanvas's landlordMode); all that they send is answered to the table
  under the same id. In these answers one zero byte stands for no cards (the client takes more than one byte as the
  bottom cards or the shown hand).
  0x07010D call (s32 session, s32 me, u8 answer, u8 0) -> 0x07010D (s32 session, s32 caller, u8 answer, s32 next,
    bytes cards). The call goes round from the first caller: 1 calls, 0 passes; the last, when no one has called,
    calls (the client offers it no pass). Mode 2: the call names the seat after the caller as next, to rob. Mode 7:
    2 calls with the super double (the stake doubled); the caller is the landlord and takes the bottom cards, named
    in the call, and the doubles follow under the same id: each farmer in turn from the landlord's next answers 11
    (double) or 10; when one has doubled the landlord answers 21 (again) or 20; after 21 the farmers who doubled
    answer 31 or 30, and when one has the landlord answers 41 or 40. They end at the landlord's 20, 40 or 41 or
    when no farmer doubles (the client counts the same), naming the landlord as next, who leads. Each double sets a
    bit of the player's (11: 1, 21: 2, 31: 4, 41: 8), written in the result; a farmer's stake is doubled once for
    each of its bits and once for each of the landlord's answered after it (CardGameCanvas.countDoubles).
  0x07010E rob (mode 2: s32 session, s32 me, u8 rob, u8 0, u8 0, bytes none) -> 0x07010E (s32 session, s32 robber,
    u8 rob, u8 finished, s32 next, bytes cards): the two after the caller answer in turn, then the caller when one
    of them has robbed; each rob doubles the stake and makes the robber the landlord to be. The last answer is
    finished 1 and names the landlord (the caller when no one robbed), who takes the bottom cards written there.
  0x07010F show (s32 session, s32 me, bytes the hand): the landlord, before its first play, shows its hand ->
    0x07010F (s32 session, s32 landlord, bytes the hand as the stand-in holds it) to the table; the stake doubles.
    Not showing sends nothing: the landlord leads (0x070103) and the play goes on as in the bidding rooms, with the
    bid 1 as the base of the result.
  A watcher who comes while a round runs (gs_games.WATCHERS; lord_watch) gets first 0x070110 (s32 session, u8 the
    landlord's lead's length (CardGameCanvas's extraCards, for the spring), u8 the bombs' doublings, u16 the
    room's mode (GameRoom.levelCap), u8 1 (GameRoom.mode, chosen: 2 is the client's own rejoin, which takes the
    call style and leaves at the round's end), u8 shown, u16 0 (the room's base, as the room list gives it),
    u8 robs; mode 7: n x (s32 id, u8 double bits), u8 super call), then the start as its player has it now
    (deal mode "1", the player to act as first caller), then the bidding's end as lord_watch says.
Three-card poker (1009):
  start 0x190101 to each player (u8 n, n x (s32 id, str name, u8, s32, s16, u8 VIP level, s32, s32, s32, s32,
    str, s16, bytes cards, s32 bet, s32 action, s32 coins, s32), s32 round, s32 game session, s16 turn seconds, s32, s32 pot limit,
    s32 first to act, s32 raise limit, n x u8): 3 cards each, the own in full (a watcher's: the player's it watches,
    which ThreeCardsGame shows once that player looks) and the others' empty; an ante of ANTE from each. A watcher
    who comes while a round runs gets the start as it stands: each one's bets so far, the player to act.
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
LORD_CALL, LORD_ROB, LORD_SHOW, LORD_STATE = 0x07010D, 0x07010E, 0x07010F, 0x070110
NONE = b"\x00"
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


def vip(session):
    """The VIP level, as the profile gives it (the start's colour byte, which the client keeps as settings 5)."""
    return (session.user or {}).get("vip", 0)


def deck(decks=1):
    cards = ([(suit << 4) | rank for suit in range(1, 5) for rank in range(1, 14)] + [0x51, 0x52]) * decks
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
    players = list(table.seats)
    decks, each = (2, 25) if len(players) == 4 else (1, 17)
    cards = deck(decks)
    table.hands = [sorted(cards[i * each:(i + 1) * each]) for i in range(len(players))]
    table.bottom = cards[each * len(players):]
    table.first = next_first(table)
    table.turn = table.first
    table.bids, table.high, table.landlord, table.bombs = 0, (0, table.first), None, 0
    table.caller, table.order, table.doubles, table.bits = None, [], 0, [0] * len(players)
    table.shown, table.played, table.factor, table.lead = False, False, 1, 0
    for s in table.everyone():
        s.reply(lord_start(table, table.seen(s), table.hands, table.first))


def lord_start(table, seen, hands, first):
    """The start as the player at seat `seen` has it (a watcher: the player it watches): that hand in full, the
    others' as as many zero bytes; `first` acts first."""
    players = list(table.seats)
    w = gs.Writer(LORD_START).s32(table.game).s32(table.session_id).s16(TURN_SECONDS).u8(len(players))
    for i, p in enumerate(players):
        hand = bytes(hands[i]) if i == seen else bytes(len(hands[i]))
        w.s32(uid(p)).str(nick(p)).s32(1).s16(0).u8(vip(p)).s16(0).blob(hand)
        w.s32(games.coins(p)).u8(0).u8(0).u8(0).s32(0).s16(0)
    w.s32(uid(players[first])).str("1").u16(1).u16(0)
    for _ in players:
        w.u8(0)
    return w.s32(0)


def lord_watch(table, session):
    """A watcher who comes in a round gets it as it stands, in the order CardGameCanvas reads it: 0x070110 first
    (readGameInit applies it to a watcher; its room's mode sets GameRoom.levelCap before the start lays out the
    table), then the start as the player it watches has it now, naming the player to act, then the bidding's end
    once a landlord has the bottom cards: 0x070102 (bidding rooms: the landlord as actor and next) or 0x07010E
    (modes 2 and 7: the landlord as actor, finished, the player to act next); mode 2 first has its call, naming
    the landlord (to be). A watcher's CardGameCanvas adds the end's cards to the landlord's hand, so the start
    holds the landlord's hand less the bottom cards it still has (one card of it when it has none)."""
    with lock:
        if not table.started:
            return
        sid, v = table.session_id, table.variant
        hands = [list(h) for h in table.hands]
        lord = table.caller if v == 7 else table.landlord
        cards = []
        for c in (table.bottom if lord is not None else []):
            if c in hands[lord]:
                hands[lord].remove(c)
                cards.append(c)
        if lord is not None and not cards:
            cards.append(hands[lord].pop())
        robs = table.doubles - table.shown if v == 2 else 0
        w = gs.Writer(LORD_STATE).s32(sid).u8(table.lead).u8(table.factor.bit_length() - 1).s16(v).u8(1)
        w.u8(1 if table.shown else 0).s16(0).u8(robs)
        if v == 7:
            for i, p in enumerate(table.seats):
                w.s32(uid(p)).u8(table.bits[i])
            w.u8(1 if table.high[0] == 2 else 0)
        out = [w, lord_start(table, table.seen(session), hands, table.turn)]
        turn, high = uid(table.seats[table.turn]), uid(table.seats[table.high[1]])
        if v == 2 and table.caller is not None:
            out.append(gs.Writer(LORD_CALL).s32(sid).s32(high).u8(1).s32(turn).blob(NONE))
        if lord is not None and v in (2, 7):
            bid = table.high[0] if v == 7 else 0
            out.append(gs.Writer(LORD_ROB).s32(sid).s32(uid(table.seats[lord])).u8(bid).u8(1).s32(turn)
                       .blob(bytes(cards)))
        elif lord is not None:
            lu = uid(table.seats[lord])
            out.append(gs.Writer(LORD_BID).s32(sid).s32(lu).u8(table.bid).u8(1).s32(lu).blob(bytes(cards)))
    for w in out:
        session.reply(w)


def take_bottom(table, seat):
    table.hands[seat] = sorted(table.hands[seat] + table.bottom)
    return bytes(table.bottom)


def bidding(session):
    """The session's table while the landlord is not yet known and it is the session's turn there, or None."""
    table = table_of(session)
    if table is None or not table.started or table.landlord is not None or table.seats[table.turn] is not session:
        return None
    return table


def lord_bid(session, r):
    r.s32()
    r.s32()
    bid = r.u8()
    with lock:
        table = bidding(session)
        if table is None:
            return
        n = len(table.seats)
        if bid > table.high[0]:
            table.high = (bid, table.turn)
        table.bids += 1
        w = gs.Writer(LORD_BID).s32(table.session_id).s32(uid(session)).u8(bid)
        if bid >= 3 or table.bids == n:
            table.bid = max(table.high[0], 1)
            table.landlord = table.high[1]
            table.turn = table.landlord
            w.u8(1).s32(uid(table.seats[table.landlord])).blob(take_bottom(table, table.landlord))
        else:
            table.turn = (table.turn + 1) % n
            w.u8(0).s32(uid(table.seats[table.turn])).blob(None)
    send_all(table, w)


def lord_call(session, r):
    """The call (variants 2 and 7) and variant 7's doubles; NONE stands for no cards (the client reads a blob of
    more than one byte as the bottom cards)."""
    r.s32()
    r.s32()
    answer = r.u8()
    with lock:
        table = bidding(session)
        if table is None:
            return
        n, seat, cards = len(table.seats), table.turn, NONE
        if table.caller is None:
            table.bids += 1
            if answer == 0 and table.bids == n:
                answer = 1
            if answer:
                table.caller, table.high = seat, (answer, seat)
                table.order = [(seat + k) % n for k in range(1, n)]
                if table.variant == 7:
                    table.doubles += answer - 1
                    cards = take_bottom(table, seat)
            else:
                table.order = [(seat + 1) % n]
        elif seat == table.caller:
            if answer % 10:
                table.bits[seat] |= 2 if answer < 30 else 8
            table.order = [f for f in range(n) if table.bits[f] & 1] if answer == 21 else []
        else:
            level = 1 if answer < 30 else 4
            if answer % 10:
                table.bits[seat] |= level
            if not table.order and [f for f in range(n) if f != table.caller and table.bits[f] & level]:
                table.order = [table.caller]
        table.turn = table.order.pop(0) if table.order else end_bidding(table)
        w = gs.Writer(LORD_CALL).s32(table.session_id).s32(uid(session)).u8(answer)
        w.s32(uid(table.seats[table.turn])).blob(cards)
    send_all(table, w)


def lord_rob(session, r):
    r.s32()
    r.s32()
    rob = r.u8()
    with lock:
        table = bidding(session)
        if table is None or table.caller is None:
            return
        seat = table.turn
        if rob:
            table.high = (1, seat)
            table.doubles += 1
        if not table.order and seat != table.caller and table.doubles:
            table.order = [table.caller]
        w = gs.Writer(LORD_ROB).s32(table.session_id).s32(uid(session)).u8(rob)
        if table.order:
            table.turn = table.order.pop(0)
            w.u8(0).s32(uid(table.seats[table.turn])).blob(NONE)
        else:
            table.turn = end_bidding(table)
            w.u8(1).s32(uid(table.seats[table.turn])).blob(take_bottom(table, table.turn))
    send_all(table, w)


def end_bidding(table):
    """The call variants' landlord: the caller, or the last who robbed; the landlord leads."""
    table.bid, table.landlord = 1, table.high[1]
    return table.landlord


def lord_show(session, r):
    r.s32()
    r.s32()
    with lock:
        table = table_of(session)
        if table is None or not table.started or table.landlord is None or table.seats[table.landlord] is not session \
                or table.played or table.shown:
            return
        table.shown = True
        table.doubles += 1
        w = gs.Writer(LORD_SHOW).s32(table.session_id).s32(uid(session)).blob(bytes(table.hands[table.landlord]))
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
        if not table.played:
            table.lead = len(cards)   # the landlord's lead: CardGameCanvas keeps its length for the spring
        table.played = True
        if cards != b"\x00":
            hand = table.hands[seat]
            for c in cards:
                if c in hand:
                    hand.remove(c)
            factor = bomb_factor(table, [rank(c) for c in cards])
            if factor:
                table.bombs += 1
                table.factor *= factor
        table.turn = (seat + 1) % len(table.seats)
        w = gs.Writer(LORD_PLAY).s32(table.session_id).s32(uid(session)).blob(cards).s32(uid(table.seats[table.turn]))
        over = not table.hands[seat]
    send_all(table, w)
    if over:
        lord_end(table, seat)


def bomb_factor(table, ranks):
    """What a bomb multiplies the stake by, as CardGameCanvas.onPlay counts it (0: no bomb): 2 for four or more of
    a kind or the rocket (the two jokers); at four seats' two decks 1 for four or five of a kind, 2 for six or
    seven, 3 for eight and for the four jokers."""
    four = len(table.seats) == 4
    if len(ranks) >= 4 and len(set(ranks)) == 1:
        return (1, 1, 2, 2, 3)[len(ranks) - 4] if four else 2
    if sorted(ranks) == ([14, 14, 15, 15] if four else [14, 15]):
        return 3 if four else 2
    return 0


def lord_end(table, last):
    players = list(table.seats)
    stake = table.bid * table.factor * 2 ** table.doubles
    landlord_wins = last == table.landlord
    scores = [0] * len(players)
    for i in range(len(players)):
        if i != table.landlord:
            scores[i] = (stake << farmer_doubles(table, i)) * (-1 if landlord_wins else 1)
    scores[table.landlord] = -sum(scores)
    games.end_round(table, scores)
    w = gs.Writer(LORD_END).s32(table.game).s32(table.session_id)
    for i, p in enumerate(players):
        w.s32(uid(p)).s32(scores[i]).s32(0).s16(0).blob(bytes(table.hands[i])).u8(0).u8(table.bits[i]).u16(0)
        w.s32(0).s32(0)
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


def farmer_doubles(table, i):
    """Variant 7: the doubles between a farmer and the landlord (bits 1 and 4 the farmer's, 2 and 8 the landlord's
    answers to them), as CardGameCanvas.countDoubles counts them."""
    f, lord = table.bits[i], table.bits[table.landlord]
    return (f & 1) + (f & lord >> 1 & 1) + (f >> 2 & 1) + (f >> 2 & lord >> 3 & 1)


def open_chest(session, r):
    """0x060115 (GameRoom.sendOpenChest: s32 room): the chest the notice gave holds CHEST_COINS coins."""
    u = session.user or {}
    if u.pop("chest", None) == r.s32():
        u["coins"] = u.get("coins", 0) + CHEST_COINS
    gs.log("session %d: chest opened, coins %s" % (session.id, u.get("coins")))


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
        s.reply(poker_start(table, table.seen(s)))


def poker_start(table, seen):
    """The start as the player at seat `seen` has it (a watcher: the player it watches): the bets so far, the
    player to act."""
    players = list(table.seats)
    w = gs.Writer(POKER_START).u8(len(players))
    for i, p in enumerate(players):
        hand = bytes(table.hands[i]) if i == seen else None
        w.s32(uid(p)).str(nick(p)).u8(0).s32(0).s16(1).u8(vip(p)).s32(0).s32(0).s32(0).s32(0).str(None).s16(0)
        w.blob(hand).s32(table.bets[i]).s32(1).s32(games.coins(p)).s32(0)
    w.s32(1).s32(table.session_id).s16(TURN_SECONDS).s32(0).s32(POT_LIMIT).s32(uid(players[table.turn]))
    w.s32(RAISE_LIMIT)
    for _ in players:
        w.u8(0)
    return w


def poker_watch(table, session):
    with lock:
        if table.started:
            session.reply(poker_start(table, table.seen(session)))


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
        n = len(table.seats)
        if action != 6:   # the next player still in acts (a look at the own cards is no turn)
            table.turn = next(i % n for i in range(seat + 1, seat + n + 1) if not table.out[i % n])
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
    gs.HANDLERS[LORD_CALL] = lord_call
    gs.HANDLERS[LORD_ROB] = lord_rob
    gs.HANDLERS[LORD_SHOW] = lord_show
    gs.HANDLERS[POKER_BET] = poker_bet
    gs.HANDLERS[CHEST_OPEN] = open_chest
    # the table contract (Table, DEALERS, table_of, end_round) comes with the rooms part of gs_games
    if hasattr(gs_games, "DEALERS"):
        gs_games.DEALERS[1001] = deal_lord
        gs_games.DEALERS[1009] = deal_poker
        gs_games.WATCHERS[1001] = lord_watch
        gs_games.WATCHERS[1009] = poker_watch
