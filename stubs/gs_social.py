# A stand-in for the game server's social part (friends and chat), loaded by stubs/gameserver.py: it keeps the
# friendships in memory and relays chat packets between the logged-in clients.
"""Friends: FriendPanel.sendRemove (0x030101: s32 me, s32 filter, u8 list, u16 start, u16 count) asks a page of a
list (3 the friends, 2 the users online, 4 the team the filter names, 12 the challenge list of the game the filter
names) -> 0x030102 (u8 type: the list's, 15 for list 12; u16 count, rows);
FriendPanel.sendFriendRequest / sendChallenge (0x030105, op 1 add / op 0 delete) -> RESULT for 0x030105.
The friends' top page: FriendPanel.reload (0x030106: s32 me, s32 1, s32, s32 team, s32 guild, u16 99) -> 0x030107
(readBattleInfo: the partner, the team with its other members and those online, the friends and those online).
Teams and partners come from the environment: GS_TEAMS, one "MDN team-id team-name" a line, and GS_PARTNERS, one
"MDN MDN kind" a line (both users each other's partner); the login profile carries the team id (gameserver.py
send_profile: team_of), list 4 (the team's id as filter) answers the team's members but the asker, as type 4.
At login, a user whose area it knows (a city confirmed, 0x01010D, else GS_PROFILES') gets it as 0x010110
(AppController case 65808), so the top page does not ask.
Chat: ChatScreen.encodeChatPacket (0x040A14) is relayed with its id: mode 1 to the partner, mode 2 to every other
logged-in client, mode 4 to the group's members, mode 3 (the guild's id as partner) to the guild's other online members,
with the line's board id after it (EntryRecord's extra).
Guilds: the environment's GS_GUILDS, one "MDN guild-id guild-name role" a line (role 2 幫主, 1 副幫主, 0 a member), go
into the login profile (gameserver.py send_profile: guild_of). A guild line is kept on the guild's board, newest first:
ChatScreen2.requestPage (0x040A17: u16 1, s32 guild, u16 start, u16 count) -> 0x040A18 (u16 1, s32 guild, u16 start,
u16 n, n x {s32 line id, s32 user, str name, str time, str text, s32 colour, str guild name, s16 flags, s32 rank});
ChatScreen2.deleteMessage (0x040A19: s32 line id, u16 1, s32 guild) takes the line off, for a 幫主 or 副幫主 of that guild
(nothing is answered: the client drops the line from its list itself).
Groups: ChatScreen2.sendRequest (0x03010C, kind 12) -> 0x03010D categories; GroupManager.sendGroupRequest (0x030202)
op 12 my groups / ops 1-4 search -> 0x030203, op 10 join -> 0x030205; GroupManager.sendCreateGroup (0x030204)
-> 0x030205; ops 5 members -> 0x030204, 6 quit, 7 dissolve, 8 remove a member, 9 invite -> 0x030205: the invited
user gets an invitation in the personal box (gs_mail, MessageScreen's state 3), and is a member once it is accepted.
Search: FriendPanel.sendSearch (0x030109; its result names 196873) -> 0x030102 type 14 (u8 type, u16 count, rows).
Channels: ChatScreen2.sendRequest kind 13 -> the channel groups; SettingsScreen.sendSetting (0x03010E) -> 0x03010F
a group's channels; SettingsScreen.sendValue (0x03010A, its result names 196874) -> 0x03010A the chosen channel.
A user is in the first channel from the login on; the profile (0x01010B) names the session's channel (id, name).
撩撩: ResultListScreen.relayoutItems (0x110501) -> 0x110502 the kinds; sendPage (0x110503) -> 0x110504 a kind's
phrases; a phrase sent (0x040A14 from "撩撩") is relayed only if the sender's coins pay its price.
The friend-online notice 0x020105 goes to a user's online friends when the user logs in (2) or the socket closes (0).
The world chat's items: ChatScreen2.sendReport (0x030116: s32 user, u8 kind, s32) kind 1 失聲丸 on a user (0x03010B
kind 1 with the count to that user; the third makes an hour's mute), 2 啞巴藥 (an hour's mute at once: 0x03010B kind 2
with the muted user and the seconds, to both), 3 還聲丹 (one's own mute ends: kind 3, 0), 4 who used them on one ->
0x030117 (u16 n, n x s32 user); kinds 2-4 are paid at gs_mail's prices 712, 711, 713, answered by 0x110302 (s32 code,
8 bytes, u8 0 done / 1 too few coins, 4 bytes, s32 coins) before the rest.
Users' gender and age (and a city where there is one) come from the environment's GS_PROFILES, one "MDN gender age
[city]" a line (gender 1 or 2, a city of REGIONS); the search by gender and age finds them (the form's area is a
province: AppController.getCityIds), the search by area finds the users of a city (one a user confirmed, 0x01010D,
comes before GS_PROFILES').
Areas: AddressSelectScreen.requestRegions (0x010113: u8 level + 1, s32 the region above, u8 2) -> 0x010114 (u8 level
+ 1, s32 the region above, u16 n, n x (s32 id, str name)): the provinces (level 1) of the country 10, the cities (level
2) of a province; a region it does not know (0: none chosen above) gets the provinces."""

