"""Indexed 8-bit PNG writer shared by the resource generators."""
import struct, zlib


def png(path, grid, pal):
    """grid: rows of palette indexes; pal: 0xRRGGBB colours. Index 0 is transparent through tRNS."""
    h, w = len(grid), len(grid[0])
    raw = b''.join(b'\0' + bytes(r) for r in grid)
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    data += chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in pal))
    data += chunk(b'tRNS', b'\0')
    with open(path, 'wb') as f:
        f.write(data + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
