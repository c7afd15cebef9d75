# A stand-in for the game server's mail part (MailMenu, MailListener, MessageScreen, MessageDialog): the mailbox
# stats, the boxes and their lists, reading a mail, sending one to a user id or to all one's friends or teammates
# (priced), and publishing a flash message (priced) to every logged-in client. Loaded by gameserver.py.
"""Boxes (MailListener's modes): 1 system notices (the environment's GS_NOTICES, one "title<TAB>text" a line),
2 system box (from the system, uid 0; each user's starts with GS_SYSTEM_MAIL's, in the same form), 3 personal box (user["mail"]), 4 outbox.
A mail is a dict: id, box, from (uid), nick, title, body, time, state (1 unread, 2 read, 6 an invitation answered),
kind (MessageScreen's state: 1 a mail, 3 an invitation, which offers 接受/拒絕) and, for an invitation, accept (what
accepting it does).
Requests (README "Protocol ids"): 0x040106 stats -> 0x040107; 0x040101 list (u8 box, u16 page, u16 size) ->
0x040102 (0x040103 for the notices); 0x040104 read (s32 id, u8 box) -> 0x040105; 0x04020D send (s32 uid or
u8 group, u8 kind, str text, ...) -> 0x000000 result, and the recipient's box gets the mail (0x04020C if online);
0x04010A next unread -> 0x04010B; 0x040108 delete a mail (s32 id, u8 box) and 0x040109 empty a box (u8 box: 2, 3
or 4), both unanswered (the client goes on, and asks for the stats after emptying); 0x04010D answer an invitation
(s32 id, u8 1 accept / 2 reject: accepting runs its accept, both mark it answered), unanswered (the client reads no
reply: it marks the mail answered itself).
The price table 0x110204 (ShopScreen.loadVipLevels: u16 n, n x (s32 code, u16 index, s32 price, blob name)) goes
out with the stats, before the mailbox that reads it opens: 781 a flash message, 786 a group message to one's
friends, 787 to one's team (VIP members pay 80%, as the client shows); and the world chat's paid items, which
gs_social charges: 711 還聲丹, 712 啞巴藥, 713 a look at who used them on one.
0x040411 publish a flash message (str text, s32, s32, s32 price, u8 style) -> 0x000000 (the coins left), and every
logged-in client gets 0x010209 (s32 interval, u16 n, n x (s32 id, u8 type 2, s32, str from, str time, str text,
u8 state)).
"""
import itertools
import os
import re
import sys
import time

LIST_REQ, LIST, NOTICES = 0x040101, 0x040102, 0x040103
READ_REQ, READ = 0x040104, 0x040105
STATS_REQ, STATS = 0x040106, 0x040107
SEND_REQ, NEW_MAIL = 0x04020D, 0x04020C
NEXT_REQ, NEXT = 0x04010A, 0x04010B
DELETE_REQ, EMPTY_REQ, ANSWER_REQ = 0x040108, 0x040109, 0x04010D
PRICES_PUSH = 0x110204
FLASH_REQ, FLASH = 0x040411, 0x010209
LIMIT = 50
PRICES = {781: ("發佈閃報", 50), 786: ("群發好友", 20), 787: ("群發戰隊", 30), 711: ("還聲丹", 20), 712: ("啞巴藥", 30),
          713: ("查看記錄", 5)}
FLASH_INTERVAL = 120

gs = None
ids = itertools.count(1)
system = {}    # uid -> the system box's mails
outbox = {}    # uid -> mails the user sent
notices = []   # the system notices, the same for everyone
system_mails = []   # the mails each user's system box starts with


def box_of(user, box):
    if box == 1:
        return notices
    if box == 2:
        if user["uid"] not in system:
            system[user["uid"]] = [dict(m, id=next(ids)) for m in system_mails]
        return system[user["uid"]]
    if box == 4:
        return outbox.setdefault(user["uid"], [])
    return user["mail"]


def unread(user):
    return len([m for b in (2, 3) for m in box_of(user, b) if m.get("state", 1) == 1])


def price(user, code):
    p = PRICES[code][1]
    return p * 8 // 10 if user["vip"] == 1 else p


def pay(session, request, user, code):
    """Takes the price of code off the user's coins; when they do not pay it, answers "too few coins" and is False."""
    cost = price(user, code)
    if user["coins"] < cost:
        session.result(request, 1, "蛙幣不足", -1)
        return False
    user["coins"] -= cost
    return True