import itertools
import struct
import threading
import time

import gs_games
import gs_mail

FRIEND_LIST_REQ, FRIEND_LIST = 0x030101, 0x030102
FRIEND_EDIT = 0x030105
TOP_REQ, TOP = 0x030106, 0x030107             # FriendPanel.reload: the friends' top page (readBattleInfo)
AREA = 0x010110                               # the stored area, at login (AppController case 65808)
CHAT = 0x040A14
LIST_REQ, LIST = 0x03010C, 0x03010D           # ChatScreen2.sendRequest: u8 2, u8 kind (12 group categories)
GROUP_REQ, GROUP_LIST = 0x030202, 0x030203    # GroupManager.sendGroupRequest: op 12 my groups, 1-4 search
GROUP_CREATE, GROUP_RESULT = 0x030204, 0x030205  # GroupManager.sendCreateGroup (op 1); results of ops 1, 10
SEARCH = 0x030109                             # FriendPanel.sendSearch -> 0x030102 type 14
MEMBERS = 0x030204                            # the members of a group (op 5), as GroupManager case 197124 reads them
NOTICE = 0x020105                             # a friend's state (PacketHandler.handleChatMessage: 0 off, 2 on)
CHANNEL_LIST_REQ, CHANNEL_LIST = 0x03010E, 0x03010F  # SettingsScreen.sendSetting: a group's channels
CHANNEL = 0x03010A                            # SettingsScreen.sendValue -> 0x03010A (ChatScreen2.onSystemNotice)
PHRASE_KINDS_REQ, PHRASE_KINDS = 0x110501, 0x110502  # ResultListScreen.relayoutItems (u16 53, u8 2)
PHRASES_REQ, PHRASES = 0x110503, 0x110504     # ResultListScreen.sendPage (u16 53, s32 kind, u8 2, u16 from, u16 n)
REPORT, REPORT_LIST, MUTE, USE_RESULT = 0x030116, 0x030117, 0x03010B, 0x110302
BOARD_REQ, BOARD, BOARD_DELETE = 0x040A17, 0x040A18, 0x040A19  # ChatScreen2.requestPage, its reply, deleteMessage
PAGE = 10
ELSEWHERE = 3000   # a user row's place for a user online at no game's table (chosen: a place of 3000 and over is no
                   # game's, which FriendPanel.challengeFriend lets challenge, and buildLabelText names none but 3991/2)
# 撩撩 (ResultListScreen): kinds of phrases, and phrases (id, name, text with /#1 the sender and /#2 the one spoken
# to, description, price in coins). A phrase goes out as a world or guild chat line whose s32 after the name is the
# phrase's id and the next s32 its price (ResultListScreen: encodeChatPacket(0, "撩撩", id, price, ...)).
PHRASE_KIND_NAMES = [(1, "問候"), (2, "調侃")]
PHRASE_LIST = {1: [(101, "打招呼", "/#1向/#2揮手問好", "向對方問好", 0), (102, "送花", "/#1送給/#2一束鮮花", "送對方鮮花", 10)],
               2: [(201, "扮鬼臉", "/#1對/#2扮了個鬼臉", "逗逗對方", 0)]}
