# A stand-in for the game server's profile part, loaded by stubs/gameserver.py (it serves PacketHandler.sendQuery's
# modes 8 and 11, gs_shop others: gameserver.by_mode): a user's profile and photo, from the users kept in memory, one's
# own profile again, and the pictures the client asks for (each the blank placeholder PNG).
"""PacketHandler.sendQuery (0x010101: s32 user, u8 mode, s32, s32):
mode 11 (PlayerProfileScreen, the profile) -> 0x01010C (PlayerProfileScreen case 65804: s32 user, str nickname,
s32 score, str photo key, u8 avatar, u16 grade, s32 rank, u8 gender, s32 charm, s32 friends, str 婚戀 (the
partner's nickname), str 幫會, str 戰隊, str x2, s32 region,
str date, str signature, s32 owner, s32, s32 rounds, u8 x3 rates, s32 points, u16, str title, s32 wins);
mode 8 (the photo; PlayerProfileScreen, GameRoom, ChessRoomGame) -> 0x01010A (case 65802: s32 user, str photo key,
blob PNG: makepak's blank placeholder). An unknown user -> the generic result naming 0x010101, status 1.
PacketHandler.sendCancel (0x01010A: s32 user, u8 10, u8 -1, u8 -1; after a VIP bought, after the profile's links)
-> one's own profile again, 0x01010B (HomeScreen.applyProfile).
PacketHandler.sendRecord (0x010106: u8 kind, u8 size, s32 id, str name, s32 y, s32 x, u8 0; CachedIcon's pictures,
TradeScreen's backpack picture) -> 0x010107 (u8 kind, u16 1, {s32 id, u8 0, blob PNG, s32 0}, s32 0, u8 size,
str key: for kind 9, a text's picture, "y|x|id" as CachedIcon keys it)."""

import sys

import makepak

QUERY, PHOTO, PROFILE = 0x010101, 0x01010A, 0x01010C
OWN_PROFILE_REQ, PICTURE_REQ, PICTURE = 0x01010A, 0x010106, 0x010107
PNG = makepak.blank_png()
gs = None


def friend_count(uid):
    social = sys.modules.get("gs_social")
    return len(social.FRIENDS.get(uid, [])) if social is not None else 0


def social_lines(server, u):
    """The gender GS_PROFILES gives (1 where it gives none) and the names of the partner, the guild and the team
    (gs_social's; none for one the user is not in)."""
    social = sys.modules.get("gs_social")
    if social is None:
        return 1, None, None, None
    partner = social.partner_of(server, u)[0]
    return (social.PROFILES.get(u["mdn"], (1,))[0], partner["nick"] if partner else None, social.guild_of(u)[1],
            social.team_of(u)[1])


def on_query(session, r):
    target, mode = r.s32(), r.u8()
    u = session.server.user(target)
    if u is None:
        session.result(QUERY, 1, "沒有這個用戶", -1)
        return
    key = "u%d" % u["uid"]   # the stand-in's own photo key (not the code's built-in "b11")
    if mode == 8:
        session.reply(gs.Writer(PHOTO).s32(target).str(key).blob(PNG))
        return
    gender, partner, guild, team = social_lines(session.server, u)
    (session.reply(gs.Writer(PROFILE).s32(target).str(u["nick"]).s32(0).str(key).u8(0).u16(u["level"]).s32(0)
                   .u8(gender).s32(0).s32(friend_count(target)).str(partner).str(guild).str(team).str(None).str(None)
                   .s32(0).str(None).str(None).s32(0).s32(0).s32(0).u8(0).u8(0).u8(0).s32(u.get("coins", 0)).u16(0)
                   .str(None).s32(0)))


def on_picture(session, r):
    kind, size, pid, name, y, x = r.u8(), r.u8(), r.s32(), r.str(), r.s32(), r.s32()
    key = "%d|%d|%d" % (y, x, pid) if kind == 9 else name
    session.reply(gs.Writer(PICTURE).u8(kind).u16(1).s32(pid).u8(0).blob(PNG).s32(0).s32(0).u8(size).str(key))


def on_own_profile(session, r):
    if session.user is not None:
        session.send_profile()


def register(g):
    global gs
    gs = g
    g.by_mode(QUERY, (8, 11), on_query, at=4)
    g.HANDLERS[PICTURE_REQ] = on_picture
    g.HANDLERS[OWN_PROFILE_REQ] = on_own_profile
