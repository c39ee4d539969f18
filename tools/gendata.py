#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources/.

Run from the repository root:  python3 tools/gendata.py
Standard library only; the output is the same on every run.

Files: "resmap" (GameCanvas.loadResourceMap), "en" (text table, GameCanvas.loadIdsFile,
sources in tools/texts.txt), "gmg.png" (GameScreen async 3) and one "ur<c>" file per
chunk c the code reads (GameCanvas.readChunk). All multi-byte values are big-endian except
inside the level polygon chunks, which are little-endian (GameCanvas.loadLevel).
"""
import math
import os
import struct
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(TOOLS, '..', 'src', 'main', 'resources')
chunks = {}  # chunk id -> bytes


def ints(values):
    return b''.join(struct.pack('>I', v & 0xFFFFFFFF) for v in values)


def sbytes(values):
    return bytes(v & 255 for v in values)


# ---------------------------------------------------------------- images (plain RGBA PNG)

CLEAR = (0, 0, 0, 0)


def rgb(v):
    return (v >> 16 & 255, v >> 8 & 255, v & 255, 255)


def png(img):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(c for p in row for c in p) for row in img)
    head = struct.pack('>IIBBBBB', len(img[0]), len(img), 8, 6, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', head) + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


def canvas(w, h, color=CLEAR):
    return [[color] * w for _ in range(h)]


def paint(img, inside, color):
    """Sets every pixel whose centre satisfies inside(x, y)."""
    for y, row in enumerate(img):
        for x in range(len(row)):
            if inside(x + .5, y + .5):
                row[x] = color
    return img


def box(x0, y0, x1, y1):
    return lambda x, y: x0 <= x < x1 and y0 <= y < y1


def oval(cx, cy, rx, ry):
    return lambda x, y: ((x - cx) / rx) ** 2 + ((y - cy) / ry) ** 2 <= 1


def ring(cx, cy, rx, ry, width):
    outer, inner = oval(cx, cy, rx, ry), oval(cx, cy, rx - width, ry - width)
    return lambda x, y: outer(x, y) and not inner(x, y)


def art(rows, colors, edge=None):
    """ASCII art, '.' transparent; edge outlines the shape in that colour."""
    img = [[colors.get(ch, CLEAR) for ch in row] for row in rows]
    if edge:
        h, w = len(img), len(img[0])
        solid = [[p[3] != 0 for p in row] for row in img]
        for y in range(h):
            for x in range(w):
                if not solid[y][x] and any(solid[y + dy][x + dx] for dx in (-1, 0, 1) for dy in (-1, 0, 1)
                                           if 0 <= x + dx < w and 0 <= y + dy < h):
                    img[y][x] = rgb(edge)
    return img


WHITE, NAVY, GOLD = 0xFFFFFF, 0x000842, 0xFFD040


def icon(rows):  # soft-key icons, drawn in the bottom corners (GameScreen.paintContent)
    return png(art(rows, {'#': rgb(WHITE)}, NAVY))


def logo(fill, edge):  # start-up logos, centred on white (GameScreen.drawContent)
    img = paint(canvas(96, 32, rgb(edge)), box(2, 2, 94, 30), rgb(fill))
    return png(paint(img, oval(48, 16, 10, 10), rgb(WHITE)))


def title():  # title picture, 128x128
    img = canvas(128, 128, rgb(0x80B0FF))
    paint(img, box(0, 70, 128, 128), rgb(0x2E8B2E))
    paint(img, oval(64, 104, 70, 18), rgb(0x4CAF50))
    paint(img, oval(72, 84, 20, 6), rgb(0x66CC66))
    paint(img, box(72, 50, 73, 84), rgb(WHITE))
    return png(paint(img, lambda x, y: 73 <= x < 73 + 3 * (4 - abs(y - 54)), rgb(0xE02020)))


STAR = ['.....##.....', '.....##.....', '....####....', '############', '.##########.',
        '..########..', '...######...', '...######...', '..###..###..', '..##....##..',
        '.##......##.', '............']


def trophy():  # one per won stage (GameScreen, layout 7 box 0x10000)
    img, gold = canvas(16, 24), rgb(0xE0B000)
    paint(img, lambda x, y: oval(8, 2, 6, 10)(x, y) and y >= 2, gold)
    paint(img, ring(2.5, 6, 2.5, 3.5, 1.2), gold)
    paint(img, ring(13.5, 6, 2.5, 3.5, 1.2), gold)
    paint(img, box(7, 12, 9, 19), gold)
    paint(img, box(4, 19, 12, 21), gold)
    return png(paint(img, box(2, 21, 14, 24), rgb(0x805000)))


def images():
    chunks.update({
        0: logo(0x1E5B20, 0x0A2A0A), 1: logo(0x203070, 0x101838), 2: title(),
        3: icon(['.........', '........#', '.......##', '#.....##.', '##...##..',   # 3: OK / yes
                 '.##.##...', '..###....', '...#.....', '.........']),
        4: icon(['.........', '##.....##', '.##...##.', '..##.##..', '...###...',   # 4: no / off
                 '..##.##..', '.##...##.', '##.....##', '.........']),
        5: icon(['.........', '...#.....', '..##.....', '.########', '#########',   # 5: back / exit
                 '.########', '..##.....', '...#.....', '.........']),
        6: icon(['.........', '#########', '#########', '.........', '#########',   # 6: menu
                 '#########', '.........', '#########', '#########']),
        7: png(art(['..#..', '.###.', '#####'], {'#': rgb(GOLD)})),  # arrow, turned by the code
        9: png(art(['........', '#######.', '.#####..', '..###...', '...#....', '........',
                    '........', '........'], {'#': rgb(WHITE)}, NAVY)),  # "more" marker
        12: png(paint(paint(paint(canvas(48, 12, rgb(0x9999CC)), box(1, 1, 47, 12), rgb(0x000064)),
                            box(5, 2, 6, 11), rgb(WHITE)), box(6, 2, 11, 6), rgb(0xE02020))),  # message tab
        14: png(paint(canvas(12, 12), ring(6, 6, 6, 6, 1.5), rgb(0xFFFF00))),  # current hole ring
        18: png(art(STAR, {'#': rgb(0x606060)})),  # empty star
        20: png(art(STAR, {'#': rgb(0xFFD700)})),  # full star
        43: png(art(['...rrrr', '...rrr.', '...rr..', '...w...', '...w...', '...w...', '..www..'],
                    {'r': rgb(0xFF2020), 'w': rgb(WHITE)})),  # minimap flag, foot at (3, 6)
        46: png(paint(paint(canvas(56, 48), oval(28, 24, 28, 24), rgb(WHITE)),
                      oval(28, 24, 26.5, 22.5), rgb(0x203040))),  # swing dial
        47: png(paint(canvas(8, 8), oval(4, 4, 4, 4), rgb(0xE04040))),
        48: png(paint(canvas(8, 8), oval(4, 4, 4, 4), rgb(0x4040E0))),
        49: png(art(['..####..', '.######.', '########', '########', '########', '########',
                     '.######.', '..####..'], {'#': rgb(WHITE)})),  # ball icon on the dial
        52: trophy(),
    })
    chunks[17] = ints([52])  # image chunk ids of the trophy (GameScreen.loadLayoutImages(7))
    return png(paint(paint(canvas(64, 32, rgb(0x404040)), box(2, 2, 62, 30), rgb(0xC0C0C0)),
                     oval(32, 16, 8, 8), rgb(WHITE)))  # /gmg.png


# ---------------------------------------------------------------- course tables

ROUGH, FAIRWAY, SAND, WATER, HARD, TREES, GOAL, TEE, GREEN, BUSHES, APRON = range(11)

# Chunk 51, decayTable (GameCanvas.stepPhysics, GameCanvas.predictDistance): per region id:
# speed kept per ground contact /256, lie range (low, high) that sets the next shot's power,
# vertical bounce divisor (not 0; bigger is deader), unused.
DECAY = [(150, 50, 80, 3, 0), (192, 85, 100, 2, 0), (64, 30, 60, 8, 0), (128, 50, 50, 2, 0),
         (224, 80, 100, 1, 0), (120, 40, 70, 3, 0), (240, 100, 100, 4, 0), (192, 100, 100, 2, 0),
         (240, 100, 100, 4, 0), (100, 30, 60, 6, 0), (224, 90, 100, 3, 0)]

# 3D ground colours by cell type 0..13 (GameCanvas.drawSlice): 1 = fairway is drawn as the
# stripes 12/13, type 8 green gets checker squares of colour 10, which is also the light green.
NEAR = [0x2E7D32, 0x43A047, 0xE8D8A0, 0x3070D0, 0xB0A890, 0x1E5B20, 0x43A047, 0x43A047,
        0x5CCB5C, 0x2F6A2A, 0x52BC52, 0x2E7D32, 0x4CAF50, 0x43A047]


def mix(color, other, t):
    return sum(round((color >> s & 255) * (1 - t) + (other >> s & 255) * t) << s for s in (16, 8, 0))


def tables():
    chunks[51] = sbytes(sum(DECAY, ()))
    rain = [mix(c, 0x606870, .3) for c in NEAR]
    # groundColorSets: 81 far / 83 near in fair weather, 82 far / 84 near in rain (rainCounter > 0).
    chunks[81] = ints([mix(c, 0x90B8D0, .5) for c in NEAR])
    chunks[82] = ints([mix(c, 0x8088A0, .5) for c in rain])
    chunks[83] = ints(NEAR)
    chunks[84] = ints(rain)
    chunks[85] = ints([0x80B0FF, 0x707890])  # sky: fair, rain
    # Chunk 45: ball colour c = card A level, corner pixels colour c + 5 (GameCanvas).
    chunks[45] = ints([0xFFFFFF, 0xFFFF40, 0xFFA040, 0xFF5050, 0x60FFFF,
                       0xC0C0C0, 0xC0C000, 0xC07000, 0xC02020, 0x30C0C0])
    # Chunk 86: per tree kind trunk from/to, leaves from/to (every channel rising).
    chunks[86] = ints([0x402810, 0x705030, 0x104010, 0x307030, 0x503018, 0x806040, 0x205018,
                       0x50A040, 0x403020, 0x605040, 0x204820, 0x408840])
    # Chunks 87-89: tree shapes, parts {kind (<3 rectangle, else leaf blob), x, y, w, h} with
    # the foot at (128, 240). Kinds 0 and 1 stand on trees (5), kind 2 on bushes (9).
    chunks[87] = sbytes([0, 124, 190, 8, 50, 3, 100, 120, 56, 56])
    chunks[88] = sbytes([1, 125, 170, 6, 70, 3, 104, 100, 48, 48, 3, 108, 150, 40, 40])
    chunks[89] = sbytes([3, 100, 200, 56, 40])
    chunks[50] = sbytes([20, 12, 20, 12, 20, 12])  # dial icon offsets (x, y) for icons 1..3


# ---------------------------------------------------------------- holes

def ov(cx, cy, rx, ry, n=8):
    """Polygon around an ellipse (the game smooths every polygon anyway)."""
    return [(round(cx + rx * math.cos(2 * math.pi * k / n)), round(cy + ry * math.sin(2 * math.pi * k / n)))
            for k in range(n)]


# Raw map units: one height cell is 8 units; a full driver goes about 90, a 7 iron 50,
# a full putt 25 (GameCanvas.computeForces/stepPhysics). Regions later in a list lie on top.
# Map: (par, (maxX, maxY), tee, goal, waypoints, regions, hills (x, y, radius, height steps)).
# Waypoints are where the aim points first on a dogleg (GameCanvas.steerAngle).
HOLES = {
    'pond par 3': (3, (150, 50), (20, 25), (91, 25), [], [
        (FAIRWAY, ov(21, 25, 9, 6)), (WATER, ov(55, 25, 13, 12)), (APRON, ov(90, 25, 15, 11)),
        (GREEN, ov(90, 25, 10, 8)), (SAND, ov(92, 40, 8, 3)), (SAND, ov(106, 16, 3, 6)),
        (TREES, ov(132, 25, 10, 20))],
        [(132, 25, 22, 2), (55, 25, 16, -1)]),
    'straight par 4': (4, (210, 70), (18, 35), (171, 35), [], [
        (FAIRWAY, [(8, 27), (60, 23), (120, 25), (158, 28), (162, 42), (120, 46), (60, 47), (8, 43)]),
        (HARD, [(10, 58), (200, 58), (200, 62), (10, 62)]), (BUSHES, ov(90, 12, 22, 5)),
        (BUSHES, ov(135, 12, 12, 4)), (SAND, ov(112, 44, 9, 4)), (APRON, ov(170, 35, 14, 11)),
        (GREEN, ov(170, 35, 10, 8)), (SAND, ov(172, 49, 9, 3)), (SAND, ov(186, 27, 3, 7))],
        [(90, 8, 25, 2), (60, 62, 30, -1), (120, 35, 20, 1)]),
    'dogleg par 4': (4, (200, 80), (25, 62), (171, 18), [(112, 58)], [
        (FAIRWAY, [(8, 54), (100, 52), (122, 44), (146, 24), (158, 10), (178, 14), (166, 40),
                   (134, 66), (100, 72), (8, 72)]),
        (TREES, [(30, 4), (120, 4), (142, 12), (114, 38), (92, 46), (30, 46)]),
        (APRON, ov(170, 18, 14, 10)), (GREEN, ov(170, 18, 10, 7)), (SAND, ov(186, 28, 4, 8)),
        (SAND, ov(150, 52, 8, 4))],
        [(80, 25, 35, 3), (160, 70, 25, -1)]),
    'double dogleg par 5': (5, (270, 90), (15, 72), (245, 24), [(105, 70), (185, 30)], [
        (FAIRWAY, [(6, 64), (100, 62), (178, 20), (236, 14), (250, 24), (236, 36), (190, 38),
                   (114, 80), (6, 80)]),
        (ROUGH, [(134, 40), (141, 36), (156, 64), (149, 68)]), (WATER, ov(215, 62, 20, 10)),
        (BUSHES, ov(55, 54, 25, 4)), (HARD, [(20, 84), (262, 84), (262, 87), (20, 87)]),
        (TREES, ov(70, 32, 30, 14)), (APRON, ov(244, 24, 14, 10)), (GREEN, ov(244, 24, 10, 7)),
        (SAND, ov(246, 38, 9, 3)), (SAND, ov(259, 14, 4, 6))],
        [(70, 30, 35, 3), (215, 62, 24, -2), (160, 60, 30, 1)]),
    'plateau par 3': (3, (150, 50), (18, 25), (86, 25), [], [
        (FAIRWAY, ov(20, 25, 9, 6)), (FAIRWAY, ov(62, 25, 12, 8)), (BUSHES, ov(50, 8, 12, 4)),
        (BUSHES, ov(50, 42, 12, 4)), (APRON, ov(85, 25, 15, 12)), (GREEN, ov(85, 25, 10, 8)),
        (SAND, ov(70, 25, 3, 8)), (SAND, ov(99, 39, 8, 3)), (SAND, ov(99, 11, 8, 3)),
        (HARD, [(110, 2), (114, 2), (114, 48), (110, 48)]), (TREES, ov(130, 25, 10, 20))],
        [(85, 25, 24, 2), (130, 25, 16, 2)]),
    'lake par 4': (4, (200, 66), (15, 30), (169, 30), [], [
        (FAIRWAY, [(8, 23), (80, 19), (150, 22), (164, 28), (150, 41), (80, 41), (8, 37)]),
        (WATER, [(40, 48), (150, 48), (172, 56), (150, 63), (40, 63), (30, 56)]),
        (TREES, [(30, 2), (176, 2), (176, 11), (30, 11)]), (APRON, ov(168, 30, 13, 10)),
        (GREEN, ov(168, 30, 9, 7)), (SAND, ov(158, 18, 8, 3)), (SAND, ov(184, 38, 3, 6))],
        [(100, 4, 30, 2), (95, 56, 28, -2)]),
}
# Hole ids 1..18: the six maps as drawn, then flipped top to bottom, then flipped left to right.
COURSE = [(name, flip) for flip in ('', 'y', 'x') for name in HOLES]
FLAT = 20  # height cells closer than this to the hole are levelled for putting


def le16(*values):
    return b''.join(struct.pack('<H', v) for v in values)


def hole_chunks(name, flip):
    par, (w, h), tee, goal, waypoints, regions, hills = HOLES[name]

    def f(p):  # flipped copy of a point, still inside 0..w, 0..h
        x, y = p
        assert 0 <= x <= w and 0 <= y <= h, (name, p)
        return (w - x if flip == 'x' else x, h - y if flip == 'y' else y)
    # Polygon chunk (GameCanvas.loadLevel): bounds, objects {n, type, start, 0x88 + absolute
    # points}, waypoints, object count last. Tee (7) and goal (6) are single points.
    objects = regions + [(GOAL, [goal]), (TEE, [tee])]
    data = le16(0, 0, w, h)
    for kind, points in objects:
        points = [f(p) for p in points]
        data += bytes([len(points), kind]) + le16(*points[0])
        data += b''.join(b'\x88' + le16(*p) for p in points[1:])
    data += b''.join(le16(*f(p)) for p in waypoints) + bytes([len(objects)])
    # Height chunk: width, height, then a 4-bit level per 8x8 cell, even cells in the low nibble.
    cols, rows = w // 8 + 2, h // 8 + 2
    gx, gy = f(goal)

    def level(cx, cy):
        steps = 7
        for hx, hy, r, dz in hills:
            hx, hy = f((hx, hy))
            d = math.hypot(cx - hx, cy - hy)
            if d < r:
                steps += round(dz * (1 - d / r))
        return max(0, min(15, steps))
    green = level(gx, gy)
    cells = [green if math.hypot(8 * i + 4 - gx, 8 * j + 4 - gy) < FLAT else level(8 * i + 4, 8 * j + 4)
             for j in range(rows) for i in range(cols)] + [0]
    heights = bytes([cols, rows]) + bytes(cells[k] | cells[k + 1] << 4 for k in range(0, cols * rows, 2))
    return par, data, heights


def holes():
    pars, index = [], []
    for n, (name, flip) in enumerate(COURSE):
        par, data, heights = hole_chunks(name, flip)
        chunks[91 + 2 * n], chunks[92 + 2 * n] = data, heights
        index += [91 + 2 * n, 92 + 2 * n]
        pars.append(par)
    chunks[127] = ints(index)   # polygon and height chunk of each hole id
    chunks[54] = bytes(pars)    # par of each hole id (holePars)


# ---------------------------------------------------------------- stages and items

# Stages 0..11 (levelTable, chunks 55-66) and row 12 (chunk 67, only splits chunk 90).
# Types: 0, 1, 3 stroke play and 2 match play against one rival; 4 team match play and
# 5 team stroke play against three (the first two are the other pair, the third is your
# partner). Rivals are name ids 154+g; their scores relative to par cycle through the pattern.
# Nine-hole stages play holes 1-9: handleState keeps the best front nine when the ninth hole of
# stage 2, 4, 5, 7, 9 or 11 ends.
STAGES = [  # (type, hole ids, rivals, rival pattern)
    (0, [1, 2], [0], [2, 1]),
    (1, [3, 4, 5], [1], [1, 2, 1]),
    (2, [6, 7, 8], [2], [1, 0, 1]),
    (3, [9, 10, 11, 12], [3], [1, 1, 0, 1]),
    (4, [13, 14, 15], [0, 1, 2], [1, 0, 2, 1]),
    (0, list(range(1, 10)), [1], [1, 0, 1, 0, 1, 1, 0]),
    (2, [16, 17, 18, 1], [2], [0, 1, 0, 1]),
    (5, [2, 5, 8, 11], [3, 0, 1], [0, 1, 1, 0, 2]),
    (1, [12, 13, 14, 15, 16, 17], [0], [0, 1, 0, 0, 1]),
    (2, list(range(1, 10)), [1], [0, 0, 1, 0, -1, 1]),
    (4, [3, 6, 9, 12, 15], [2, 3, 0], [0, 1, -1, 0, 1, 0]),
    (5, list(range(1, 19)), [1, 2, 3], [0, 0, 1, -1, 0, 1, 0]),
    (0, [1, 2], [0], [1]),
]
BALL_UP = [2, 5, 8, 10]       # winning these stages upgrades card A (ball), with a hint
CLUBS_UP = [1, 3, 4, 6, 9]    # ... card B (clubs)
REWARDS = {2: [0], 5: [1], 8: [2], 11: [3, 4]}  # reward item ids per stage won
FORMAT = {0: 0, 1: 0, 3: 0, 2: 1, 4: 2, 5: 3}  # stage type -> text 188+n; the final says 193
ITEM_ACTIONS = {19: 0x200000, 20: 0x140000, 21: 0x200000}  # next stage, restart, continue round
# %k% groups (chunks 25+k, GameScreen.getStringBytes): text ids in which %k% is filled in.
PLACEHOLDERS = {0: [25, 39, 279], 1: [233], 2: [34], 3: [233], 6: [41], 7: [40], 8: [237]}


def stages():
    groups, slots = [], []
    for s, (kind, ids, rivals, pattern) in enumerate(STAGES):
        scores = [pattern[(i + 2 * g) % len(pattern)] for g in range(len(rivals)) for i in range(len(ids))]
        chunks[55 + s] = ints([kind, len(ids)] + ids + scores)
        groups += rivals
        ball = 4 if s == 12 else sum(u < s for u in BALL_UP)
        clubs = 5 if s == 12 else sum(u < s for u in CLUBS_UP)
        # stageEquipment: card A level, card B level, then shotStats[0..3], accelX[0..1], accelY[0..1]:
        # better clubs add power, a better ball is pushed less by the wind.
        chunks[68 + s] = ints([ball, clubs, 2 * clubs, 0, 0, 0, 0, 0, 0, ball])
        if s < 12:  # stageInfo: format text, card hint (1 = ball, 5 = clubs), two reward items
            hint = 1 if s in BALL_UP else 5 if s in CLUBS_UP else 0
            slots += [5 if s == 11 else FORMAT[kind], hint] + (REWARDS.get(s, []) + [-1, -1])[:2]
    chunks[90] = ints(groups)
    chunks[24] = sbytes(slots)
    chunks[22] = sbytes([-1 if i == 19 else 4 for i in range(23)])  # %3% text; -1 = stage format
    chunks[23] = ints([ITEM_ACTIONS.get(i, -1) for i in range(23)])  # Select action per item
    for k in range(18):  # every group is read; most stay empty
        chunks[25 + k] = ints(PLACEHOLDERS.get(k, []))
    chunks[11] = ' ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'.encode('utf-16-be')  # name letters


def sounds():  # chunks 128-130: menu music, lost, won; short silent WAV files (Sound type 5)
    data = b'\x80' * 400
    wav = (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt '
           + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(data)) + data)
    for c in (128, 129, 130):
        chunks[c] = wav


# ---------------------------------------------------------------- texts

def text_table():
    """Record count, then per id: byte 0 (empty) or byte 1, length, Latin-1 characters."""
    texts = {}
    for line in open(os.path.join(TOOLS, 'texts.txt'), encoding='utf-8'):
        line = line.rstrip('\n')
        if line and not line.startswith('#'):
            key, text = line.split('\t', 1)
            texts[int(key)] = text.replace('\\n', '\n')
    out = struct.pack('>H', max(texts) + 1)
    for i in range(max(texts) + 1):
        text = texts.get(i)
        out += b'\0' if text is None else b'\1' + struct.pack('>H', len(text)) + text.encode('latin-1')
    return out


# ---------------------------------------------------------------- menus and keys

# Records (GameCanvas.setLayout, GameScreen.drawLayout): word 0 = type << 24 | flags |
# length. Actions are code << 16 | argument (GameScreen.runAction); code 11 also carries the row
# to select in bits 28-31. Soft-key side 1 is also run by Fire; its icon is drawn bottom left.
def T(s): return [0x01000004, s, 0, 0]                     # title (drawn in style 2)
def X(s): return [0x02000004, s, 0, 0]                     # centred text
def R(s, action, kind=0): return [0x03000104 | kind, s, 0, action]  # selectable row
def B(kind, s): return [0x05000004 | kind, s, 0, 0]        # list / text / card box
def S(kind, s): return [0x06000004 | kind, s, 0, 0]        # scrolling text page
def A(right, action): return [0x04000003, right, action]   # left/right arrow
def K(side, s, action): return [0x00000004, s, side, action]  # soft key


def layout(style, *records):  # record count, back-link (set by the game), style, records
    return [len(records), 0, style] + sum(records, [])


BACK = 0x30000
# The options of the main menu go back to it by code 11, which saves them on leaving (code 3 does
# not); in play, the sound and vibration options are layout 1, whose back key returns to the pause.
LAYOUTS = [
    layout(5, K(1, 7, 0x60000), X(1), K(0, 8, 0x70000)),                  # 0 sound on/off
    layout(2, T(12), R(15, 0x50000, 0x1000), R(16, 0x50001, 0x1000), K(1, 4, 0x20000),
           K(0, 5, BACK)),                                                 # 1 options in play
    layout(2, S(0x2000, 132), K(0, 5, BACK)),                              # 2 help pages
    layout(2, T(12), R(15, 0x50000, 0x1000), R(16, 0x50001, 0x1000), R(17, 0x10009),
           R(19, 0x2B0007), R(20, 0x2E0000), R(21, 0x10011), A(0, 0x20000), A(1, 0x20000),
           K(1, 4, 0x20000), K(0, 5, 0x300B0005)),                         # 3 options
    layout(2, S(0x8000, 150), K(0, 5, BACK)),                              # 4 about pages
    layout(4, T(2), R(3, 0x150000), R(11, 0x1000A), R(12, 0x10003), R(13, 0x10002),
           R(14, 0x10004), K(1, 4, 0x20000), K(0, 6, 0x40000)),            # 5 main menu
    [],                                                                    # 6 never opened
    layout(2, T(38), B(0x10000, 38), K(0, 0, 0x10005)),                    # 7 trophies
    layout(4, T(33), B(0x1000, 34), K(1, 4, 0x20000), K(0, 0, 0x10005)),   # 8 clubhouse list
    layout(2, T(37), B(0x20000, 37), K(0, 5, BACK)),                       # 9 statistics
    layout(2, T(39), B(0x800000, 40), B(0x8000, 41), K(0, 0, 0x10005)),    # 10 profile cards
    layout(2, T(35), B(0x2000, 35), K(1, 4, -1), K(0, 5, BACK)),           # 11 item details
    layout(2, T(36), B(0x2000, 36), K(1, 4, 0x210000), K(0, 5, BACK)),     # 12 free play stage
    layout(2, T(-1000), X(-1001), K(1, 9, 0x90000), K(0, 5, BACK)),        # 13 operator menu
    layout(2, T(44), X(-1002), K(1, 4, 0xA0000)),                          # 14 operator info
    layout(2, T(23), R(24, 0x120000, 0x800), K(1, 9, 0x120000), K(0, 5, BACK)),  # 15 name
    layout(0, T(25), S(0x10000, 26), K(1, 4, 0x130000)),                   # 16 welcome
    layout(5, K(1, 7, 0x80000), X(22), K(0, 8, BACK)),                     # 17 erase progress?
    layout(4, R(31, 0xC0007), R(12, 0x10001), R(13, 0x10002), R(11, 0x2B000A),
           R(27, 0x160000), R(18, 0x1D0000), K(0, 5, 0xC0007)),            # 18 pause
    layout(5, K(1, 7, 0x1C0000), X(32), K(0, 8, 0x500B0012)),              # 19 quit round?
    layout(4, T(45), X(48), R(46, 0x1E0000, 0x10000), R(47, 0x1F0000, 0x20000),
           K(0, 5, 0xC0007)),                                              # 20 debug scores
]

# MIDP key code -> input bit (GameCanvas.mapKey/applyKeyState). Digits 1-9 give bits 1-9
# (the key sequences; 5 = 0x20 also continues after out of bounds), * closes the scorecard
# (0x400), 0 changes the shot type (0x800), # pauses (0x2000). Soft key -6 is side 1 (icon
# bottom left), -7 side 0 (icon bottom right).
KEYS = ([(-1, 0x40000), (-2, 0x80000), (-3, 0x10000), (-4, 0x20000), (-5, 0x100000),
         (-6, 0x1000000), (-7, 0x2000000)] + [(48 + d, 1 << d) for d in range(1, 10)]
        + [(42, 0x400), (48, 0x800), (35, 0x2000)])
PACKAGES, CHUNK_COUNT = 6, 131


def resmap():
    """GameCanvas.loadResourceMap: packages all "no file", chunks all standalone ur<c>."""
    out = bytes([0, PACKAGES]) + struct.pack('>I', CHUNK_COUNT) + b'en'
    out += (b'\xff' + bytes(8)) * PACKAGES
    out += b''.join(b'\xff' + struct.pack('>II', 0, len(chunks.get(c, b''))) for c in range(CHUNK_COUNT))
    out += bytes([len(KEYS)]) + b''.join(struct.pack('>hI', code, bit) for code, bit in KEYS)
    out += bytes([len(LAYOUTS)]) + b''.join(ints([len(words)] + words) for words in LAYOUTS)
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    for name in os.listdir(OUT):
        if name.startswith('ur'):
            os.remove(os.path.join(OUT, name))
    files = {'gmg.png': images()}
    tables()
    holes()
    stages()
    sounds()
    files['en'] = text_table()
    files['resmap'] = resmap()
    files.update(('ur%d' % c, data) for c, data in chunks.items())
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('%d files, chunks %s' % (len(files), sorted(chunks)))


if __name__ == '__main__':
    main()