# The world chat's channels (SettingsScreen, the channel picker): groups (kind 13), each with its channels.
CHANNEL_GROUPS = [(1, "蛙蛙一區", "")]
CHANNELS = {1: [(1, "聊天一台", 100), (2, "聊天二台", 100)]}
CATEGORIES = [(1, "遊戲", ""), (2, "交友", "")]
# The areas (AddressSelectScreen's boxes): the regions below each region, by its id (10 the country, whose provinces
# have ids of AppController.getCityIds, as the search form's area has them).
REGIONS_REQ, REGIONS_LIST = 0x010113, 0x010114
REGIONS = {10: [(1001, "蛙東省"), (1021, "蛙南省")],
           1001: [(100101, "青蛙市"), (100102, "蝌蚪市")], 1021: [(102101, "荷塘市"), (102102, "蓮葉市")]}

FRIENDS = {}   # uid -> list of friend uids, in the order they were added
GROUPS = {}    # group id -> {"name", "members": [uid]}
PROFILES = {}  # MDN -> (gender, age, city or None)
GUILDS = {}    # MDN -> (guild id, guild name, role)
TEAMS = {}     # MDN -> (team id, team name)
PARTNERS = {}  # MDN -> (the partner's MDN, kind)
BOARDS = {}    # guild id -> its lines, newest first: (line id, user, name, time, text, colour, guild name, flags, rank)
LINE_IDS = itertools.count(1)
USED_ON = {}   # uid -> the users who used 失聲丸 or 啞巴藥 on that user
SILENCED = {}  # uid -> 失聲丸 taken
gs = None


def sessions_of(server, uid):
    return [s for s in list(server.sessions.values())
            if s.user is not None and s.user["uid"] == uid and not getattr(s, "gone", False)]


def state(server, uid):
    """A user's status and place, as FriendPanel reads them from a row (ints 6 and 10; challengeFriend: 2 challenges,
    1 watches, 0 offline): seated at a table whose round runs 1, at one whose round has not started 2, with the game's
    id; online elsewhere 2 with ELSEWHERE; offline 0 with 0."""
    online = sessions_of(server, uid)
    tables = [gs_games.table_of(s) for s in online if gs_games.playing(s)]
    if tables:
        return (1 if tables[0].started else 2), tables[0].game
    return (2, ELSEWHERE) if online else (0, 0)


def user_row(w, server, u):
    """A row of a user list (0x030102), as FriendPanel.readFriendList reads it (the status and place of state)."""
    status, place = state(server, u["uid"])
    return (w.s32(u["uid"]).str(u["nick"]).s32(1).str(None).u8(u["vip"]).u8(0).u8(status)
            .s32(place).s32(0).s32(0).str(u["nick"]).str(None).u8(0))


def on_friend_list(session, r):
    """List 3 the friends (online first), 2 the users online, 4 the members of the team named (the filter), 12 the
    challenge list (answered as list 15, the one FriendPanel shows): the users seated at a table of the game named
    (the filter) whose round has not started; the asker is in none."""
    r.s32()
    game = r.s32()
    kind = r.u8()
    start = r.s16()
    count = r.s16()
    if session.user is None:
        session.result(FRIEND_LIST_REQ, 1, "請先登錄", -1)
        return
    me, server = session.user["uid"], session.server
    online = [u["uid"] for u in sorted(server.users.values(), key=lambda u: u["uid"])
              if u["uid"] != me and sessions_of(server, u["uid"])]
    if kind == 3:
        # online friends first, as FriendPanel counts them at the top
        uids = sorted(FRIENDS.get(me, []), key=lambda u: 0 if sessions_of(server, u) else 1)
    elif kind == 2:
        uids = online
    elif kind == 4:
        uids = teammates(server, game, me)
    elif kind == 12:
        uids = [u for u in online if state(server, u) == (2, game)]
    else:
        uids = []
    page = uids[max(start, 1) - 1:max(start, 1) - 1 + count]
    w = gs.Writer(FRIEND_LIST).u8(15 if kind == 12 else kind).u16(len(page))
    for uid in page:
        user_row(w, session.server, session.server.user(uid))
    session.reply(w)


