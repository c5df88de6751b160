#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources:

- images.pak0/1 and imagesData0/1: blank placeholder PNGs, each of the size the code reads;
- data.pak0: the 168 animations;
- strings: the texts of tools/strings.txt as readUTF records;
- level0, level1: the campaign's levels (see LEVELS below).

Run it from anywhere: python3 tools/mkdata.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


# ---------------------------------------------------------------- images

def png(w, h, rgba_at):
    raw = b"".join(b"\0" + b"".join(struct.pack("BBBB", *rgba_at(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def flat(w, h, color, cell=0):
    """A flat colour with a darker outline round the image, or round each cell of a sheet."""
    r, g, b = color >> 16, (color >> 8) & 0xff, color & 0xff

    def at(x, y):
        cw, ch = (cell or w), (cell or h)
        if x % cw in (0, cw - 1) or y % ch in (0, ch - 1):
            return (r // 2, g // 2, b // 2, 255)
        return (r, g, b, 255)
    return png(w, h, at)


MINIMAP_COLORS = [
    0x625636, 0x5c5a36, 0x5a634d, 0x565f4d, 0x5a6755, 0x5d6753, 0x586a58, 0x556d5d, 0x696347, 0x625b3e,
    0x615e42, 0x656248, 0x3f746d, 0x3c7973, 0x3d6f68, 0x3a736c, 0x452115, 0x5b2212, 0x4e3a25, 0x4c3321,
    0x513d26, 0x493521, 0x4f3d26, 0x4e3b25, 0x48321f, 0x442d1c, 0x46311f, 0x442e1d, 0x594a2e, 0x56482d,
    0x56462c, 0x56462c, 0x2b5414, 0x385e1f, 0x434f23, 0x3f5021, 0x425123, 0x38511d, 0x404e21, 0x445024,
    0x3d4f1f, 0x314c19, 0x34501a, 0x364d1c, 0x51572d, 0x4c5028, 0x4b4e28, 0x474c25,
]


def tiles():
    def at(x, y):
        t = (y // 16) * 8 + x // 16
        c = MINIMAP_COLORS[t] if t < len(MINIMAP_COLORS) else 0x000000
        return (c >> 16, (c >> 8) & 0xff, c & 0xff, 255)
    return png(128, 128, at)


# (id, width, height, colour, cell) of bank 0 (ids 0..63) and bank 1 (ids 1000..1049)
BANK0 = {
    0: (8, 8, 0xc0c0c0), 1: (32, 16, 0x604020), 2: (325, 13, 0xd0a040, 13), 3: (180, 360, 0x806040, 36),
    4: (240, 14, 0x302010), 5: (52, 56, 0x503828), 6: (240, 320, 0x201810), 7: (180, 72, 0x705030, 36),
    8: (240, 239, 0x403020), 9: (42, 17, 0xa08040, 14), 10: (240, 100, 0x403020), 11: (16, 176, 0xffffff, 16),
    12: (16, 16, 0xffff80), 13: (16, 16, 0x80ff80), 14: (48, 48, 0x800000), 15: (48, 16, 0xc04040, 16),
    16: (80, 20, 0xffffff, 10), 25: (200, 80, 0x806020), 26: (64, 64, 0x408040, 16), 34: (16, 16, 0x806020),
    35: (64, 64, 0x804040, 16), 36: (176, 208, 0x403020), 37: (120, 239, 0x302418), 38: (6, 8, 0xffff00),
    39: (36, 36, 0x800000), 40: (60, 8, 0xffffff, 6), 41: (16, 16, 0x4040ff), 42: (80, 16, 0x4040ff, 16),
    43: (240, 239, 0x101040), 44: (240, 20, 0x504030), 45: (160, 18, 0x504030), 53: (128, 64, 0x606060, 16),
    54: (48, 16, 0xe0c000, 16), 55: (30, 19, 0xc0c0c0, 15), 56: (31, 13, 0x202020), 57: (240, 14, 0x302010),
    59: (240, 17, 0x302010), 60: (120, 50, 0x403020), 61: (128, 16, 0x277f7f, 16), 62: (64, 64, 0x3070a0, 16),
    63: (128, 176, 0x406030, 16),
}
for i in range(8):
    BANK0[17 + i] = (64, 64, 0x3050c0 if i < 4 else 0xc03030, 16)
for i in range(7):
    BANK0[27 + i] = (48, 48, 0xff4000)
    BANK0[46 + i] = (64, 64, 0xc09030, 16)
BANK1 = {0: (240, 239, 0x405020), 1: (240, 239, 0x504020), 2: (240, 239, 0x204050), 3: (240, 239, 0x403030),
         4: (40, 40, 0xffffff, 20), 49: (48, 48, 0x505050)}
for t in range(44):
    BANK1[5 + t] = (48, 48, 0x3050c0 if t < 4 or 15 <= t <= 28 or t == 42 else 0xc03030 if t < 8 or t >= 29
                    else 0xc09030)


def write_bank(bank, images, count):
    pak, index = b"", b""
    for i in range(count):
        if i == 58 and bank == 0:
            data = tiles()
        else:
            spec = images[i]
            data = flat(spec[0], spec[1], spec[2], spec[3] if len(spec) > 3 else 0)
        index += struct.pack(">ii", len(pak), len(data))
        pak += data
    with open(os.path.join(OUT, "images.pak%d" % bank), "wb") as f:
        f.write(pak)
    with open(os.path.join(OUT, "imagesData%d" % bank), "wb") as f:
        f.write(bytes([count * 2]) + index)


# ---------------------------------------------------------------- animations

def anim(center, frames, size=None):
    """frames: (delay, shiftX, shiftY, [(x, y, w, h, posX, posY), ...]) each."""
    data = bytes([len(frames), center[0], center[1]])
    for delay, sx, sy, pieces in frames:
        data += struct.pack("bbbb", len(pieces), delay, sx, sy)
        for p in pieces:
            data += struct.pack("BBBBbb", *p)
    if size is not None:
        assert len(data) <= size
        data += bytes(size - len(data))
    return data


STEP = [(0, -4), (4, 0), (0, 4), (-4, 0)]  # up, right, down, left: 4 frames of 4 pixels = one cell
FIXED = {80: 0x1D7, 82: 0x135, 158: 0x137, 163: 0x33B}


def animations():
    result = []
    for hero in range(8):
        for d in range(4):
            result.append(anim((8, 12), [(6, 0, 0, [(d * 16, f * 16, 16, 16, 0, 0)]) for f in range(4)]))
        for d in range(4):
            result.append(anim((8, 12), [(2, STEP[d][0], STEP[d][1], [(d * 16, f * 16, 16, 16, 0, 0)])
                                         for f in range(4)]))
    for neutral in range(7):
        result.append(anim((8, 12), [(6, 0, 0, [(0, f * 16, 16, 16, 0, 0)]) for f in range(4)]))
    for unit in range(44):
        result.append(anim((24, 44), [(6, 0, 0, [(0, 0, 48, 48, 0, 0)]) for f in range(2)]))
        result.append(anim((24, 44), [(3, 0, 0, [(0, 0, 48, 48, 0, -4 * (f % 2))]) for f in range(4)]))
    result.append(anim((24, 20), [(10, 0, 0, [(0, 0, 48, 24, 0, 0)])]))           # 159 dead
    # an attack resolves when the attacker's, the hurt and the death animations have all run out, and
    # deals its damage at tick 20 (Battle.battleAttackTick): death and hurt run longer than that
    result.append(anim((24, 44), [(6, 0, 0, [(0, 0, 48, 48, 0, 0)]) for f in range(4)]))  # 160 death
    for hurt in range(4):                                                         # 161..164 hurt
        result.append(anim((24, 40), [(8, 0, 0, [(0, 0, 48, 48, 0, 0)]) for f in range(3)]))
    while len(result) < 168:
        result.append(anim((8, 8), [(5, 0, 0, [(0, 0, 16, 16, 0, 0)])]))
    out = b""
    for i, a in enumerate(result):
        if i in FIXED:
            a = a + bytes(FIXED[i] - len(a))
        assert len(a) == FIXED.get(i, len(a)) and (i in FIXED or len(a) < 256)
        out += bytes([len(a) & 0xff]) + a
    return out


# ---------------------------------------------------------------- strings

def strings():
    texts = {}
    with open(os.path.join(HERE, "strings.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line.strip() or line.startswith("#"):
                continue
            index, text = line.split("\t", 1)
            texts[int(index)] = text.replace(" ", "_")
    out = b""
    for i in range(max(texts) + 1):
        data = texts.get(i, "").encode("utf-8")
        out += struct.pack(">H", len(data)) + data
    return out


# ---------------------------------------------------------------- levels

GRASS, WATER, BLOCKED = 32, 63, 0x80
NONE = 149


def level(width, height, water, walls, nature, layer3, items, armies, triggers):
    tiles = [[GRASS + (x * 7 + y * 3) % 4 for x in range(width)] for y in range(height)]
    for x, y in water:
        tiles[y][x] = WATER | BLOCKED
    for x, y in walls:
        tiles[y][x] |= BLOCKED
    size = {50: (3, 4), 51: (3, 4), 52: (3, 3), 56: (2, 2), 57: (2, 2), 58: (2, 2)}
    for x, y, kind, param, owner in layer3:
        w, h = size.get(kind, (0, 0))
        for j in range(h):
            for i in range(w):
                entrance = kind <= 52 and i == 1 and j == h - 1
                if not entrance:
                    tiles[y + j][x + i] |= BLOCKED
    for x, y, kind in nature:
        tiles[y][x] |= BLOCKED
    out = bytes([1, width, height]) + bytes(t for row in tiles for t in row)
    out += struct.pack("<H", len(nature)) + bytes(v for n in nature for v in n)
    out += bytes([len(layer3)]) + bytes(v for l in layer3 for v in l)
    out += bytes([len(items)]) + bytes(v for i in items for v in i)
    out += bytes([len(armies)])
    for x, y, owner, leader, army_id, visible, units in armies:
        out += bytes([x, y, owner, leader & 0xff, army_id, visible] + [NONE if u < 0 else u + 150 for u in units])
    out += bytes([len(triggers)]) + bytes(v & 0xff for t in triggers for v in t)
    return out


# trigger: (id, type, next, enabled, p1, p2, p3)
LEVELS = [
    level(
        24, 20,
        water=[(x, 12) for x in range(13, 18)] + [(17, 11), (17, 10)],
        walls=[(10, 4), (10, 5), (10, 6), (11, 6)],
        nature=[(4, 12, 2), (5, 15, 3), (16, 2, 4), (22, 8, 5)],
        layer3=[(1, 1, 50, 0, 0), (19, 13, 51, 0, 1), (13, 6, 52, 0, 2), (6, 2, 53, 0, 2), (6, 6, 55, 0, 2),
                (17, 4, 54, 0, 2), (8, 0, 56, 0, 2), (11, 0, 57, 0, 2), (8, 9, 58, 0, 2)],
        items=[(4, 6, 100, 0, 0), (5, 8, 101, 9, 0), (23, 15, 100, 0, 0)],
        armies=[(2, 4, 3, 1, 10, 1, [-1, 42, -1, -1, -1, -1]),
                (2, 5, 0, 1, 1, 1, [15, 0, -1, 23, 26, -1]),
                (20, 16, 4, 1, 20, 1, [-1, 43, -1, -1, -1, -1]),
                (22, 18, 1, 1, 2, 1, [29, 4, -1, -1, -1, -1]),
                (14, 8, 5, 0, 30, 1, [8, 8, -1, 11, -1, -1]),
                (5, 11, 2, 0, 40, 1, [11, 11, -1, -1, -1, -1]),
                (11, 15, 2, 0, 41, 1, [14, 13, 13, -1, -1, -1]),
                (16, 10, 2, 0, 42, 0, [8, -1, -1, -1, -1, -1])],
        triggers=[(1, 0, 2, 1, 1, 0, 0), (2, 5, -1, 1, 66, 0, 0),
                  (3, 4, 4, 1, 0, 20, 0), (4, 7, -1, 1, 0, 0, 0),
                  (5, 4, 6, 1, 1, 10, 0), (6, 8, -1, 1, 0, 0, 0),
                  (7, 1, 8, 1, 12, 9, 0), (8, 9, 9, 1, 10, 0, 0), (9, 6, 10, 1, 42, 0, 0),
                  (10, 5, -1, 1, 67, 8, 0)]),
    level(
        16, 16,
        water=[], walls=[],
        nature=[(8, 8, 2)],
        layer3=[(1, 1, 50, 0, 0), (11, 10, 51, 0, 1), (6, 3, 53, 0, 2)],
        items=[(4, 7, 100, 0, 0)],
        armies=[(2, 4, 3, 1, 10, 1, [-1, 42, -1, -1, -1, -1]),
                (2, 5, 0, 1, 1, 1, [15, 0, -1, 23, -1, -1]),
                (12, 13, 4, 1, 20, 1, [-1, 43, -1, -1, -1, -1]),
                (14, 14, 1, 1, 2, 1, [29, 5, -1, -1, -1, -1])],
        triggers=[(1, 0, 2, 1, 1, 0, 0), (2, 5, -1, 1, 68, 4, 0),
                  (3, 4, 4, 1, 0, 20, 0), (4, 7, -1, 1, 0, 0, 0),
                  (5, 4, 6, 1, 1, 10, 0), (6, 8, -1, 1, 0, 0, 0)]),
]


def main():
    os.makedirs(OUT, exist_ok=True)
    write_bank(0, BANK0, 64)
    write_bank(1, BANK1, 50)
    files = {"data.pak0": animations(), "strings": strings()}
    for i, data in enumerate(LEVELS):
        files["level%d" % i] = data
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
