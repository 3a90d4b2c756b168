#!/usr/bin/env python3
"""model.py SOURCE.txt... [-o DIR]: packs a text model into the .m2d that Model.loadModel reads.

Each SOURCE gives DIR/<name>.m2d (DIR defaults to src/main/resources). One record a line, '#' starts
a comment line:
  size W H D          the three dimensions (shorts)
  point X Y Z         a point, in world units (20 to the metre), Y up (shorts); numbered from 0
  value N             an entry of the int table
  sprite NAME         a sprite, the image /NAME.png; numbered from 0
  draw OP A B C...    a command: the opcode, then its operand bytes (Model.frameSizes gives the count)
  loop 0|1            the looping flag (1 if absent)
Opcodes that CarView draws: 6 P1 P2 S, sprite S standing on point P1 and reaching up to point P2;
7 P1 P2 S, the same mirrored.
"""
import struct

from settings import main

SIZES = [3, 4, 5, 5, 5, 3, 3, 3, 3, 3]

def pack(lines):
    size, points, values, sprites, commands, loop = [0, 0, 0], [], [], [], b'', 1
    for line in lines:
        f = line.split()
        if not f or f[0].startswith('#'):
            continue
        if f[0] == 'size':
            size = [int(v) for v in f[1:4]]
        elif f[0] == 'point':
            points.append([int(v) for v in f[1:4]])
        elif f[0] == 'value':
            values.append(int(f[1]))
        elif f[0] == 'sprite':
            sprites.append(f[1])
        elif f[0] == 'draw':
            ops = [int(v) for v in f[1:]]
            assert len(ops) == SIZES[ops[0] - 1] + 1, line
            commands += bytes(ops)
        elif f[0] == 'loop':
            loop = int(f[1])
    out = struct.pack('>3h', *size) + struct.pack('>h', len(points))
    out += b''.join(struct.pack('>3h', *p) for p in points)
    out += struct.pack('>h', len(values)) + b''.join(struct.pack('>i', v) for v in values)
    out += struct.pack('>h', len(sprites))
    out += b''.join(struct.pack('>h', len(s)) + s.encode('ascii') for s in sprites)
    return out + struct.pack('>h', len(commands)) + commands + struct.pack('>b', loop)

if __name__ == '__main__':
    main(pack, '.m2d')