def on_top(session, r):
    """The friends' top page, as FriendPanel.readBattleInfo reads it: s32 partner flag, s32 the partner's uid, u8 its
    kind; s32 team id, str its name, u16 the other members, u16 those online; the user's friends and those online."""
    me = session.user
    if me is None:
        return
    friends = FRIENDS.get(me["uid"], [])
    online = [uid for uid in friends if sessions_of(session.server, uid)]
    partner, kind = partner_of(session.server, me)
    team, name = team_of(me)
    mates = teammates(session.server, team, me["uid"])
    here = [uid for uid in mates if sessions_of(session.server, uid)]
    session.reply(gs.Writer(TOP).s32(me["uid"]).s32(1 if partner else 0).s32(partner["uid"] if partner else 0)
                  .u8(kind).s32(team).str(name).u16(len(mates)).u16(len(here))
                  .s32(0).str(None).u16(0).u16(0).u16(len(friends)).u16(len(online)).u16(0).s32(0))


def team_of(user):
    """The user's team: its id and name; 0 and none for a user in no team."""
    return TEAMS.get(user["mdn"], (0, None))


def teammates(server, team, me):
    """The uids of the team's members but me; none for team 0."""
    return [u["uid"] for u in sorted(server.users.values(), key=lambda u: u["uid"])
            if team and team_of(u)[0] == team and u["uid"] != me]


def partner_of(server, user):
    """The user's partner (a user of the server, or None) and the kind (0 without a partner)."""
    mdn, kind = PARTNERS.get(user["mdn"], (None, 0))
    partner = server.users.get(mdn)
    return partner, kind if partner else 0


def send_area(session):
    """The user's area, where the stand-in knows it (home): s32 the country, str, s32 city, str its name, s32 the
    province, str its name (AppController case 65808: settings 17 and 18, which FriendPanel's top page asks for)."""
    city = home(session.user)
    if city is None:
        return
    p = province(city)
    names = dict(REGIONS[10] + REGIONS.get(p, []))
    session.reply(gs.Writer(AREA).s32(10).str(None).s32(city).str(names.get(city)).s32(p or 0).str(names.get(p)))


def on_search(session, r):
    """Mode 0 a user's number, 1 a part of a nickname; 2 gender, ages (to 0: no end) and city (a user's own, where
    there is one); 3-6 a city."""
    r.s32()
    query = r.str() or ""
    mode = r.u8()
    start = r.u16()
    count = r.u16()
    gender, age_from, age_to, city = r.u8(), r.s16(), r.s16(), r.s32()
    r.u8()
    gs.log("social: search mode %d %r (gender %d, ages %d-%d, city %d)" % (mode, query, gender, age_from, age_to, city))
    users = sorted(session.server.users.values(), key=lambda u: u["uid"])
    if mode == 0:
        found = [u for u in users if str(u["uid"]) == query]
    elif mode == 1:
        found = [u for u in users if query in u["nick"]]
    elif mode == 2:
        found = [u for u in users if u["mdn"] in PROFILES and matches(PROFILES[u["mdn"]], gender, age_from, age_to)
                 and province(home(u)) in (None, city)]
    else:
        found = [u for u in users if home(u) == city]
    page = found[max(start, 1) - 1:max(start, 1) - 1 + count]
    w = gs.Writer(FRIEND_LIST).u8(14).u16(len(page))
    for u in page:
        user_row(w, session.server, u)
    session.reply(w)


def matches(profile, gender, age_from, age_to):
    sex, age = profile[:2]
    return sex == gender and age_from <= age and (age_to == 0 or age <= age_to)


def home(user):
    """A user's city: the one confirmed (0x01010D, gs_games keeps it), else GS_PROFILES'; None without one."""
    return user.get("city") or PROFILES.get(user["mdn"], (0, 0, None))[2]


def province(city):
    """The province a city of REGIONS lies in, or None."""
    return next((p for p in REGIONS if p != 10 and city in [c for c, name in REGIONS[p]]), None)


def on_regions(session, r):
    level, above = r.u8() - 1, r.s32()
    if above not in REGIONS:
        level, above = 1, 10
    w = gs.Writer(REGIONS_LIST).u8(level + 1).s32(above).u16(len(REGIONS[above]))
    for rid, name in REGIONS[above]:
        w.s32(rid).str(name)
    session.reply(w)


