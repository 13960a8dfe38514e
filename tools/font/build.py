#!/usr/bin/env python3
"""Builds the bitmap fonts smallfont/bigfont (.png glyph sheet + .rff table, resources.md §10).

Glyphs are ASCII 32..126 rendered with ImageMagick from DejaVu Sans Bold, 1-bit, with a 1 px
outline. The sheet is an indexed PNG: index 0 transparent, 1 fill, 2 outline; CarTable swaps the
palette (Sprite.loadWithData) for the colour variants. Run from the repository root.
"""
import os, struct, subprocess, sys

sys.path.insert(0, os.path.join(os.path.dirname(__file__), '..'))
from png import png

FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'
OUT = 'src/main/resources'
SIZES = {'smallfont': 10, 'bigfont': 14}
CHARS = [chr(c) for c in range(32, 127)]


def render(pt):
    cell = pt * 2
    base = int(pt * 1.4)
    cmd = ['convert', '-size', '%dx%d' % (cell * 16, cell * 6), 'xc:black', '+antialias',
           '-font', FONT, '-pointsize', str(pt), '-fill', 'white']
    for i, ch in enumerate(CHARS):
        if ch == ' ':
            continue
        text = {'%': '%%', '\\': '\\\\', '@': '\\@'}.get(ch, ch)
        cmd += ['-annotate', '+%d+%d' % ((i % 16) * cell + 2, (i // 16) * cell + base), text]
    raw = subprocess.run(cmd + ['-depth', '8', 'gray:-'], stdout=subprocess.PIPE, check=True).stdout
    w = cell * 16
    glyphs = []
    for i in range(len(CHARS)):
        x0, y0 = (i % 16) * cell, (i // 16) * cell
        ink = [(x, y) for y in range(cell) for x in range(cell) if raw[(y0 + y) * w + x0 + x] > 127]
        if not ink:
            glyphs.append(None)
            continue
        l, r = min(p[0] for p in ink), max(p[0] for p in ink)
        t, b = min(p[1] for p in ink), max(p[1] for p in ink)
        glyphs.append((set((x - l + 1, y - t + 1) for x, y in ink), r - l + 1, b - t + 1, base - b - 2))
    return glyphs


def build(name, pt):
    glyphs = render(pt)
    sheet_w, x, y, row_h, places = 256, 0, 0, 0, []
    for g in glyphs:
        if g is None:
            places.append(None)
            continue
        w, h = g[1] + 2, g[2] + 2
        if x + w > sheet_w:
            x, y, row_h = 0, y + row_h, 0
        places.append((x, y))
        x, row_h = x + w, max(row_h, h)
    sheet_h = y + row_h
    pixels = [0] * (sheet_w * sheet_h)
    for g, p in zip(glyphs, places):
        if g is None:
            continue
        for gx in range(g[1] + 2):
            for gy in range(g[2] + 2):
                if (gx, gy) in g[0]:
                    v = 1
                elif any((gx + dx, gy + dy) in g[0] for dx in (-1, 0, 1) for dy in (-1, 0, 1)):
                    v = 2
                else:
                    continue
                pixels[(p[1] + gy) * sheet_w + p[0] + gx] = v
    ascent = max(g[2] + 2 + g[3] for g in glyphs if g)
    descent = max(-g[3] for g in glyphs if g)
    codes, offs, blob = [], [], b''
    for ch, g, p in zip(CHARS, glyphs, places):
        codes.append(ord(ch))
        offs.append(len(blob))
        if g is None:
            blob += bytes([pt // 3, 0])
        else:
            blob += bytes([g[1] + 1, 1]) + struct.pack('>BBbbBB', p[0], p[1], 0, g[3], g[1] + 2, g[2] + 2)
    pieces = sum(1 for g in glyphs if g)
    rff = bytes([0, 1, 2, 1, ascent, descent, pt // 2, 1]) + struct.pack('>HH', len(codes), pieces)
    rff += b''.join(struct.pack('>H', c) for c in codes) + b''.join(struct.pack('>H', o) for o in offs) + blob
    with open(os.path.join(OUT, name + '.rff'), 'wb') as f:
        f.write(rff)
    png(os.path.join(OUT, name + '.png'), [pixels[y * sheet_w:(y + 1) * sheet_w] for y in range(sheet_h)],
        [0, 0xFFFFFF, 0])


for n, s in SIZES.items():
    build(n, s)
