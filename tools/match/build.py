#!/usr/bin/env python3
"""Writes the match resources (placeholder art, working data) into src/main/resources.
Formats as ActionTable.loadStage and Sprite.loadSprite read them. Run from the repository root."""
import math, os, struct, sys

sys.path.insert(0, os.path.join(os.path.dirname(__file__), '..'))
from png import png

OUT = 'src/main/resources/'
W, H = 24, 28                      # body frame; the ground point is pixel (12, 25)

def spr(name, frames):
    """frames: lists of pieces (srcX, srcY, w, h, ox, oy), all on one sheet image ('b' chunks)."""
    pieces = [p for f in frames for p in f]
    def chunk(t, d):
        return t + struct.pack('<H', len(d)) + d
    d = b'SPR\0' + chunk(b'HD', struct.pack('<HHB', len(frames), 0, 1))
    d += chunk(b'FR', bytes(len(f) for f in frames))
    d += chunk(b'Sb', b''.join(bytes(p[:2]) for p in pieces))
    d += chunk(b'Db', b''.join(bytes((p[2] << 1, p[3] << 1)) for p in pieces))
    d += chunk(b'Ob', b''.join(struct.pack('bb', p[4], p[5]) for p in pieces))
    open(OUT + name, 'wb').write(d)

def canvas(w, h):
    return [[0] * w for _ in range(h)]

def rect(g, x, y, w, h, c, ox=0, oy=0):
    for j in range(max(0, y), min(len(g) - oy, y + h)):
        for i in range(max(0, x), min(len(g[0]) - ox, x + w)):
            g[oy + j][ox + i] = c

def strip(name, cells, cw, ch, pal):
    """One frame per cell, side by side: cells are drawing functions taking (grid, ox)."""
    g = canvas(cw * len(cells), ch)
    for i, cell in enumerate(cells):
        cell(g, i * cw)
    png(OUT + name[:-4] + '.png', g, pal)
    spr(name, [[(i * cw, 0, cw, ch, 0, 0)] for i in range(len(cells))])

# Kit slots (ActionTable.buildKitTable): 1-3 shirt, 4-6 shorts, 7-9 socks, 10-12 keeper shirt,
# 13-15 keeper shorts, 16-24 skin, 25 black, 28-30 dark grey. The PLTE is replaced per side.
KIT_PAL = [0, 0xC00000, 0x900000, 0x700000, 0xFFFFFF, 0xD0D0D0, 0xB0B0B0, 0xC00000, 0x900000,
           0x700000, 0x20A020, 0x108010, 0x006000, 0x202020, 0x101010, 0x000000] + [0xC49A78] * 9 + \
          [0, 0x394C43, 0x3A6822, 0x222222, 0x222222, 0x222222]
SHIRT, SHORTS, SOCKS, GK_SHIRT, GK_SHORTS, SKIN, BLACK, HAIR = 1, 4, 7, 10, 13, 16, 25, 28

