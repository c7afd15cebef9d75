# Stand-in generator of blank placeholder paks (not the product's resources): every id given gets a blank PNG.
"""usage: makepak.py OUT.pak ID... (an ID may be a range such as 23-43)

Writes the layout PakReader.loadImages reads: s32 0, four u8 0, UTF "", s16 group count 1,
then group 0: s16 item count and, for item i = image id i, u16 length + PNG bytes.
Ids not given get an empty item.
"""
import struct
import sys
import zlib


def blank_png(w=60, h=60):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    rows = b"".join(b"\x00" + b"\xff\xff\xff" * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def build(ids):
    """The pak's bytes: a blank PNG under each id in ids (a set of ints)."""
    png = blank_png()
    data = struct.pack(">iBBBBH", 0, 0, 0, 0, 0, 0) + struct.pack(">hh", 1, max(ids) + 1)
    for i in range(max(ids) + 1):
        item = png if i in ids else b""
        data += struct.pack(">H", len(item)) + item
    return data


def main(out, args):
    ids = set()
    for a in args:
        lo, _, hi = a.partition("-")
        ids.update(range(int(lo), int(hi or lo) + 1))
    with open(out, "wb") as f:
        f.write(build(ids))


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2:])
