# Stand-in generator of the blank placeholder string table (not the product's text): every entry is blank.
"""usage: makestrings.py OUT COUNT

Writes the layout PakReader.loadStrings reads: s16 entry count, then one UTF entry (u16 length + bytes) per id
0..COUNT-1, each of length 0.
"""
import struct
import sys


def main(out, count):
    with open(out, "wb") as f:
        f.write(struct.pack(">h", count) + struct.pack(">H", 0) * count)


if __name__ == "__main__":
    main(sys.argv[1], int(sys.argv[2]))