def on_report(session, r):
    target, kind = r.s32(), r.u8()
    me = session.user
    if me is None:
        return
    code = {2: 712, 3: 711, 4: 713}.get(kind)
    if code is not None:
        price = gs_mail.PRICES[code][1]
        short = me["coins"] < price
        me["coins"] -= 0 if short else price
        session.reply(gs.Writer(USE_RESULT).s32(code).s32(0).s32(0).u8(1 if short else 0).s32(0).s32(me["coins"]))
        if short:
            return
    gs.log("social: item %d of uid %d on %d" % (kind, me["uid"], target))
    if kind == 4:
        w = gs.Writer(REPORT_LIST).u16(len(USED_ON.get(me["uid"], [])))
        for uid in USED_ON.get(me["uid"], []):
            w.s32(uid)
        session.reply(w)
        return
    if kind == 3:
        SILENCED[me["uid"]] = 0
        session.reply(gs.Writer(MUTE).s32(me["uid"]).u8(3).s32(0))
        return
    USED_ON.setdefault(target, []).append(me["uid"])
    told = sessions_of(session.server, target)
    if kind == 1:
        SILENCED[target] = SILENCED.get(target, 0) + 1
        for s in told:
            s.reply(gs.Writer(MUTE).s32(me["uid"]).u8(1).s32(SILENCED[target]))
    if kind == 2 or SILENCED.get(target, 0) % 3 == 0:
        for s in told + ([session] if kind == 2 else []):
            s.reply(gs.Writer(MUTE).s32(target).u8(2).s32(3600))


def notify_friends(server, user, state):
    """Tells the user's online friends that the user came (2) or went (0): 0x020105 as handleChatMessage reads it."""
    for uid in FRIENDS.get(user["uid"], []):
        for s in sessions_of(server, uid):
            # the text shows as a tip (PacketHandler.handleChatMessage, when the friend notices are on)
            text = user["nick"] + ("上線了" if state == 2 else "下線了")
            s.reply(gs.Writer(NOTICE).s32(user["uid"]).u8(state).s32(0).str(user["nick"]).u8(0).str(text).u8(0)
                    .s16(0))


def on_friend_edit(session, r):
    r.s32()
    target = r.s32()
    r.u8()
    r.s32()
    op = r.u8()
    note = r.str()
    gs.log("social: %s friend %d -> %d (note %r)" % ("add" if op == 1 else "delete", session.user and session.user["uid"],
                                                    target, note))
    if session.user is None:
        session.result(FRIEND_EDIT, 1, "請先登錄", -1)
        return
    me = session.user["uid"]
    mine = FRIENDS.setdefault(me, [])
    if op == 1:
        if session.server.user(target) is None:
            session.result(FRIEND_EDIT, 1, "該用戶不存在", -1)
        elif target == me:
            session.result(FRIEND_EDIT, 1, "不能加自己為好友", -1)
        elif target in mine:
            session.result(FRIEND_EDIT, 1, "對方已是您的好友", -1)
        else:
            mine.append(target)
            theirs = FRIENDS.setdefault(target, [])
            if me not in theirs:
                theirs.append(me)
            session.result(FRIEND_EDIT, 0, "已加為好友", 0)
    else:
        if target not in mine:
            session.result(FRIEND_EDIT, 1, "對方不是您的好友", -1)
            return
        mine.remove(target)
        theirs = FRIENDS.get(target, [])
        if me in theirs:
            theirs.remove(me)
        session.result(FRIEND_EDIT, 0, "已刪除好友", 0)


def on_chat(session, r):
    if session.user is None:
        return
    sender = r.s32()
    name = r.str()
    phrase = r.s32()
    r.s32()
    r.str()
    r.u16()
    r.str()
    partner = r.s32()
    mode = r.u8()
    payload = r.d
    if sender == 0 and name == "撩撩":
        # a paid phrase: the stand-in's own price, taken from the sender's coins
        price = phrase_price(phrase)
        if price is None or session.user["coins"] < price:
            session.result(CHAT, 1, "該撩撩不存在" if price is None else "您的蛙幣不足", -1)
            return
        session.user["coins"] -= price
    if mode == 1:
        targets = sessions_of(session.server, partner)
    elif mode == 4:
        members = GROUPS.get(partner, {}).get("members", [])
        targets = [s for uid in members if uid != session.user["uid"] for s in sessions_of(session.server, uid)]
    elif mode == 3:
        targets, payload = guild_line(session, partner, payload)
    else:
        # world chat: the other clients in the sender's channel
        targets = [s for s in list(session.server.sessions.values())
                   if s.user is not None and s is not session and s.channel[0] == session.channel[0]]
    for s in targets:
        w = gs.Writer(CHAT)
        w.b = bytearray(payload)
        s.reply(w)


