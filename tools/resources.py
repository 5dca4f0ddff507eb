#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources, in the forms the loaders read.

Not run by the build: the files it writes are committed. Run it again after changing this file.
Text entries live in tools/text.txt, one entry per line, in index order.
"""
import math, os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(width, height, pixel):
    """An RGBA PNG; pixel(x, y) gives (r, g, b, a)."""
    raw = b"".join(b"\0" + bytes(c for x in range(width) for c in pixel(x, y)) for y in range(height))
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# 3 x 5 glyphs for codes 32..96, each five rows of three columns
GLYPHS = """
... ... ... ... ...|.#. .#. .#. ... .#.|#.# #.# ... ... ...|#.# ### #.# ### #.#|.## #.. .#. ..# ##.
#.# ..# .#. #.. #.#|.#. #.# .#. #.# .##|.#. .#. ... ... ...|..# .#. .#. .#. ..#|#.. .#. .#. .#. #..
... #.# .#. #.# ...|... .#. ### .#. ...|... ... ... .#. #..|... ... ### ... ...|... ... ... ... .#.
..# ..# .#. #.. #..|### #.# #.# #.# ###|.#. ##. .#. .#. ###|### ..# ### #.. ###|### ..# .## ..# ###
#.# #.# ### ..# ..#|### #.. ### ..# ###|### #.. ### #.# ###|### ..# ..# .#. .#.|### #.# ### #.# ###
### #.# ### ..# ###|... .#. ... .#. ...|... .#. ... .#. #..|..# .#. #.. .#. ..#|... ### ... ### ...
#.. .#. ..# .#. #..|### ..# .## ... .#.|.#. #.# ### #.. .##|.#. #.# ### #.# #.#|##. #.# ##. #.# ##.
.## #.. #.. #.. .##|##. #.# #.# #.# ##.|### #.. ##. #.. ###|### #.. ##. #.. #..|.## #.. #.# #.# .##
#.# #.# ### #.# #.#|### .#. .#. .#. ###|..# ..# ..# #.# .#.|#.# #.# ##. #.# #.#|#.. #.. #.. #.. ###
#.# ### ### #.# #.#|##. #.# #.# #.# #.#|.#. #.# #.# #.# .#.|##. #.# ##. #.. #..|.#. #.# #.# ##. .##
##. #.# ##. #.# #.#|.## #.. .#. ..# ##.|### .#. .#. .#. .#.|#.# #.# #.# #.# ###|#.# #.# #.# #.# .#.
#.# #.# ### ### #.#|#.# #.# .#. #.# #.#|#.# #.# .#. .#. .#.|### ..# .#. #.. ###|##. #.. #.. #.. ##.
#.. #.. .#. ..# ..#|.## ..# ..# ..# .##|.#. #.# ... ... ...|... ... ... ... ###|#.. .#. ... ... ...
"""


def font():
    glyphs = [g.split() for line in GLYPHS.split("\n") if line for g in line.split("|")]
    assert len(glyphs) == 65
    plain, highlight = (255, 255, 255, 255), (255, 200, 40, 255)
    def pixel(x, y):
        cell = y // 8 * 13 + x // 4
        gx, gy = x % 4, y % 8 - 1
        if gx < 3 and 0 <= gy < 5 and glyphs[cell % 65][gy][gx] == "#":
            return plain if cell < 65 else highlight
        return (0, 0, 0, 0)
    return png(52, 80, pixel)


def text_table():
    entries = open(os.path.join(HERE, "text.txt"), encoding="ascii").read().split("\n")[:120]
    assert len(entries) == 120
    table, body = b"", b""
    for entry in entries:
        table += struct.pack(">H", 3 + 240 + len(body))
        body += struct.pack(">H", len(entry)) + entry.encode("ascii")
    block = table + body
    return struct.pack(">HB", len(block), 0) + block


# 12-bit colours 0x0RGB; index 0 is transparent in sprites
PALETTE = [0x000, 0xFFF, 0xF22, 0x2E2, 0x44F, 0xFF2, 0x2FF, 0xF2F,
           0xF82, 0x888, 0x333, 0x013, 0x024, 0x642, 0x575, 0xCCC]
BOX = {}  # sprite id -> (width, height, colour)
for ids, size, colour in (
        ((0, 1, 12, 13), (10, 10), 1), ((2, 3, 4), (10, 10), 1), ((5, 6), (8, 8), 6),
        ((7, 8, 9), (6, 6), 15), ((10,), (16, 16), 4), ((11,), (3, 4), 8),
        (range(14, 24), (12, 12), 2), ((24,), (20, 16), 7), ((25, 26, 27, 28), (6, 6), 5),
        ((29, 30), (6, 6), 9), ((31, 32), (12, 12), 9), ((33,), (12, 12), 2), ((34,), (24, 16), 7),
        ((35, 36, 37, 57, 69), (10, 10), 14), ((38,), (8, 8), 2), ((39, 40, 48), (3, 6), 6),
        (range(41, 47), (4, 4), 8), ((47,), (3, 3), 8), (range(49, 57), (4, 4), 8),
        ((58, 59, 60, 62, 63, 68), (16, 16), 3), ((61, 70), (8, 8), 4), (range(64, 68), (8, 8), 3),
        (range(71, 76), (12, 12), 8)):
    for i in ids:
        BOX[i] = size + (colour,)


def sprites():
    data = b""
    for i in range(76):
        w, h, colour = BOX[i]
        data += bytes((1, w, h, w // 2, h // 2)) + bytes([colour]) * (w * h)
    return data


WALL = 60
TILE_COLOURS = {0: 11, 1: 12, 2: 10, 3: 14, WALL: 13}
for t in range(103, 114):
    TILE_COLOURS[t] = 13


def tiles():
    return b"".join(bytes([TILE_COLOURS.get(t, 12)]) * 64 for t in range(179))


def tile_map(log_w, log_h, tile):
    w, h = 1 << log_w, 1 << log_h
    return bytes((log_w, log_h)) + b"".join(struct.pack(">H", tile(x, y)) for y in range(h) for x in range(w))


def shooter_map(x, y):
    # Dark space in bands of eight rows, so the scrolling shows
    return (y // 8 + x // 8) % 2


def driving_map(x, y):
    # A walled field of 64 x 64 tiles; a few blocks of the other wall tiles stand inside
    if x < 2 or y < 2 or x > 61 or y > 61:
        return WALL
    if 14 <= y <= 15 and (4 <= x <= 9 or 54 <= x <= 59):
        return 103 + x % 11
    return 2


def tune(notes):
    """A ringing tone in the Smart Messaging form: one pattern of notes (value, duration)."""
    bits = "00000010" + "0100101" + "0" + "0011101" + "001" + "0000"  # command, sound, basic, no title
    bits += "00000001" + "000" + "00" + "0000" + format(len(notes) + 1, "08b")
    bits += "100" + "10011"  # tempo
    for value, duration in notes:
        bits += "001" + format(value, "04b") + format(duration, "03b") + "00"
    bits += "0" * (-len(bits) % 8) + "00000000"
    return bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))


def level_record(index):
    objs = LEVELS[index % 12] if index < 12 else BONUS[index % 2]
    head = b""
    if index % 2:
        # Driving: the car sits 56 px right of and 117 px below (startX, startY), placed so its start
        # heading (up, up-right on 7 and 9, up-left on 11) reaches the exit band along the top
        head = struct.pack(">6h", {7: 4, 9: 4, 11: 396}.get(index % 12, 200), 353, 24, 464, 24, 40)
    body = bytes([len(objs)])
    for obj in objs:
        body += bytes([obj[0]]) + struct.pack(">%dh" % (len(obj) - 1), *obj[1:])
    return head + body


# Shooter objects: the player starts at world y 2024 and scrolls up to the exit at y 0. See
# ../shared/resources.md for the shorts each type reads.
SHOOTER = {
    0: [(0, 94, 1850, 0), (19, 1780), (1, 0, 1650, 1, 0), (26, 3, 1500, 0), (2, 0, 1350, 1, 1),
        (19, 1200), (5, 4, 1050, 1, 0, 4), (26, 2, 900, 2), (4, 1600, 0, 0, 2)],
    2: [(3, 0, 1800, 1, 2), (19, 1700), (6, 3, 1500, 4), (7, 4, 1300, 1, 1), (8, 4, 1100, 2, 0, 3),
        (13, 2, 500)],
    4: [(9, 1800, 60, 1), (11, 60, 1600, 0), (12, 150, 1580, 0), (19, 1500), (1, 0, 1300, 1, 3),
        (14, 0, 400)],
    6: [(0, 120, 1800, 0), (2, 0, 1600, 1, 2), (5, 3, 1400, 0, 0, 1), (19, 1300), (26, 4, 1100, 0)],
    8: [(4, 1800, 1, 0, 1), (6, 2, 1600, 3), (7, 2, 1400, 0, 4), (19, 1300), (8, 3, 1100, 5, 0, 2)],
    10: [(11, 90, 1800, 0), (12, 60, 1780, 0), (3, 0, 1600, 1, 0), (19, 1500), (13, 3, 700)],
}
DRIVING = [(25, 264, 300, 0), (15, 40, 150, 0, 20), (16, 480, 250, 24, 40)]
LEVELS = {i: SHOOTER.get(i, DRIVING) for i in range(12)}
BONUS = {0: [(19, 1800), (19, 1600), (1, 0, 1500, 1, 0), (19, 1400), (26, 3, 1200, 0)], 1: DRIVING}


def main():
    os.makedirs(OUT, exist_ok=True)
    write("png", png(128, 200, lambda x, y: (20, 30, 90, 255)))
    write("f", font())
    write("x", text_table())
    write("s", sprites())
    write("p", b"".join(struct.pack(">H", c) for c in PALETTE + [0] * (256 - len(PALETTE))))
    write("~", b"".join(struct.pack(">H", min(65535, round(math.sin(i * 2 * math.pi / 1024) * 65536)))
                        for i in range(256)))
    write("t", tiles())
    for i in range(6):
        write(str(i), tune([((i + n) % 12 + 1, 2 + n % 3) for n in range(8)]))
    records = [level_record(i) for i in range(24)]
    offsets, at = [], 0
    for record in records:
        offsets.append(at)
        at += len(record)
    write("dat", struct.pack(">24h", *offsets) + b"".join(records))
    for name in ("0", "4", "8"):
        write("m" + name, tile_map(6, 7, shooter_map))
    for name in ("1", "3", "5", "7", "9", "b"):
        write("m" + name, tile_map(6, 6, driving_map))


main()
