# A stand-in for the game server's shop part, loaded by stubs/gameserver.py: a small catalogue per store type, and
# each user's coins (user["coins"]), VIP level and items kept in memory; buying takes the price off the coins.
"""ShopScreen.sendShopQuery (0x110401: u8 type, u8 kind, s16 start, s16 count, u8 filter, u8 mode) -> 0x110402
(u8 type, u8 kind, u8 page, u16 count, rows {s32 id, str name, s32 price, str preview, str desc, str extra,
u8 expiry flag}); store 5, the table's items (GameRoom.requestItemList at a round's start), in the layout
GameRoom.onItemList reads -> 0x110402 (u8 5, u8 kind, u8 page, u8 count, rows {s32 id, str name, s32 price, str the
line the target says when it is used on them, str desc, u8 0 (no bytes), u8 0}); using one at a table is gs_games'
prop answer (0x110301).
ShopScreen.sendPurchase (0x110403: u8 type, s32 item, u8 action, s32 price, s32 target, s16 qty, str note) ->
0x110404 (u8 type, s32 item, u8 action, u8 error (0 done, 1 too few coins, 2 no such item, 12 no such VIP), s32 0, s32 balance,
str message, s32 time, s32 receiver). Action 1 buys for oneself, 2 for the target user; a monthly VIP (store type 2,
"包月" in its name, the client's marker) bought is a subscription (for the target), which action 3 ends (nothing is
paid back); another VIP item is a card kept for the target, which "use now" turns on: ShopScreen.sendSeatChange
(0x110505: s32 receiver, s16 1) -> 0x110506 (s32 receiver, s16 0 done, 1 no card kept). A user with a subscription or
a card in use is VIP (level 1 in the profile).
The VIP subscriptions one bought: ShopScreen.sendPageRequest (0x110405: u16 start, u16 count) -> 0x110406 (u8 2,
u16 count, rows {s32 the user it is for, s32 item}).
A prop's validity: ShopScreen.sendSelect (0x110303: s32 item, s32 game) -> 0x110304 (s32 item, s32 0, u8 0 (no
notice), str name, str seconds: what is left of the user's own, else one period).
Backpack (avatars go to the wardrobe, box 1): ShopScreen.sendListRequest (0x110701: u16 box, u16 2, u16 start,
u16 count, s32 mode) -> 0x110702 (u16 box, u8 footer, u16 count, VoucherList rows {s32 id, s32 item, u16 kind,
str name, u8 state, u8 enabled, u16 period, u8 unit, str used, str expires, s32 order}) of the items the user bought
(a stored item's period, an item in use: when it runs out).
A backpack item's action: ShopScreen.sendBuyItem (0x110703: u16 action, s32 item, u16 kind, str name, u8 2, u16 1,
{s32 target, str target name, u16 1, s32 record}, str note, u8 flag) -> 0x110704 (u16 state (0 done, 1 too few
coins, 2 refused), str message (none when done: the client says so itself), s32 0, s32 balance). Actions: 1 and 6
use (the record goes "in use", state 1), 2 give one to the target user, 3 discard, 4 renew (the price again, one
more period), 5 combine (two of the record make one of two periods).
PacketHandler.sendQuery (0x010101: s32 user, u8 mode, s32, s32): a user's nickname for a gift's recipient, mode 20
(TradeForm) -> the generic result 0x000000 naming 0x010101 (status 0 and the nickname), mode 0 (MessageDialog) ->
0x010102 (s32 user, u8 0, s32 0, str nickname); an unknown user -> that result with status 1 and why. Mode 4, the
coin balance (AppController.handleShopAction(2)) -> 0x010108 (s32 user, u8 4, u8 1, str none, s32 coins). The other
modes go on to the handler another part set before (none yet).
Recharge centre: PacketHandler.sendCommand with command 0 (0x040101, the mail list's shared sender; other commands
go on to gs_mail) -> 0x640102 (s32 0 = the payment types, u8 0, three empty blobs, u16 count, rows {str label,
str extra, str tag, s32 id, str name, u8 enabled, u8 type, str description, str note, u16 level}). The HTTP
payments (types 4, 8, 9) name the billing stand-in's host (stubs/billing.py), which answers unpaid.
A payment type's amounts: PacketHandler.sendShopRequest (0x640101: s32 account, u8 action, s32 payment, s16 op,
s32 sp, str) -> 0x640102 (s32 the payment, then rows as above); served for recharging a friend (payment 1560,
action 0; no rows when there is no such user); action 2, the recharge details -> 0x640104 (s32 user, u16 0: none
was ever paid).
A phone card: PacketHandler.sendFormData (0x640105: s32 account, u8 via, str amount, str serial, str password,
str amount, s32 payment) -> 0x640106 (s32 account, u8 0, str body, str the card billing's address), which the
client posts the body to (SmsPurchase); billing.py refuses every card.
The SMS top-up (payment type 11; its amounts as sendShopRequest's answer, each with a code), then the phone's number:
PacketHandler.sendPhoneRequest (0x010111: s32 account, str phone, s32 sp, str code, s16 type) -> 0x010112 (s32
account, str the SMS's address, str its text), which the client sends as an SMS (none leaves MicroEmulator)."""