def body(g, ox, oy, pose, d, keeper):
    """Draws one body frame: d is the direction 0..7 (heading / 32; 0 screen right, 2 down)."""
    fx = round(math.cos(d * math.pi / 4))
    fy = round(math.sin(d * math.pi / 4))
    shirt, shorts = (GK_SHIRT, GK_SHORTS) if keeper else (SHIRT, SHORTS)
    def r(x, y, w, h, c):
        rect(g, x, y, w, h, c, ox, oy)
    if pose in ('slide', 'down', 'dive'):
        # lying along the screen x axis; the feet lead in a slide, the head in a fall or dive
        head = 1 if (fx > 0) == (pose == 'slide') else 17
        r(head, 18, 6, 6, SKIN); r(head, 18, 6, 2, HAIR)
        body_x = 7 if head == 1 else 5
        r(body_x, 19, 12, 5, shirt); r(body_x, 23, 12, 1, shirt + 1)
        legs_x = 19 if head == 1 else 0
        r(legs_x, 20, 5, 3, SOCKS); r(legs_x + (4 if head == 1 else 0), 20, 1, 3, BLACK)
        if pose == 'dive':
            r(head + (6 if head == 1 else -4), 17, 4, 2, shorts + 2)   # gloves ahead of the head
        return
    lean = {'kick': -fx, 'lean': 2 * fx}.get(pose, 0)
    hy = 5 if pose == 'lean' else 3
    r(9 + fx + lean, hy, 6, 6, SKIN)
    if fy < 0:
        r(9 + fx + lean, hy, 6, 5, HAIR)                               # seen from behind
    else:
        r(9 + fx + lean, hy, 6, 2, HAIR)
        if fy > 0 or fx != 0:
            r(11 + 2 * fx + lean, hy + 3, 1, 1, BLACK); r(13 + 2 * fx + lean, hy + 3, 1, 1, BLACK)
    r(7 + lean, 9, 10, 9, shirt); r(7 + lean + (0 if fx > 0 else 8), 10, 2, 8, shirt + 1)
    arm = 2 if pose in ('arms', 'throw') else 10
    r(5 + lean, arm, 2, 6, SKIN); r(17 + lean, arm, 2, 6, SKIN)
    if pose == 'hold':
        r(8, 13, 8, 2, SKIN)                                           # arms round the ball
    if keeper:
        r(5 + lean, arm + 5, 2, 2, shorts + 2); r(17 + lean, arm + 5, 2, 2, shorts + 2)
    r(8 + lean, 18, 8, 3, shorts)

# Poses per set in sheet-row order; frame id = pose * 8 + direction.
SETS = {'of': ['stand', 'runA', 'runB', 'kick', 'slide', 'arms', 'down', 'lean'],
        'gk': ['stand', 'runA', 'runB', 'dive', 'hold', 'throw', 'kick'],
        'dg': ['stand', 'runA', 'runB']}
LEGS = {'stand': 0, 'runA': 1, 'runB': 2, 'kick': 3, 'arms': 0, 'lean': 0, 'hold': 0, 'throw': 0}

for s, poses in SETS.items():
    g = canvas(8 * W, len(poses) * H)
    for p, pose in enumerate(poses):
        for d in range(8):
            body(g, d * W, p * H, pose, d, s == 'gk')
    png(OUT + s + '.png', g, KIT_PAL)
    spr(s + '.spr', [[(d * W, p * H, W, H, 0, 0)] for p in range(len(poses)) for d in range(8)])
    # leg frame per body frame; the table length means "no leg overlay"
    n = len(poses) * 8
    open(OUT + s + 'l', 'wb').write(b''.join(struct.pack('<h', LEGS.get(pose, n))
                                             for pose in poses for d in range(8)))

def legs(g, ox, f, c_sock, c_skin):
    # (x of the left leg, x of the right leg, lift of the right foot) per leg frame
    lx, rx, lift = [(9, 13, 0), (7, 15, 0), (10, 12, 0), (8, 15, 3)][f]
    for x, up in ((lx, 0), (rx, lift)):
        if c_skin:
            rect(g, x, 21 - up, 2, 1, c_skin, ox)
        if c_sock:
            rect(g, x, 22 - up, 2, 3, c_sock, ox); rect(g, x, 25 - up, 2, 1, BLACK, ox)

strip('legs_medium.spr', [lambda g, ox, f=f: legs(g, ox, f, SOCKS, 0) for f in range(4)], W, H, KIT_PAL)
strip('legskin_medium.spr', [lambda g, ox, f=f: legs(g, ox, f, 0, SKIN) for f in range(4)], W, H, KIT_PAL)

