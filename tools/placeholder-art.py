#!/usr/bin/env python3
"""Writes the app's placeholder art: one solid shape per PNG (src/main/res/drawable-xxhdpi).

Run from the project root: python3 tools/placeholder-art.py
Sizes are for xxhdpi (3 px per dp): icons 72 px = 24 dp.
"""
import math, os, struct, zlib

OUT = "src/main/res/drawable-xxhdpi"
KEY, TEXT, THEME = "263238", "212121", "1E6FD9"


def png(name, w, h, colour, inside, ninepatch=False):
    r, g, b = (int(colour[i:i + 2], 16) for i in (0, 2, 4))
    rows = []
    for y in range(h):
        row = bytearray(b"\0")
        for x in range(w):
            row += bytes((r, g, b, 255)) if inside((x + .5) / w, (y + .5) / h) else bytes(4)
        rows.append(row)
    if ninepatch:  # 1 px frame; black marks: stretch the middle, pad by the corner radius
        rows = [bytearray(b"\0") + bytes(4 * (w + 2))] + \
               [bytearray(b"\0") + bytes(4) + r_[1:] + bytes(4) for r_ in rows] + \
               [bytearray(b"\0") + bytes(4 * (w + 2))]
        w, h = w + 2, h + 2
        black = bytes((0, 0, 0, 255))
        for i in range(w // 2 - 1, w // 2 + 1):       # stretchable column and row
            rows[0][1 + 4 * i:5 + 4 * i] = black
            rows[i][1:5] = black
        for i in range(w // 4, w - w // 4):            # content padding
            rows[-1][1 + 4 * i:5 + 4 * i] = black
            rows[i][1 + 4 * (w - 1):5 + 4 * (w - 1)] = black
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b"")
    with open(os.path.join(OUT, name + (".9.png" if ninepatch else ".png")), "wb") as f:
        f.write(data)


def disc(u, v): return (u - .5) ** 2 + (v - .5) ** 2 < .2
def ring(u, v): return .09 < (u - .5) ** 2 + (v - .5) ** 2 < .2
def box(x0, y0, x1, y1): return lambda u, v: x0 < u < x1 and y0 < v < y1
def frame(u, v): return box(.15, .15, .85, .85)(u, v) and not box(.3, .3, .7, .7)(u, v)
def bar(u, v): return abs(u - (1 - v)) < .12 and .1 < u < .9          # diagonal stroke
def cross(u, v): return (abs(u - v) < .1 or abs(u - (1 - v)) < .1) and .15 < u < .85
def rounded(u, v, r=.3):
    cu, cv = min(max(u, r), 1 - r), min(max(v, r), 1 - r)
    return (u - cu) ** 2 + (v - cv) ** 2 <= r * r


def polygon(*pts):
    def inside(u, v):
        hit = False
        for (x0, y0), (x1, y1) in zip(pts, pts[1:] + pts[:1]):
            if (y0 > v) != (y1 > v) and u < x0 + (v - y0) * (x1 - x0) / (y1 - y0):
                hit = not hit
        return hit
    return inside


def regular(n):
    return polygon(*[(.5 + .42 * math.sin(2 * math.pi * i / n), .5 - .42 * math.cos(2 * math.pi * i / n))
                     for i in range(n)])


def union(*shapes): return lambda u, v: any(s(u, v) for s in shapes)
def ellipse(cu, cv, ru, rv): return lambda u, v: ((u - cu) / ru) ** 2 + ((v - cv) / rv) ** 2 < 1
def sector(u, v): return disc(u, v) and v > .5 and abs(u - .5) < (v - .5)  # 90 degree slice


os.makedirs(OUT, exist_ok=True)
# drawables the code names (R.drawable.*)
for name, colour, shape in [
        ("ic_fold", KEY, polygon((.15, .3), (.85, .3), (.5, .75))),
        ("ic_long_prev", KEY, polygon((.1, .5), (.8, .15), (.8, .85))),
        ("ic_long_next", KEY, polygon((.9, .5), (.2, .15), (.2, .85))),
        ("ic_backspace", KEY, polygon((.05, .5), (.35, .2), (.95, .2), (.95, .8), (.35, .8))),
        ("ic_scanner", KEY, frame),
        ("ic_handwriting", KEY, bar),
        ("ic_flash_on_24dp", "FFC107", disc),
        ("ic_flash_off_24dp", "9E9E9E", ring),
        ("ic_flash_auto_24dp", "FFC107", ring),
        ("ic_cross", TEXT, cross),
        ("ic_tap_bright", "FFFFFF", disc),
        ("pen", TEXT, bar),
        ("ic_star_24dp", THEME, disc),
        ("ic_star_border_24dp", TEXT, ring),
        ("ic_appicon_rounded", "FFFFFF", disc)]:
    png(name, 72, 72, colour, shape)
png("themecolor_dot_3dp", 9, 9, THEME, disc)
png("spacer", 3, 9, "E0E0E0", box(-1, .4, 2, .6))
png("textboxcolor_rounded_background", 48, 48, "EEF3FA", rounded, ninepatch=True)

# pictures content.json names: topic images and the geometry concepts' imageCollection
for i, topic in enumerate(["basics", "fractions", "equations", "functions", "vectors", "matrices",
                           "geometrics", "units"]):
    png("topic_" + topic, 144, 144, ["1E6FD9", "F28C28", "2E7D32", "8E24AA", "00838F", "C62828",
                                     "6D4C41", "546E7A"][i], disc)
for name, shape in [
        ("sphere", disc), ("sector", sector), ("circle", ellipse(.5, .5, .4, .4)),
        ("square", box(.2, .2, .8, .8)), ("triangle", polygon((.5, .1), (.9, .85), (.1, .85))),
        ("rectangle", box(.1, .25, .9, .75)),
        ("cuboid", polygon((.1, .35), (.35, .15), (.9, .15), (.9, .65), (.65, .85), (.1, .85))),
        ("parallelogram", polygon((.3, .25), (.95, .25), (.7, .75), (.05, .75))),
        ("rhombus", polygon((.5, .05), (.85, .5), (.5, .95), (.15, .5))),
        ("trapezoid", polygon((.3, .25), (.7, .25), (.95, .75), (.05, .75))),
        ("prism", polygon((.1, .3), (.5, .1), (.9, .3), (.9, .85), (.1, .85))),
        ("pyramid", polygon((.5, .05), (.95, .75), (.55, .9), (.05, .75))),
        ("cylinder", union(box(.25, .2, .75, .8), ellipse(.5, .2, .25, .08), ellipse(.5, .8, .25, .08))),
        ("pentagon", regular(5)), ("hexagon", regular(6)), ("heptagon", regular(7)),
        ("octagon", regular(8)), ("nonagon", regular(9)), ("decagon", regular(10)),
        ("cone", union(polygon((.5, .05), (.8, .8), (.2, .8)), ellipse(.5, .8, .3, .08))),
        ("intercept_theorem", polygon((.05, .5), (.95, .1), (.95, .9))),
        ("right_triangle", polygon((.1, .1), (.1, .9), (.9, .9)))]:
    png(name, 240, 240, THEME, shape)
