#!/usr/bin/env python3
"""mksct.py: assembles a plain text script source into the game's script files.

    python3 tools/mksct.py tools/scripts/teacher.txt src/main/resources/im

writes teacher.sct (bytecode, read by app.script.ScriptRunner.loadScript), teacher.str (strings)
and teacher.stn (script names) into the output folder; the base name is the source's.

Source: one statement a line; blank lines and lines starting with # are skipped.
    script NAME           starts a script; names go to .stn in order, ends at the next script
    cmd N ARG ...         host command N (0..255) with up to 16 int arguments; an argument in
                          double quotes is a string: it goes to .str and is replaced by its index
Every script ends with the end byte. No globals, no branches.
.str/.stn: u16 LE count, then per string u16 LE length and its UTF-8 bytes.
"""
import os
import re
import struct
import sys


def strings_file(strings):
    out = struct.pack('<H', len(strings))
    for s in strings:
        b = s.encode('utf-8')
        out += struct.pack('<H', len(b)) + b
    return out


def assemble(lines):
    names, strings, codes = [], [], []
    for num, line in enumerate(lines, 1):
        words = re.findall(r'"[^"]*"|\S+', line.strip())
        if not words or words[0].startswith('#'):
            continue
        if words[0] == 'script' and len(words) == 2:
            names.append(words[1])
            codes.append(b'')
        elif words[0] == 'cmd' and names and 2 <= len(words) <= 18:
            args = []
            for w in words[2:]:
                if w.startswith('"'):
                    if w[1:-1] not in strings:
                        strings.append(w[1:-1])
                    args.append(strings.index(w[1:-1]))
                else:
                    args.append(int(w))
            codes[-1] += struct.pack('>BBi', 4, int(words[1]), 4 * len(args))
            codes[-1] += struct.pack('>%di' % len(args), *args)
        else:
            sys.exit('line %d: cannot read %r' % (num, line.strip()))
    if not names:
        sys.exit('no script')
    code, offsets = b'', []
    for c in codes:
        offsets.append(len(code))
        code += c + b'\xff'
    n = len(names)
    # globals, script count, offsets, skip table (no branches: all 0), branch count, code
    sct = struct.pack('>bi%di%diii' % (n, n), 0, n, *(offsets + [0] * n + [0, len(code)])) + code
    return sct, strings_file(strings), strings_file(names)


def main():
    src, outdir = sys.argv[1], sys.argv[2]
    base = os.path.join(outdir, os.path.splitext(os.path.basename(src))[0])
    with open(src, encoding='utf-8') as f:
        files = assemble(f.read().splitlines())
    for ext, data in zip(('.sct', '.str', '.stn'), files):
        with open(base + ext, 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
