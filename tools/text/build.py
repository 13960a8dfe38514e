#!/usr/bin/env python3
"""Builds the text resources from en.txt (one line per id: "<id><TAB><string>"; '|' = new line).

Writes src/main/resources/t_hdr (the header ByteStream.parseHeader reads, holding page 0) and
src/main/resources/t_en (pages 1.. back to back, load mode 0), resources.md §9. Strings are 7-bit
ASCII, one byte per character (charset 1); page-0 entry 5 is the locale name in UTF-16BE.
Each page has its own slot, so every page stays resident once loaded. Run from the repository root.
"""
import os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'resources')
P0 = 6                 # page 0 (in the header): ids 0..5
PAGE_STARTS = [P0, 334]  # first id of pages 1, 2; the last page runs to the highest id
MIN_IDS = 500

texts = {}
for line in open(os.path.join(HERE, 'en.txt'), encoding='ascii'):
    line = line.rstrip('\r\n')
    if line and not line.startswith('#'):
        i, _, s = line.partition('\t')
        texts[int(i)] = s
total = max(MIN_IDS, max(texts) + 1)
bounds = PAGE_STARTS + [total]


def page(first, end, wide=()):
    offs, data = [0], b''
    for i in range(first, end):
        s = texts.get(i, '')
        data += s.encode('utf-16-be') if i in wide else s.encode('ascii')
        offs.append(len(data))
    return b''.join(struct.pack('>H', o) for o in offs), data


pages = len(bounds)   # page 0 plus one page per start
hdr = struct.pack('>BB3sHBbb', 1, 0, b'\0\0\0', P0, 1, pages - 1, pages - 1)
offs0, data0 = page(0, P0, wide=(5,))
hdr += b'en\0\0\0' + bytes([1, 0]) + offs0 + data0
body = b''
for n in range(1, pages):
    offs, data = page(bounds[n - 1], bounds[n])
    hdr += struct.pack('>BhH', n, bounds[n] - bounds[n - 1], len(data))
    body += offs + data
open(os.path.join(OUT, 't_hdr'), 'wb').write(hdr)
open(os.path.join(OUT, 't_en'), 'wb').write(body)
