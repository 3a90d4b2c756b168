#!/usr/bin/env python3
"""settings.py SOURCE.txt... [-o DIR]: packs text settings into the binary .cfg that Settings.parse reads.

Each SOURCE gives DIR/<name>.cfg (DIR defaults to src/main/resources). One entry a line, `key = value`;
'#' starts a comment line. Keys are stored in lower case; a dotted key (`a.b`) is stored as its parts.
  12, -3, 0x1FADFF   an int (tag 3); getInt reads it, getLong shifts it by 20 bits
  2.5                a fixed-point long with 20 fraction bits (tag 12); getLong reads it as it is
  [1, 2, 3]          a short array (tag 8); getIntArray reads it, getLongArray shifts it by 20 bits
  [0.5, 1, 2]        an array with a decimal point: a fixed-point long array (tag 13)
  anything else      a string (tag 6), stored as written
Layout: an 11-byte header, the name count (int), the index width (1: byte, 2: short), the names (a byte
of length, then the bytes), then the entries: a byte of part count, the parts' name indices, a type
tag and the value (big-endian).
"""
import os, struct, sys

def value(text):
    if text.startswith('[') and text.endswith(']'):
        items = [t.strip() for t in text[1:-1].split(',') if t.strip()]
        if any('.' in t for t in items):
            return 13, struct.pack('>H', len(items)) + b''.join(struct.pack('>q', round(float(t) * (1 << 20))) for t in items)
        return 8, struct.pack('>H', len(items)) + b''.join(struct.pack('>h', int(t, 0)) for t in items)
    try:
        return 3, struct.pack('>i', int(text, 0))
    except ValueError:
        pass
    try:
        return 12, struct.pack('>q', round(float(text) * (1 << 20)))
    except ValueError:
        data = text.encode('utf-8')
        return 6, struct.pack('>H', len(data)) + data

def pack(lines):
    entries, names = [], []
    for line in lines:
        line = line.strip()
        if not line or line.startswith('#'):
            continue
        key, text = [s.strip() for s in line.split('=', 1)]
        parts = key.lower().split('.')
        for p in parts:
            if p not in names:
                names.append(p)
        entries.append((parts, value(text)))
    width = 1 if len(names) <= 256 else 2
    out = b'RALLYCFG\x00\x00\x01' + struct.pack('>iB', len(names), width)
    for n in names:
        out += struct.pack('>B', len(n)) + n.encode('ascii')
    for parts, (tag, data) in entries:
        out += struct.pack('>B', len(parts))
        out += b''.join(struct.pack('>B' if width == 1 else '>H', names.index(p)) for p in parts)
        out += struct.pack('>B', tag) + data
    return out

def main(pack, extension):
    """Packs each SOURCE given on the command line into DIR/<name><extension> (-o DIR)."""
    args = sys.argv[1:]
    out_dir = 'src/main/resources'
    if '-o' in args:
        out_dir = args[args.index('-o') + 1]
        del args[args.index('-o'):args.index('-o') + 2]
    for source in args:
        name = os.path.splitext(os.path.basename(source))[0]
        with open(source, encoding='utf-8') as f:
            data = pack(f.read().split('\n'))
        with open(os.path.join(out_dir, name + extension), 'wb') as f:
            f.write(data)

if __name__ == '__main__':
    main(pack, '.cfg')