def on_stats(session, r):
    user = session.user
    if user is None:
        return
    w = gs.Writer(PRICES_PUSH).u16(len(PRICES))
    for i, code in enumerate(sorted(PRICES)):
        w.s32(code).u16(i).s32(PRICES[code][1]).str(PRICES[code][0])
    session.reply(w)
    w = gs.Writer(STATS).u16(2)
    for b in (2, 3):
        mails = box_of(user, b)
        w.u8(b).u16(len(mails)).u16(len([m for m in mails if m.get("state", 1) == 1])).u16(LIMIT)
    session.reply(w)


def on_list(session, r):
    box, page, size = r.u8(), r.u16(), r.u16()
    user = session.user
    if user is None:
        return
    mails = box_of(user, box)[(page - 1) * size:page * size] if page > 0 else []
    if box == 1:
        w = gs.Writer(NOTICES).u16(len(mails))
        for m in mails:
            w.s32(m["id"]).u8(0).s32(0).str(m["time"]).str(m["title"])
        session.reply(w)
        return
    w = gs.Writer(LIST).u16(len(mails))
    for m in mails:
        w.s32(m["id"]).s32(m["from"]).u8(0).u8(m.get("state", 1)).u16(m.get("kind", 1)).u8(0)
        w.str(m["time"]).str(m["title"]).str(m["nick"]).u16(0)
    session.reply(w.u8(box))


def on_read(session, r):
    mail_id, box = r.s32(), r.u8()
    user = session.user
    if user is None:
        return
    found = [m for m in box_of(user, box) if m["id"] == mail_id]
    if not found:
        session.result(READ_REQ, 1, "該郵件不存在", -1)
        return
    m = found[0]
    if box in (2, 3) and m.get("state", 1) == 1:
        m["state"] = 2
    # a string of no bytes reads as null (ByteReader.readString), which a notice shows as "null": an empty text goes
    # as a space
    session.reply(gs.Writer(READ).str(m["body"] or " ").u8(0).u8(unread(user)))


def on_next(session, r):
    """The next unread mail (the quick menu's entry, MessageScreen's 下一條): marks it read."""
    user = session.user
    if user is None:
        return
    for box in (2, 3):
        for m in box_of(user, box):
            if m.get("state", 1) == 1:
                m["state"] = 2
                session.reply(gs.Writer(NEXT).s32(m["id"]).u8(box).s32(m["from"]).str(m["nick"]).u16(m.get("kind", 1))
                              .str(m["time"]).str(m["title"]).str(m["body"]).u8(0).s16(unread(user)))
                return
    session.reply(gs.Writer(NEXT).s32(0).u8(0).s32(0).str(None).u16(0).str(None).str(None).str(None).u8(0).s16(0))


def on_delete(session, r):
    mail_id, box = r.s32(), r.u8()
    if session.user is not None and box in (2, 3, 4):
        mails = box_of(session.user, box)
        mails[:] = [m for m in mails if m["id"] != mail_id]


def on_empty(session, r):
    box = r.u8()
    if session.user is not None and box in (2, 3, 4):
        del box_of(session.user, box)[:]
        gs.log("mail: box %d of uid %d emptied" % (box, session.user["uid"]))


def on_answer(session, r):
    mail_id, choice = r.s32(), r.u8()
    user = session.user
    found = [m for b in (2, 3) for m in box_of(user, b) if m["id"] == mail_id and m["kind"] == 3] if user else []
    if found and found[0]["state"] != 6:
        found[0]["state"] = 6
        if choice == 1:
            found[0]["accept"]()
        gs.log("mail: uid %d %s invitation %d" % (user["uid"], "accepted" if choice == 1 else "rejected", mail_id))


def on_group_send(session, r):
    """A group message (MailMenu's 群發信息): u8 group (1 friends, 3 team), u8 kind, str text, s32 price, u8 style."""
    sender = session.user
    group, kind, text = r.u8(), r.u8(), r.str()
    social = sys.modules.get("gs_social")
    team = social.team_of(sender)[0] if social else 0
    if group != 1 and not team:
        session.result(SEND_REQ, 1, "你還沒有加入任何戰隊", -1)
        return
    if not social:
        members = []
    elif group == 1:
        members = list(social.FRIENDS.get(sender["uid"], []))
    else:
        members = social.teammates(session.server, team, sender["uid"])
    if not members:
        session.result(SEND_REQ, 1, "你還沒有好友" if group == 1 else "你的戰隊還沒有其他隊員", -1)
        return
    if not text:
        session.result(SEND_REQ, 1, "內容不能為空", -1)
        return
    if not pay(session, SEND_REQ, sender, 786 if group == 1 else 787):
        return
    for uid in members:
        user = session.server.user(uid)
        if len(user["mail"]) < LIMIT:
            deliver(session, sender, user, text)
    gs.log("mail: group message of uid %d to %s, %d coins left" % (sender["uid"], members, sender["coins"]))
    session.result(SEND_REQ, 0, str(sender["coins"]), 0)


