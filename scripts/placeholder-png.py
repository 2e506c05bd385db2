#!/usr/bin/env python3
"""Writes the app's placeholder drawables: one solid shape each on a transparent 48x48 PNG, the
shape and colour picked from the name so that icons tell apart. Run once; the PNGs are committed."""
import struct, sys, zlib, colorsys, hashlib, os

def png(path, w, h, rgba_at):
    raw = b"".join(b"\0" + b"".join(bytes(rgba_at(x, y)) for x in range(w)) for y in range(h))
    def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def shape(kind, x, y, n):
    c = (n - 1) / 2; dx, dy = abs(x - c), abs(y - c); r = n * 0.42
    return [dx * dx + dy * dy <= r * r, max(dx, dy) <= r * 0.85, dx + dy <= r * 1.2,
            dy <= r * 0.9 and dx <= (y - (c - r)) * 0.6][kind]

out = sys.argv[1]
for name in sys.argv[2:]:
    h = hashlib.md5(name.encode()).digest()
    n = 64 if name.startswith("wall_") else 48
    col = [int(v * 255) for v in colorsys.hsv_to_rgb(h[0] / 255, 0.65, 0.85)] + [255]
    kind = h[1] % 4
    png(os.path.join(out, name + ".png"), n, n, lambda x, y: col if shape(kind, x, y, n) else [0, 0, 0, 0])