# players.anim: format 2, flags 5 (1-byte frame ids, one frame count per entry, no extra block).
# (set 0 dg / 1 of / 2 gk, loop, ticks per frame, poses); ids as in the ActorScript contract.
ANIMS = [(1, 1, 4, ['stand']), (1, 1, 2, ['runA', 'stand', 'runB', 'stand']),
         (1, 0, 2, ['lean', 'kick', 'kick', 'stand']), (1, 0, 2, ['lean', 'slide', 'slide', 'slide', 'slide', 'slide']),
         (1, 1, 4, ['arms', 'stand']), (1, 1, 8, ['lean']), (1, 0, 3, ['arms', 'arms', 'lean', 'stand']),
         (1, 0, 3, ['arms', 'lean', 'lean']), (1, 0, 2, ['runA', 'lean', 'runB', 'lean']),
         (1, 0, 4, ['down', 'down', 'down', 'down', 'lean', 'stand']),
         (2, 1, 4, ['stand']), (2, 1, 2, ['runA', 'stand', 'runB', 'stand']),
         (2, 0, 2, ['stand', 'dive', 'dive', 'dive', 'dive', 'dive']), (2, 1, 4, ['hold']),
         (2, 0, 3, ['hold', 'throw', 'kick', 'stand']), (1, 1, 2, ['runA', 'stand', 'runB', 'stand']),
         (0, 1, 3, ['runA', 'stand', 'runB', 'stand'])]
NAMES = ['dg', 'of', 'gk']
body_data = []
for st, loop, ticks, poses in ANIMS:
    e = struct.pack('<bbbbbbH', -1, st, loop, 0, 0, ticks, len(poses))
    for d in range(8):
        e += bytes([d] + [SETS[NAMES[st]].index(p) * 8 + d for p in poses])
    body_data.append(e)
offsets, pos = b'', 0
for e in body_data:
    offsets += struct.pack('<H', pos); pos += len(e)
open(OUT + 'players.anim', 'wb').write(b'ANM\x02\x05' + struct.pack('<HH', len(ANIMS), 0) + offsets
                                       + b'\0\0' + b''.join(body_data))

