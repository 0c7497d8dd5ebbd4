#!/usr/bin/env python3
"""Writes the game's resource packs into src/main/resources.

A pack is a big-endian u16 entry count, then each entry as a u32 length and its bytes.
A sprite sheet entry is a u16 animation count, then per animation a u8 frame count and each
frame's u16 width and height, then for a background a u32 fill colour: the art is a blank
placeholder, so only the sizes (and a background's plain colour) are kept.
Sounds are silent WAV placeholders; texts come from texts.txt ("id text", \\n a line break).

Pack "3" holds the levels: entry n is level n (GameScreen.levelTable), entry 10 the world's
sprite sheet (frame sizes only). A level is big-endian signed 16-bit values:
  map width and height in 16-pixel tiles; the start (the player's feet, pixels); the camera
  bounds minX maxX minY maxY; the time marks best and limit (seconds); the counts of objects,
  zones and path nodes and the script's byte length;
  then the tiles, two bits each, four to a byte from the low bits (0 empty, 1 solid);
  then each object and each zone as 9 values: flags, id (-1 none), kind, value, x, y, path
  (index + 1, 0 none), width, height. Objects are sorted by x; x and y are the feet.
  Kinds: 1 big pickup, 2 small pickup, 3 hazard, 4 checkpoint, 5 exit; a zone's value is the
  script section it starts while the player is inside its rectangle.
  then each path node as 7 values: id, 0 for a path's head (1 for a point), value (the head's:
  speed in pixels a frame), x, y, the next node's id (-1 none), 0;
  then the script: a section count byte, then per section a u16 length and its commands.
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


# The levels' maps, the lowest rows of 15 (the rest is empty): '#' solid, 'S' the start,
# 'O' big pickup, 'o' small pickup, '^' hazard, 'M' hazard moving on a path 64 pixels to the
# right and back, 'C' checkpoint, 'E' exit. Objects stand on the bottom of their cell.
MAPS = [
    ["...........................O......................O.............",
     "S...............................................................",
     "######.....................###...................###.......O....",
     "######.o.....C..^......o...###.........M....^..o.###....##....E.",
     "################################################################",
     "################################################################"],
    ["..................O.............................................",
     "S...............####..................O.........................",
     "##.............######..............#######...........O..........",
     "##...o...C..........^...o.....M..........^...o...##########...E.",
     "################################################################",
     "################################################################"],
    ["....................................O...........................",
     "..........O........................###..........................",
     "S........###.................................##.......O.........",
     "###.........................^^..........##.....................E",
     "###..o.....C....o.....###......o..M.......o..^...####...^..o....",
     "################################################################"],
    ["S.................O.............................................",
     "####.............###.......................O....................",
     "####...............................^...######...........O.......",
     "####..o...C....###.....o....M..........................###.....E",
     "################################################################",
     "################################################################"],
    ["...........................................O....................",
     "..............O..........................#####..................",
     "S............###................................................",
     "##...o..C..........^....o....###....M.........o...^..O....###..E",
     "################################################################",
     "################################################################"],
    ["......................O.........................................",
     "S....................###..................O.....................",
     "###.....................................####.........O..........",
     "###.o...C....^....o.............M.....o........^....###.......E.",
     "################################################################",
     "################################################################"],
    ["..............O.................................................",
     "S............###...........................O....................",
     "##.......................^..............#######.......O.........",
     "##..o..C........o...###.......M....o..................###..^..E.",
     "################################################################",
     "################################################################"],
    ["S.....................................O.........................",
     "###.............O....................###........................",
     "###............###.........M...................^........O.......",
     "###..o..C...^..........o........##.......o..........#####.....E.",
     "################################################################",
     "################################################################"],
    ["S.........O..............O...............O......................",
     "##.......###............###.............###.....................",
     "##..o.C.......^....o..........M....o..........^....o..........E.",
     "################################################################"],
    ["S..............O...................O...............O............",
     "##............###.................###.............###...........",
     "##..o..C..^.........o....M....^.........o....^..........o.....E.",
     "################################################################"],
]
KINDS = {"O": 1, "o": 2, "^": 3, "M": 3, "C": 4, "E": 5}

# per level: the time marks (best, limit) in seconds and the zones in tiles
# (column, row, width, height, section)
TIMES = [(20, 60), (22, 66), (24, 72), (24, 72), (26, 78), (26, 78), (28, 84), (30, 90),
         (18, 54), (18, 54)]
ZONES = [[(8, 10, 2, 4, 1)], [(12, 10, 2, 4, 1)], [(13, 9, 2, 6, 1)], [(12, 10, 2, 4, 1)],
         [(11, 10, 2, 4, 1)], [(10, 10, 2, 4, 1)], [(9, 10, 2, 4, 1)], [(10, 10, 2, 4, 1)],
         [], []]


def script(level):
    """Section 0 the intro, section 1 a talk started in play by the level's zone. The commands
    (LevelRunner.runScript): 11 camera target x y frames; 21 actor slot 0 kind x y layer;
    25 slot animation next; 26 slot animation; 31 slot speed x y; 42 wait frames;
    41 wait for slot's animation; 29 dispose slot; 43 command argument (0 player control, 2 camera
    mode, 4 letterbox, 19 skippable, 22 shake, 24/25 a dialog by actor 1/2, 26 hold while it is
    up)."""
    h = lambda v: struct.pack(">h", v)
    intro = (bytes([43, 19, 1, 43, 4, 1, 43, 0, 3, 43, 2, 1, 11]) + h(200) + h(0) + bytes([20])
             + bytes([21, 1, 0, 6]) + h(360) + h(208) + bytes([1, 21, 2, 0, 7]) + h(440) + h(208)
             + bytes([1, 25, 1, 1, 255, 31, 1]) + h(-2) + h(0) + bytes([42, 12, 31, 1]) + h(0)
             + h(0) + bytes([26, 1, 2, 41, 1, 43, 24, 110 + level, 43, 26, 4, 43, 22, 6])
             + bytes([43, 25, 120 + level, 43, 26, 4, 29, 2, 43, 0, 5, 42, 6, 43, 0, 6])
             + bytes([43, 0, 2, 43, 4, 2, 43, 2, 0, 43, 19, 0]))
    talk = bytes([43, 19, 1, 43, 0, 3, 43, 24, 130 + level, 43, 26, 4, 43, 0, 2, 43, 19, 0])
    out = bytes([2])
    for section in (intro, talk):
        out += struct.pack(">H", len(section)) + section
    return out


def level(n):
    rows = ["." * 64] * (15 - len(MAPS[n])) + MAPS[n]
    w, h = len(rows[0]), len(rows)
    tiles = bytearray((w * h + 3) // 4)
    objects, nodes = [], []
    for r, row in enumerate(rows):
        for c, ch in enumerate(row):
            i = c + r * w
            if ch == "#":
                tiles[i >> 2] |= 1 << ((i & 3) * 2)
            x, y = c * 16 + 8, (r + 1) * 16
            if ch == "S":
                start = (x, y)
            elif ch in KINDS:
                path = 0
                if ch == "M":
                    base = len(nodes)
                    nodes += [(base, 0, 2, 0, 0, base + 1, 0), (base + 1, 1, 0, x, y, base + 2, 0),
                              (base + 2, 1, 0, x + 64, y, -1, 0)]
                    path = base // 3 + 1
                objects.append((0, -1, KINDS[ch], 0, x, y, path, 0, 0))
    objects.sort(key=lambda o: o[4])
    zones = [(0, -1, 0, s, c * 16, r * 16, 0, zw * 16, zh * 16) for c, r, zw, zh, s in ZONES[n]]
    code = script(n) if n < 8 else b""
    head = [w, h, start[0], start[1], 0, w * 16 - 400, 0, h * 16 - 240, TIMES[n][0], TIMES[n][1],
            len(objects), len(zones), len(nodes), len(code)]
    values = head + [v for o in objects + zones for v in o] + [v for nd in nodes for v in nd]
    data = struct.pack(">%dh" % len(head), *head) + bytes(tiles)
    return data + struct.pack(">%dh" % (len(values) - len(head)), *values[len(head):]) + code


def main():
    os.makedirs(OUT, exist_ok=True)
    # the splash sheets, then the title art: a plain box that covers the screen
    pack("4", [sheet([(1, 200, 100)]), sheet([(1, 240, 120), (1, 240, 120)]),
               sheet([(1, 400, 242)], 0x16304F)])
    # sound ids 0-4 are effects, 5 on music
    pack("1", [wav(200) for i in range(46)])
    pack("5", [sheet([(1, 400, 240)] * 4, 0x16304F), sheet([(1, 400, 240)] * 4, 0x16304F),
               sheet([(2, 40, 40)] * 40), sheet([(2, 110, 50)] * 60)])
    pack("2", [sheet([(96, 8, 12)]), struct.pack(">96h", *range(96))])
    pack("7", [sheet([(2, 32, 32)] * 8)] * 6 + [sheet([(6, 48, 48)] * 40)])
    pack("en", [texts()])
    pack("3", [level(n) for n in range(10)] + [sheet([(4, 16, 24)] * 8)])


if __name__ == "__main__":
    main()