def on_flash(session, r):
    sender = session.user
    if sender is None:
        return
    text = r.str()
    r.s32()
    r.s32()
    r.s32()
    if not text:
        session.result(FLASH_REQ, 1, "內容不能為空", -1)
        return
    if not pay(session, FLASH_REQ, sender, 781):
        return
    session.result(FLASH_REQ, 0, str(sender["coins"]), 0)
    # the client adds what it is sent to the flash messages it keeps (the latest 20 of a type): the new one alone
    w = gs.Writer(FLASH).s32(FLASH_INTERVAL).u16(1)
    w.s32(next(ids)).u8(2).s32(0).str(sender["nick"]).str(time.strftime("%Y-%m-%d %H:%M")).str(text).u8(0)
    for s in list(session.server.sessions.values()):
        if s.user is not None:
            s.reply(w)


def deliver(session, sender, user, text, accept=None):
    """Puts a mail from sender into user's personal box (and the sender's outbox); tells user if online. With
    accept, the mail is an invitation (kind 3) and only the recipient keeps it."""
    stamp = time.strftime("%Y-%m-%d %H:%M")
    plain = re.sub(r"\[meta[^\]]*\]", "", text)   # MetaTextEditor's style markup stays in the body only
    title = plain if len(plain) <= 10 else plain[:10] + "..."
    mail = {"id": next(ids), "box": 3, "from": sender["uid"], "nick": sender["nick"], "title": title,
            "body": text, "time": stamp, "state": 1, "kind": 3 if accept else 1, "accept": accept}
    user["mail"].insert(0, mail)
    if accept is None:
        box_of(sender, 4).insert(0, dict(mail, nick=user["nick"], state=2, **{"from": user["uid"]}))   # the outbox names the recipient
    for s in list(session.server.sessions.values()):
        if s.user is user:
            s.reply(gs.Writer(NEW_MAIL).s32(mail["id"]).u8(3).s32(sender["uid"]).blob(None).str(title)
                    .s32(0).u8(0).u8(1 if len(user["mail"]) >= LIMIT else 0))


def on_send(session, r):
    sender = session.user
    if sender is None:
        return
    if r.d[r.p] in (1, 3):
        on_group_send(session, r)
        return
    to, kind, text = r.s32(), r.u8(), r.str()
    user = session.server.user(to)
    if user is None:
        session.result(SEND_REQ, 1, "抱歉，您輸入的蛙號不存在，請確認後重新輸入。", -1)
        return
    if not text:
        session.result(SEND_REQ, 1, "內容不能為空", -1)
        return
    if len(user["mail"]) >= LIMIT:
        session.result(SEND_REQ, 1, "對方信箱已滿", -1)
        return
    deliver(session, sender, user, text)
    session.result(SEND_REQ, 0, str(sender["coins"]), 0)


def register(module):
    global gs
    gs = module
    # the system notices and the system box's mails are the operator's: GS_NOTICES and GS_SYSTEM_MAIL hold one a
    # line, "title<TAB>text"; each user's system box starts with its own copy of the latter (unread)
    for var, into, box in (("GS_NOTICES", notices, 1), ("GS_SYSTEM_MAIL", system_mails, 2)):
        for line in os.environ.get(var, "").splitlines():
            if "\t" in line:
                title, body = line.split("\t", 1)
                into.append({"id": next(ids), "box": box, "from": 0, "nick": None, "title": title, "body": body,
                             "time": time.strftime("%Y-%m-%d %H:%M"), "state": 2 if box == 1 else 1})
    gs.HANDLERS[STATS_REQ] = on_stats
    gs.HANDLERS[LIST_REQ] = on_list
    gs.HANDLERS[READ_REQ] = on_read
    gs.HANDLERS[SEND_REQ] = on_send
    gs.HANDLERS[NEXT_REQ] = on_next
    gs.HANDLERS[DELETE_REQ] = on_delete
    gs.HANDLERS[EMPTY_REQ] = on_empty
    gs.HANDLERS[ANSWER_REQ] = on_answer
    gs.HANDLERS[FLASH_REQ] = on_flash
