#!/usr/bin/env python3
"""Writes the game's resource packs into src/main/resources.

A pack is a big-endian u16 entry count, then each entry as a u32 length and its bytes.
A sprite sheet entry is a u16 animation count, then per animation a u8 frame count and each
frame's u16 width and height, then for a background a u32 fill colour: the art is a blank
placeholder, so only the sizes (and a background's plain colour) are kept.
Sounds are silent WAV placeholders; texts come from texts.txt ("id text", \\n a line break).
Run from the project's root: python3 tools/packs.py
"""
import os
import struct

OUT = os.path.join("src", "main", "resources")


def pack(name, entries):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(struct.pack(">H", len(entries)))
        for e in entries:
            f.write(struct.pack(">I", len(e)) + e)


def sheet(anims, fill=None):
    """anims: a list of (frame count, width, height); fill: the colour of a background's frames."""
    out = struct.pack(">H", len(anims))
    for count, w, h in anims:
        out += struct.pack(">B", count) + struct.pack(">HH", w, h) * count
    return out if fill is None else out + struct.pack(">I", fill)


def wav(ms):
    rate = 8000
    data = b"\x80" * (rate * ms // 1000)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)


def texts():
    lines = {}
    with open(os.path.join(os.path.dirname(__file__), "texts.txt"), encoding="utf-8") as f:
        for line in f:
            if line.strip():
                key, _, text = line.rstrip("\n").partition(" ")
                lines[int(key)] = text
    body = "\n".join(lines.get(i, "") for i in range(max(lines) + 1))
    return body.encode("utf-8")


def main():
    os.makedirs(OUT, exist_ok=True)
    pack("4", [sheet([(1, 200, 100)]), sheet([(1, 240, 120), (1, 240, 120)]),
               sheet([(1, 300, 120)])])
    # sound ids 0-4 are effects, 5 on music
    pack("1", [wav(200) for i in range(46)])
    pack("5", [sheet([(1, 400, 240)] * 4, 0x16304F), sheet([(1, 400, 240)] * 4, 0x16304F),
               sheet([(2, 40, 40)] * 40), sheet([(2, 110, 50)] * 60)])
    pack("2", [sheet([(96, 8, 12)]), struct.pack(">96h", *range(96))])
    pack("7", [sheet([(2, 32, 32)] * 8)] * 6 + [sheet([(6, 48, 48)] * 40)])
    pack("en", [texts()])


if __name__ == "__main__":
    main()