import time

LIST_REQ, LIST = 0x110401, 0x110402
BUY_REQ, BUY = 0x110403, 0x110404
COMMAND, RECHARGE_LIST = 0x040101, 0x640102
BOX_REQ, BOX = 0x110701, 0x110702
ACT_REQ, ACT = 0x110703, 0x110704
QUERY, EVENT = 0x010101, 0x010108
RECHARGE_REQ, DETAILS, CARD_REQ, CARD_POST = 0x640101, 0x640104, 0x640105, 0x640106
VIP_LIST_REQ, VIP_LIST = 0x110405, 0x110406
USE_NOW_REQ, USE_NOW = 0x110505, 0x110506
SMS_REQ, SMS = 0x010111, 0x010112
SMS_NUMBER = "10660000"   # the stand-in's own SMS address
EXPIRY_REQ, EXPIRY = 0x110303, 0x110304
PERIOD = 30 * 24 * 3600   # an item's period in seconds (30 days)
VIPS = {}   # uid -> [[VIP item, the user it is for]]
BOX_OF_STORE = {1: 1, 3: 3, 17: 4}   # store type -> backpack box (1 wardrobe, 2 avatars, 3 props, 4 pets, 5 other)

# store type -> kind -> [(item id, name, price)]: the stand-in's own goods (not the product's)
CATALOG = {
    1: {1: [(1001, "頭像甲", 100), (1002, "頭像乙", 300)], 2: [(1003, "頭像丙", 800)], 0: [(1004, "頭像丁", 200)]},
    2: {0: [(2001, "VIP包月卡", 200), (2002, "VIP體驗卡", 50)]},
    3: {0: [(3001, "喇叭", 50), (3002, "改名卡", 200)]},
    17: {0: [(1701, "寵物飼料", 30)]},
    # the table's items: (item id, name, price, the line the player it is used on says)
    5: {0: [(501, "鮮花", 10, "謝謝你的鮮花！"), (502, "雞蛋", 10, "哎呀，被雞蛋砸中了！"), (503, "掌聲", 20, "謝謝大家的掌聲！")]},
}
# the recharge centre's payment types: (label, extra, tag, id, name, enabled, type, description, note)
BILLING = "pay.portal-hk.example"   # stubs/billing.py
PAYMENTS = [
    (BILLING, "100", "本次充值將從您的話費中扣除10元,是否繼續?", 1551, "話費充值", 1, 4, "/charge?amount=100", None),
    ("", None, None, 1560, "為好友充值", 1, 8, None, None),
    # a phone card: its amounts; the card's number and password go to the game server (sendFormData)
    ("100,300", None, "請刮開充值卡背面的密碼", 1590, "充值卡充值", 1, 3, None, None),
    # a direct charge: RechargeCheckTask first asks the billing's check address
    ("http://" + BILLING + "/direct.jad", "100,300", "話費直充", 1570, "話費直充", 1, 9, None, "direct"),
    # the payment platform: LoginSession logs in first (its own address: gmpbeta.i139.cn, the billing stand-in)
    (None, "100,300", "帳戶直充", 1580, "帳戶直充", 1, 777, None, None),
    # the SMS top-up: the client asks the billing's address for the phone's number first
    ("http://" + BILLING + "/sms", None, None, 1600, "短信充值", 1, 11, None, None),
]
ITEMS = {}   # uid -> [record {"rid", "item", "store", "count", "state" (1 in use, 2 stored), "periods"}]
NEXT_RECORD = [1]
START_COINS = 500   # every user the server makes starts with this purse
gs = None


