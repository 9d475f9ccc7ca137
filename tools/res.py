"""Writers for the game's resource files: the DataFile table format read by DataFile.java,
flat placeholder PNGs and note-less MIDI files. The resource scripts beside this file import it."""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def path(name):
    full = os.path.join(ROOT, name.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    return full


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def table(name, types, records):
    """types: one DataFile type a field (1/4 int, 2 string, 3 string list, 5 int list);
    records: one list of values a record, in field order."""
    bodies = []
    for rec in records:
        b = b""
        for t, v in zip(types, rec):
            if t in (1, 4):
                b += struct.pack(">i", v)
            elif t == 2:
                b += utf(v)
            elif t == 3:
                b += struct.pack(">i", len(v)) + b"".join(utf(s) for s in v)
            elif t == 5:
                b += struct.pack(">i", len(v)) + b"".join(struct.pack(">i", i) for i in v)
        bodies.append(b)
    out = struct.pack(">b", len(types)) + bytes(types) + struct.pack(">i", len(records))
    off = 0
    for b in bodies:
        out += struct.pack(">i", off)
        off += len(b)
    with open(path(name), "wb") as f:
        f.write(out + b"".join(bodies))


def png(name, w, h, rgb=0x808080):
    """A flat w x h placeholder image of one colour."""
    row = b"\0" + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * w
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))
    with open(path(name), "wb") as f:
        f.write(data)


def midi(name):
    """A valid format-0 MIDI file with one track that holds no notes."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x60\xff\x2f\x00"
    data = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track
    with open(path(name), "wb") as f:
        f.write(data)


# .ani and .map files are DataFile tables with the fields ANIM_TYPES: kind, name, values.
ANIM_TYPES = [1, 2, 5]


def ani(name, images, frames, actions):
    """images: [(imageId, file)]; frames: [[frameId, imageId, sx, sy, w, h, flipX, flipY]], drawn
    with the bottom centre at the point painted, or with two more ints dx, dy: the top-left at
    dx, dy from it; actions: [[frameId, ticks, frameId, ticks, ...]], one list an action."""
    recs = [[0, f, [i]] for i, f in images] + [[1, "", fr] for fr in frames] + [[2, "", a] for a in actions]
    table(name, ANIM_TYPES, recs)