# Ball offsets (pitch units) for the frames that carry the ball: at the feet while dribbling,
# in the hands or over the head for the keeper and the throw-in.
def ball_data(name, recs):
    out = b''
    for s, pose, reach, dz in recs:
        for d in range(8):
            a = d * math.pi / 4     # heading 32 * d: x along sin, y along cos
            out += struct.pack('<Hhhh', SETS[s].index(pose) * 8 + d, round(reach * math.sin(a)),
                               round(reach * math.cos(a)), dz)
    open(OUT + name, 'wb').write(struct.pack('<I', len(out) // 8) + out)

ball_data('ball_data_outfield.bin', [('of', 'stand', 280, 0), ('of', 'runA', 330, 0),
                                     ('of', 'runB', 380, 0), ('of', 'arms', 0, 650)])
ball_data('ball_data_goalkeeper.bin', [('gk', 'hold', 120, 300), ('gk', 'throw', -60, 650)])
ball_data('ball_data_common.bin', [])

# Pointer arrows: 6 frames (0 above the unit, 1 left edge, 2 top, 3 right, 4 marked unit,
# 5 right and top), 4 colours, 6 palette rows (0 active, 1/5 blink, 2 target, 3 offside, 4 selected).
def arrow(g, ox, kind):
    for i in range(10):
        if kind == 0:
            rect(g, 1 + i, i, 18 - 2 * i, 1, 1 if i else 2, ox)
        elif kind in (1, 3):
            x = i if kind == 1 else 19 - i
            rect(g, x, 6 - i // 2, 1, 2 * (i // 2) + 1, 1, ox)
        elif kind == 2:
            rect(g, 10 - i, 1 + i, 2 * i, 1, 1, ox)
        elif kind == 5:
            rect(g, 19 - i, i, i + 1, 1, 1, ox)
    if kind == 4:
        rect(g, 8, 0, 4, 12, 1, ox); rect(g, 4, 4, 12, 4, 1, ox); rect(g, 9, 1, 2, 10, 3, ox)

strip('pointers_new.spr', [lambda g, ox, k=k: arrow(g, ox, k) for k in range(6)], 20, 12,
      [0, 0xFFFFFF, 0, 0xFFFFFF])
rows = [(0xF8F800, 0x000000, 0xFFFFFF), (0xFFFFFF, 0x000000, 0xF8F800), (0x00C0FF, 0x000000, 0xFFFFFF),
        (0xF02020, 0x000000, 0xFFFFFF), (0xFF9000, 0x000000, 0xFFFFFF), (0xB0B000, 0x000000, 0xFFFFFF)]
open(OUT + 'pointers_newpal.bin', 'wb').write(b'PAL\0' + struct.pack('<HH', 12, len(rows)) + b''.join(
    b'\0\0\0' + b''.join(struct.pack('>I', c)[1:] for c in r) for r in rows))

# HUD cards: 0 blank, 1 yellow, 2 red, 3 injury cross, 4 two yellows, 5 captain, 6 star.
CARD_PAL = [0, 0xFFFFFF, 0xF8E000, 0xE01010, 0x202020]
def card(g, ox, k):
    c = [1, 2, 3, 1, 2, 1, 2][k]
    rect(g, 1, 0, 5, 8, 4, ox); rect(g, 2, 1, 3, 6, c, ox)
    if k == 3:
        rect(g, 3, 2, 1, 4, 3, ox); rect(g, 2, 3, 3, 2, 3, ox)
    if k == 4:
        rect(g, 0, 1, 4, 7, 2, ox)
    if k in (5, 6):
        rect(g, 3, 2, 1, 4, 4, ox)
strip('mcards.spr', [lambda g, ox, k=k: card(g, ox, k) for k in range(7)], 7, 8, CARD_PAL)

# Penalty tally: 0 not yet taken, 1 taken and missed, 2 scored.
def tally(g, ox, k):
    c = [1, 2, 3][k]
    rect(g, 2, 0, 6, 10, 4, ox); rect(g, 0, 2, 10, 6, 4, ox); rect(g, 2, 1, 6, 8, c, ox); rect(g, 1, 2, 8, 6, c, ox)
strip('penalties.spr', [lambda g, ox, k=k: tally(g, ox, k) for k in range(3)], 10, 10,
      [0, 0x808080, 0xE01010, 0x10C010, 0x000000])

# Nets: frames 0/1 are the upper and lower halves of the goal at y = 0, frames 2/3 those at
# y = 32015 (mirrored). Corners are projected posts, crossbar and net back relative to the frame's
# top-left (163, 97): posts (204,124)/(189,160), bar 25 px up, back 921 units behind, 412 high.
NW, NH, SPLIT = 44, 66, 36
HULL = [(41, 2), (41, 27), (26, 63), (4, 63), (4, 48), (21, 12)]
def goal(g, ox, mirror):
    def put(x, y, c):
        g[y][ox + (NW - 1 - x if mirror else x)] = c
    def line(a, b, c):
        n = max(abs(b[0] - a[0]), abs(b[1] - a[1]))
        for t in range(n + 1):
            put(round(a[0] + (b[0] - a[0]) * t / n), round(a[1] + (b[1] - a[1]) * t / n), c)
    for y in range(NH):             # mesh inside the outline (a convex hull, clockwise)
        for x in range(NW):
            if (x + y) % 3 == 0 and all((b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]) >= 0
                                        for a, b in zip(HULL, HULL[1:] + HULL[:1])):
                put(x, y, 1)
    post_a, post_b, top_a, top_b = (41, 27), (26, 63), (41, 2), (26, 38)
    back_a, back_b, btop_a, btop_b = (21, 27), (4, 63), (21, 12), (4, 48)
    for a, b in ((back_a, back_b), (btop_a, btop_b), (back_a, btop_a), (back_b, btop_b),
                 (top_a, btop_a), (top_b, btop_b), (post_a, back_a), (post_b, back_b)):
        line(a, b, 3)
    for a, b in ((post_a, top_a), (post_b, top_b), (top_a, top_b)):
        line(a, b, 2)
gn = canvas(2 * NW, NH)
goal(gn, 0, False); goal(gn, NW, True)
png(OUT + 'net_multibox_new_lowheap.png', gn, [0, 0xC8C8C8, 0xFFFFFF, 0xE8E8E8])
spr('net_multibox_new_lowheap.spr', [[(x, y, NW, h, 0, 0)] for x in (0, NW)
                                     for y, h in ((0, SPLIT), (SPLIT, NH - SPLIT))])

ball = canvas(4, 4)
rect(ball, 1, 0, 2, 4, 1); rect(ball, 0, 1, 4, 2, 1); ball[1][1] = ball[2][2] = 2
png(OUT + 'sfball.png', ball, [0, 0xFFFFFF, 0x404040])