def find(store, item):
    for goods in CATALOG.get(store, {}).values():
        for g in goods:
            if g[0] == item:
                return g
    return None


def give(uid, store, item, qty):
    """Adds qty of an item to the stored record of the user's backpack (a new record if none is stored)."""
    owned = ITEMS.setdefault(uid, [])
    for rec in owned:
        if rec["item"] == item and rec["state"] == 2:
            rec["count"] += qty
            return rec
    rec = {"rid": NEXT_RECORD[0], "item": item, "store": store, "count": qty, "state": 2, "periods": 1}
    NEXT_RECORD[0] += 1
    owned.append(rec)
    return rec


def on_list(session, r):
    store, kind, start, count = r.u8(), r.u8(), r.s16(), r.s16()
    r.u8()
    r.u8()
    goods = CATALOG.get(store, {}).get(kind, [])
    page = goods[max(start, 1) - 1:max(start, 1) - 1 + count]
    w = gs.Writer(LIST).u8(store).u8(kind).u8((max(start, 1) - 1) // max(count, 1))
    if store == 5:
        w.u8(len(page))
        for item, name, price, line in page:
            w.s32(item).str(name).s32(price).str(line).str("%s,%d蛙幣" % (name, price)).u8(0).u8(0)
        session.reply(w)
        return
    w.u16(len(page))
    for item, name, price in page:
        # props (type 3) show their validity (flag 2) above their description: the stand-in's own words
        flag, desc = (2, "%s,%d蛙幣" % (name, price)) if store == 3 else (0, None)
        w.s32(item).str(name).s32(price).str(desc).str(desc).str(None).u8(flag)
    session.reply(w)


def on_buy(session, r):
    store, item, action, price, target, qty = r.u8(), r.s32(), r.u8(), r.s32(), r.s32(), r.s16()
    r.str()
    u = session.user
    if u is None:
        session.result(BUY_REQ, 1, "請先登錄", -1)
        return
    good = find(store, item)
    error, message = 0, None
    subs = VIPS.setdefault(u["uid"], [])
    if action == 3:
        if [item, target] in subs:
            subs.remove([item, target])
            set_vip(session.server, target)
            message = "已退訂"
        else:
            error, message = 12, "沒有這個訂閱"
    elif good is None or qty <= 0:
        error, message = 2, "沒有這件物品"
    else:
        cost = good[2] * qty
        if u["coins"] < cost:
            error = 1
        else:
            u["coins"] -= cost
            owner = target if action == 2 and target else u["uid"]
            if store == 2 and "包月" in good[1]:
                subs.append([item, owner])
                set_vip(session.server, owner)
            else:
                give(owner, store, item, qty)
    gs.log("session %d: buy %d x%d of store %d by uid %d -> error %d, coins %d"
           % (session.id, item, qty, store, u["uid"], error, u["coins"]))
    session.reply(gs.Writer(BUY).u8(store).s32(item).u8(action).u8(error).s32(0).s32(u["coins"])
                  .str(message).s32(0).s32(target if target else u["uid"]))


def set_vip(server, uid):
    """A user is VIP (level 1) while a subscription or a VIP card in use is theirs."""
    u = server.user(uid)
    if u is not None:
        u["vip"] = int(any(o == uid for subs in VIPS.values() for _, o in subs)
                       or any(x["store"] == 2 and x["state"] == 1 for x in ITEMS.get(uid, [])))


def on_use_now(session, r):
    receiver = r.s32()
    cards = [x for x in ITEMS.get(receiver, []) if x["store"] == 2 and x["state"] == 2]
    if cards:
        cards[0]["state"] = 1
        set_vip(session.server, receiver)
    session.reply(gs.Writer(USE_NOW).s32(receiver).s16(0 if cards else 1))


def on_sms(session, r):
    account, phone, sp, code = r.s32(), r.str(), r.s32(), r.str()
    gs.log("session %d: SMS top-up %s for %d from %s" % (session.id, code, account, phone))
    session.reply(gs.Writer(SMS).s32(account).str(SMS_NUMBER).str("%s %d" % (code, account)))


def on_command(session, r):
    r.u8()
    w = gs.Writer(RECHARGE_LIST).s32(0).u8(0).blob(None).blob(None).blob(None).u16(len(PAYMENTS))
    for label, extra, tag, pid, name, enabled, kind, desc, note in PAYMENTS:
        w.str(label).str(extra).str(tag).s32(pid).str(name).u8(enabled).u8(kind).str(desc).str(note).u16(0)
    session.reply(w)


def on_box(session, r):
    box = r.u16()
    r.u16()
    start, count = r.u16(), r.u16()
    r.s32()
    u = session.user
    if u is None:
        session.result(BOX_REQ, 1, "請先登錄", -1)
        return
    rows = [rec for rec in ITEMS.get(u["uid"], []) if BOX_OF_STORE.get(rec["store"]) == box]
    page = rows[max(start, 1) - 1:max(start, 1) - 1 + count]
    w = gs.Writer(BOX).u16(box).u8(0).u16(len(page))
    for i, rec in enumerate(page):
        name = "%s x%d" % (find(rec["store"], rec["item"])[1], rec["count"])
        # a stored item: its period; one in use: when it runs out
        expires = time.strftime("%Y-%m-%d %H:%M", time.localtime(rec["expires"])) if rec.get("expires") else None
        (w.s32(rec["rid"]).s32(rec["item"]).u16(box).str(name).u8(rec["state"]).u8(1).u16(30 * rec["periods"])
         .u8(2).str("%d天" % (30 * rec["periods"])).str(expires).s32(i))
    session.reply(w)


def on_action(session, r):
    action, item, kind = r.u16(), r.s32(), r.u16()
    r.str()
    r.u8()
    r.u16()
    target = r.s32()
    r.str()
    r.u16()
    rid = r.s32()
    r.str()
    r.u8()
    u = session.user
    if u is None:
        session.result(ACT_REQ, 1, "請先登錄", -1)
        return
    owned = ITEMS.get(u["uid"], [])
    rec = ([x for x in owned if x["rid"] == rid] or [None])[0]
    state, message = 0, None
    if rec is None or rec["item"] != item:
        state, message = 2, "沒有這件物品"
    elif action in (1, 6):
        if rec["state"] == 1:
            state, message = 2, "物品已在使用中"
        else:
            rec["state"] = 1
            rec["expires"] = time.time() + PERIOD * rec["periods"]
    elif action == 2:
        if session.server.user(target) is None or target == u["uid"]:
            state, message = 2, "沒有這個用戶"
        elif rec["state"] != 2:
            state, message = 2, "使用中的物品不能贈送"
        else:
            take(owned, rec, 1)
            give(target, rec["store"], item, 1)
    elif action == 3:
        owned.remove(rec)
    elif action == 4:
        price = find(rec["store"], item)[2]
        if u["coins"] < price:
            state, message = 1, "蛙幣不足"
        else:
            u["coins"] -= price
            rec["periods"] += 1
            if rec.get("expires"):
                rec["expires"] += PERIOD
    elif action == 5:
        if rec["count"] < 2:
            state, message = 2, "合成需要兩件"
        else:
            rec["count"] -= 1
            rec["periods"] += 1
    else:
        state, message = 2, "不支持的操作"
    gs.log("session %d: item action %d on record %d (item %d) by uid %d -> state %d, coins %d"
           % (session.id, action, rid, item, u["uid"], state, u["coins"]))
    session.reply(gs.Writer(ACT).u16(state).str(message).s32(0).s32(u["coins"]))


def on_query(session, r):
    target, mode = r.s32(), r.u8()
    u = session.user
    if mode == 4:
        if u is not None:
            session.reply(gs.Writer(EVENT).s32(u["uid"]).u8(4).u8(1).str(None).s32(u["coins"]))
        return
    peer = session.server.user(target)
    if peer is None:
        session.result(QUERY, 1, "沒有這個用戶", -1)
    elif mode == 0:
        session.reply(gs.Writer(QUERY + 1).s32(target).u8(0).s32(0).str(peer["nick"]))
    else:
        session.result(QUERY, 0, peer["nick"], 0)


def on_vip_list(session, r):
    start, count = r.u16(), r.u16()
    u = session.user
    if u is None:
        session.result(VIP_LIST_REQ, 1, "請先登錄", -1)
        return
    page = VIPS.get(u["uid"], [])[max(start, 1) - 1:max(start, 1) - 1 + count]
    w = gs.Writer(VIP_LIST).u8(2).u16(len(page))
    for item, owner in page:
        w.s32(owner).s32(item)
    session.reply(w)


def on_expiry(session, r):
    item = r.s32()
    r.s32()
    u = session.user
    if u is None:
        session.result(EXPIRY_REQ, 1, "請先登錄", -1)
        return
    good = None
    for store in CATALOG:
        good = good or find(store, item)
    left = PERIOD
    for rec in ITEMS.get(u["uid"], []):
        if rec["item"] == item:
            left = PERIOD * rec["periods"]
    session.reply(gs.Writer(EXPIRY).s32(item).s32(0).u8(0).str(good[1] if good else None).str(str(left)))


def on_recharge(session, r):
    account, action, pid = r.s32(), r.u8(), r.s32()
    u = session.user
    if u is None:
        session.result(RECHARGE_REQ, 1, "請先登錄", -1)
        return
    if action == 2:
        # the recharge details: no recharge was ever paid here
        session.reply(gs.Writer(DETAILS).s32(u["uid"]).u16(0))
        return
    if action != 0 or pid not in (1560, 1600):
        gs.log("session %d: recharge action %d of payment %d not served" % (session.id, action, pid))
        return
    if pid == 1600:
        # the SMS top-up's amounts, each with its code
        w = gs.Writer(RECHARGE_LIST).s32(pid).u8(0).blob(None).blob(None).blob(None).u16(2)
        for amount in (100, 300):
            w.str(None).str(None).str("短信充值%d蛙幣" % amount).s32(1601).str(str(amount)).u8(1).u8(11)
            w.str(None).str("SMS%d" % amount).u16(1)
        session.reply(w)
        return
    # recharging a friend: the amounts for that user (none when no such user), each paid by the HTTP billing
    rows = []
    if session.server.user(account) is not None:
        for amount in (100, 300):
            rows.append((BILLING, str(amount), "為好友%d充值%d蛙幣將從您的話費中扣除,是否繼續?" % (account, amount),
                         1561, str(amount), 1, 8, "/charge?amount=%d&for=%d" % (amount, account), None))
    w = gs.Writer(RECHARGE_LIST).s32(pid).u8(0).blob(None).blob(None).blob(None).u16(len(rows))
    for label, extra, tag, rid, name, enabled, kind, desc, note in rows:
        w.str(label).str(extra).str(tag).s32(rid).str(name).u8(enabled).u8(kind).str(desc).str(note).u16(0)
    session.reply(w)


def on_card(session, r):
    account, via = r.s32(), r.u8()
    amount, serial, password, name, pid = r.str(), r.str(), r.str(), r.str(), r.s32()
    u = session.user
    if u is None:
        session.result(CARD_REQ, 1, "請先登錄", -1)
        return
    # the card goes on to the card billing (billing.py), which the client asks itself
    body = "account=%d&amount=%s&serial=%s&password=%s" % (account, amount, serial, password)
    gs.log("session %d: card recharge %s of %s for %d -> to the billing" % (session.id, serial, amount, account))
    session.reply(gs.Writer(CARD_POST).s32(account).u8(0).str(body).str("http://" + BILLING + "/card"))


def take(owned, rec, n):
    rec["count"] -= n
    if rec["count"] <= 0:
        owned.remove(rec)


def register(g):
    global gs
    gs = g
    make_user = g.Server.add_user

    def add_user(server, mdn, password):
        user = make_user(server, mdn, password)
        user["coins"] = START_COINS
        return user
    g.Server.add_user = add_user
    g.HANDLERS[LIST_REQ] = on_list
    g.HANDLERS[BUY_REQ] = on_buy
    g.HANDLERS[BOX_REQ] = on_box
    g.HANDLERS[ACT_REQ] = on_action
    # the other modes (a player's profile...) and commands (the mail boxes) go on to the parts loaded before
    g.by_mode(QUERY, (0, 4, 20), on_query, at=4)
    g.HANDLERS[VIP_LIST_REQ] = on_vip_list
    g.HANDLERS[EXPIRY_REQ] = on_expiry
    g.HANDLERS[RECHARGE_REQ] = on_recharge
    g.HANDLERS[CARD_REQ] = on_card
    g.HANDLERS[USE_NOW_REQ] = on_use_now
    g.HANDLERS[SMS_REQ] = on_sms
    g.by_mode(COMMAND, (0,), on_command)