def guild_of(user):
    """The user's guild: its id, name and the user's role; 0, none and 0 for a user in no guild."""
    return GUILDS.get(user["mdn"], (0, None, 0))


def guild_line(session, guild, payload):
    """A guild line: kept on the board of the sender's guild and relayed, with its line id after it, to the guild's
    other online members; a line to another guild than one's own goes nowhere."""
    me = session.user
    if guild == 0 or guild_of(me)[0] != guild:
        return [], payload
    r = gs.Reader(payload)
    r.u24()
    uid, name, rank, colour, title, flags = r.s32(), r.str(), r.s32(), r.s32(), r.str(), r.u16()
    r.str()
    r.s32()
    r.u8()
    r.u8()
    line = (next(LINE_IDS), uid, name, time.strftime("%H:%M"), r.str(), colour, title, flags, rank)
    BOARDS.setdefault(guild, []).insert(0, line)
    members = [u["uid"] for u in list(session.server.users.values()) if guild_of(u)[0] == guild]
    targets = [s for uid in members if uid != me["uid"] for s in sessions_of(session.server, uid)]
    return targets, bytes(payload) + struct.pack(">i", line[0])


def on_board(session, r):
    """A page of the guild's board (newest first, from the start'th line); none for another guild than one's own."""
    r.u16()
    guild, start, count = r.s32(), max(r.u16(), 1), r.u16()
    lines = BOARDS.get(guild, []) if session.user is not None and guild_of(session.user)[0] == guild else []
    page = lines[start - 1:start - 1 + count]
    w = gs.Writer(BOARD).u16(1).s32(guild).u16(start).u16(len(page))
    for lid, uid, name, said, text, colour, title, flags, rank in page:
        w.s32(lid).s32(uid).str(name).str(said).str(text).s32(colour).str(title).s16(flags).s32(rank)
    session.reply(w)


def on_board_delete(session, r):
    lid = r.s32()
    r.u16()
    guild = r.s32()
    mine = guild_of(session.user) if session.user is not None else (0, None, 0)
    if mine[0] != guild or mine[2] not in (1, 2):
        gs.log("social: line %d of guild %d not deleted: not an officer of it" % (lid, guild))
        return
    BOARDS[guild] = [line for line in BOARDS.get(guild, []) if line[0] != lid]


def on_phrase_kinds(session, r):
    kind = r.u16()
    w = gs.Writer(PHRASE_KINDS).u16(kind).u16(len(PHRASE_KIND_NAMES))
    for code, name in PHRASE_KIND_NAMES:
        w.s32(code).str(name)
    session.reply(w)


def on_phrases(session, r):
    kind = r.u16()
    code = r.s32()
    r.u8()
    start = max(r.u16(), 1)
    count = r.u16()
    rows = PHRASE_LIST.get(code, [])
    page = rows[start - 1:start - 1 + count]
    more = 1 if start - 1 + count < len(rows) else 0
    w = gs.Writer(PHRASES).u16(kind).s32(code).u8(more).u16(len(page))
    for pid, name, text, desc, price in page:
        w.s32(pid).str(name).str(text).str(desc).s32(price)
    session.reply(w)


def phrase_price(pid):
    for rows in PHRASE_LIST.values():
        for row in rows:
            if row[0] == pid:
                return row[4]
    return None


def on_list(session, r):
    r.u8()
    kind = r.u8()
    w = gs.Writer(LIST).u8(kind)
    if kind == 12:
        w.u16(len(CATEGORIES))
        for code, name, desc in CATEGORIES:
            w.s32(code).str(name).str(desc)
    elif kind == 13:
        w.u16(len(CHANNEL_GROUPS))
        for code, name, desc in CHANNEL_GROUPS:
            w.s32(code).str(name).str(desc)
    else:
        w.u16(0)
    session.reply(w)


def on_channel_list(session, r):
    """A group's channels, with the number of clients in each (SettingsScreen case 196879)."""
    r.u8()
    r.u8()
    group = r.s32()
    rows = CHANNELS.get(group, [])
    w = gs.Writer(CHANNEL_LIST).s32(group).u16(len(rows))
    for cid, name, room in rows:
        here = [s for s in list(session.server.sessions.values()) if s.user is not None and s.channel[0] == cid]
        w.s32(cid).str(name).u16(len(here)).u16(room)
    session.reply(w)


def on_channel(session, r):
    r.s32()
    cid = r.s32()
    names = dict((c, n) for rows in CHANNELS.values() for c, n, room in rows)
    if cid not in names:
        session.result(CHANNEL, 1, "該頻道不存在", -1)
        return
    session.channel = (cid, names[cid])
    session.reply(gs.Writer(CHANNEL).s32(0).s32(cid).str(names[cid]))


def write_groups(w, ids):
    w.u16(len(ids))
    for gid in ids:
        g = GROUPS[gid]
        (w.s32(gid).str(g["name"]).u16(g["category"]).str(g["intro"]).str(g["notice"]).s32(g["owner"])
         .u16(len(g["members"])).u16(50).u16(0).u8(0))
    return w


def on_group(session, r):
    op = r.u8()
    gid = r.s32()
    target = r.s32()
    info = r.str()
    extra = r.u8()
    if session.user is None:
        session.result(GROUP_REQ, 1, "請先登錄", -1)
        return
    me = session.user["uid"]
    if op == 12:
        mine = [g for g in sorted(GROUPS) if me in GROUPS[g]["members"]]
        session.reply(write_groups(gs.Writer(GROUP_LIST).s32(0), mine))
    elif 1 <= op <= 4:
        found = [g for g in sorted(GROUPS) if op == 3
                 or (op == 1 and str(g) == info) or (op == 2 and info and info in GROUPS[g]["name"])
                 or (op == 4 and str(GROUPS[g]["category"]) == info)]
        pages = (len(found) + PAGE - 1) // PAGE
        page = min(max(extra, 1), max(pages, 1))
        shown = found[(page - 1) * PAGE:page * PAGE]
        session.reply(write_groups(gs.Writer(GROUP_LIST).u16(pages).u16(page if pages else 0), shown))
    elif op == 10:
        g = GROUPS.get(gid)
        if g is None:
            group_result(session, 1, "該群不存在", op, gid)
        elif me in g["members"]:
            group_result(session, 1, "您已是該群成員", op, gid)
        else:
            g["members"].append(me)
            group_result(session, 0, "已加入該群", op, gid)
    elif op == 5:
        g = GROUPS.get(gid)
        if g is None:
            group_result(session, 1, "該群不存在", op, gid)
            return
        w = gs.Writer(MEMBERS).u16(len(g["members"]))
        for uid in g["members"]:
            u = session.server.user(uid)
            (w.s32(uid).str(u["nick"]).s32(0).u8(u["vip"]).u8(1 if uid == g["owner"] else 0).u8(0).u16(0)
             .str(None))
        session.reply(w.s32(gid))
    elif 6 <= op <= 9:
        group_change(session, op, gid, target)
    else:
        gs.log("social: group op %d (group %d, user %d) not served" % (op, gid, target))


def group_change(session, op, gid, target):
    """6 quit, 7 dissolve, 8 remove a member, 9 invite a user (a mail that makes the user a member when accepted)."""
    me = session.user["uid"]
    g = GROUPS.get(gid)
    if g is None:
        group_result(session, 1, "該群不存在", op, gid)
    elif op == 6:
        if me not in g["members"]:
            group_result(session, 1, "您不是該群成員", op, gid)
        elif me == g["owner"]:
            group_result(session, 1, "群主不能退出該群", op, gid)
        else:
            g["members"].remove(me)
            group_result(session, 0, "已退出該群", op, gid)
    elif me != g["owner"]:
        group_result(session, 1, "您不是該群群主", op, gid)
    elif op == 7:
        del GROUPS[gid]
        group_result(session, 0, "已解散該群", op, gid)
    elif op == 8:
        if target == me or target not in g["members"]:
            group_result(session, 1, "該用戶不是本群成員", op, gid)
        else:
            g["members"].remove(target)
            group_result(session, 0, "已刪除該成員", op, gid)
    elif session.server.user(target) is None:
        group_result(session, 1, "該用戶不存在", op, gid)
    elif target in g["members"]:
        group_result(session, 1, "對方已是該群成員", op, gid)
    elif len(g["members"]) >= 50:
        group_result(session, 1, "該群成員已滿", op, gid)
    else:
        def join():
            if GROUPS.get(gid) is g and target not in g["members"] and len(g["members"]) < 50:
                g["members"].append(target)
        gs_mail.deliver(session, session.user, session.server.user(target),
                        "邀請您加入群「%s」(群號%d)" % (g["name"], gid), join)
        group_result(session, 0, "已邀請對方加入該群", op, gid)


def group_result(session, status, message, op, gid):
    session.reply(gs.Writer(GROUP_RESULT).u8(status).str(message).u8(op).s32(gid))


def on_group_create(session, r):
    op = r.u8()
    gid = r.s32()
    name = r.str()
    category = r.s16()
    intro = r.str()
    notice = r.str()
    if session.user is None:
        return
    me = session.user["uid"]
    if op == 1:
        gid = max(list(GROUPS) + [5000]) + 1
        GROUPS[gid] = {"name": name, "category": category, "intro": intro, "notice": notice, "owner": me,
                       "members": [me]}
        group_result(session, 0, "創建成功", op, gid)
    elif gid in GROUPS and GROUPS[gid]["owner"] == me:
        GROUPS[gid].update({"name": name, "category": category, "intro": intro, "notice": notice})
        group_result(session, 0, "修改成功", op, gid)
    else:
        group_result(session, 1, "您不是該群群主", op, gid)


def register(gameserver):
    global gs
    gs = gameserver
    watch_logins()
    gs.HANDLERS[FRIEND_LIST_REQ] = on_friend_list
    gs.HANDLERS[FRIEND_EDIT] = on_friend_edit
    gs.HANDLERS[TOP_REQ] = on_top
    gs.HANDLERS[CHAT] = on_chat
    gs.HANDLERS[BOARD_REQ] = on_board
    gs.HANDLERS[BOARD_DELETE] = on_board_delete
    for f in gs.env_rows("GS_GUILDS"):
        GUILDS[f[0]] = (int(f[1]), f[2], int(f[3]))
    for f in gs.env_rows("GS_TEAMS"):
        TEAMS[f[0]] = (int(f[1]), f[2])
    for f in gs.env_rows("GS_PARTNERS"):
        PARTNERS[f[0]], PARTNERS[f[1]] = (f[1], int(f[2])), (f[0], int(f[2]))
    gs.HANDLERS[LIST_REQ] = on_list
    gs.HANDLERS[GROUP_REQ] = on_group
    gs.HANDLERS[GROUP_CREATE] = on_group_create
    gs.HANDLERS[SEARCH] = on_search
    gs.HANDLERS[CHANNEL_LIST_REQ] = on_channel_list
    gs.HANDLERS[CHANNEL] = on_channel
    gs.HANDLERS[PHRASE_KINDS_REQ] = on_phrase_kinds
    gs.HANDLERS[PHRASES_REQ] = on_phrases
    gs.HANDLERS[REPORT] = on_report
    gs.HANDLERS[REGIONS_REQ] = on_regions
    for f in gs.env_rows("GS_PROFILES"):
        PROFILES[f[0]] = (int(f[1]), int(f[2]), int(f[3]) if len(f) > 3 else None)


def watch_logins():
    """Wraps the server's login and socket handling (gameserver.py stays as it is) to send the friend notices: a
    closed socket's session counts as gone until it is resumed. A session logs in in the first channel (the profile
    the login sends names it), unless it is in one already."""
    here = threading.local()
    login, open_session, handle = gs.HANDLERS[gs.LOGIN], gs.Server.open_session, gs.SocketHandler.handle

    def on_login(session, r):
        if not session.channel[0]:
            session.channel = CHANNELS[CHANNEL_GROUPS[0][0]][0][:2]
        login(session, r)
        if session.user is not None:
            send_area(session)
            notify_friends(session.server, session.user, 2)

    def opened(server, reader, send):
        session = open_session(server, reader, send)
        session.gone = False
        here.session = session
        return session

    def handled(handler):
        here.session = None
        handle(handler)
        session = here.session
        if session is not None and session.user is not None:
            session.gone = True
            notify_friends(session.server, session.user, 0)

    gs.HANDLERS[gs.LOGIN] = on_login
    gs.Server.open_session = opened
    gs.SocketHandler.handle = handled

