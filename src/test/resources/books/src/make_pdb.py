#!/usr/bin/env python3
"""Writes the small Palm database test books beside this folder:
test.mobi      MOBI, PalmDoc compressed, EXTH metadata, a cover image, trailing entries
test-huff.prc  MOBI, HUFF/CDIC compressed (codes of 4 and 10 bits, one phrase itself coded)
test.pdb       PalmDoc (TEXtREAd), PalmDoc compressed
Usage: python3 make_pdb.py   (from any folder)"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
REC = 4096

def palmdoc_compress(data):
    out, i, n = bytearray(), 0, len(data)
    while i < n:
        # a copy of 3..10 bytes from up to 2047 back
        best_len, best_dist = 0, 0
        for dist in range(1, min(i, 2047) + 1):
            l = 0
            while l < 10 and i + l < n and data[i + l - dist] == data[i + l]:
                l += 1
            if l > best_len:
                best_len, best_dist = l, dist
        if best_len >= 3:
            v = 0x8000 | (best_dist << 3) | (best_len - 3)
            out += bytes([v >> 8, v & 0xff])
            i += best_len
            continue
        c = data[i]
        if c == 0x20 and i + 1 < n and 0x40 <= data[i + 1] <= 0x7f:
            out.append(data[i + 1] ^ 0x80)
            i += 2
        elif c == 0 or 0x09 <= c <= 0x7f:
            out.append(c)
            i += 1
        else:
            # a run of raw bytes
            j = i
            while j < n and j - i < 8 and not (data[j] == 0 or 0x09 <= data[j] <= 0x7f):
                j += 1
            out.append(j - i)
            out += data[i:j]
            i = j
    return bytes(out)

def huff_code(text):
    """A code of two lengths: 4 bits for the 8 most used symbols, 10 bits for the others.
    Symbol 256 stands for "the ", a phrase that is itself coded. Returns the order of the
    phrases and the code of each symbol; code = max(length) - phrase index."""
    syms = []
    i = 0
    while i < len(text):
        if text[i:i + 4] == b'the ':
            syms.append(256)
            i += 4
        else:
            syms.append(text[i])
            i += 1
    freq = {}
    for c in syms:
        freq[c] = freq.get(c, 0) + 1
    short = sorted(freq, key=lambda c: -freq[c])[:8]
    order = short + [c for c in range(257) if c not in short and c != 0][:248]
    code = {}
    for r, c in enumerate(order):
        code[c] = (4, 15 - r) if r < 8 else (10, 519 - r)
    return syms, order, code

def huff_bits(syms, code):
    bits = ''.join(format(code[c][1], '0%db' % code[c][0]) for c in syms)
    bits += '0' * (-len(bits) % 8)
    return bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))

def huff_tables(text):
    syms, order, code = huff_code(text)
    dict1 = [(4 | 0x80 | (15 << 8)) if b >= 128 else 10 for b in range(256)]
    dict2 = [0] * 64
    dict2[2 * 3], dict2[2 * 3 + 1] = 8, 15
    dict2[2 * 9], dict2[2 * 9 + 1] = 264, 519
    huff = b'HUFF' + struct.pack('>IIIII', 24, 24, 24 + 1024, 0, 0) + struct.pack('>256I', *dict1) + struct.pack('>64I', *dict2)
    phrases = []
    for c in order:
        if c == 256:
            phrases.append((huff_bits([ord(x) for x in 'the '], code), 0))
        else:
            phrases.append((bytes([c]), 0x8000))
    offs, body = [], bytearray()
    for data, flag in phrases:
        offs.append(len(phrases) * 2 + len(body))
        body += struct.pack('>H', len(data) | flag) + data
    cdic = b'CDIC' + struct.pack('>III', 16, len(phrases), 8) + struct.pack('>%dH' % len(phrases), *offs) + bytes(body)
    return huff, cdic, code

def png_1x1():
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 1, 1, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(b'\x00\xff\x00\x00')) + chunk(b'IEND', b''))

def pdb(name, typ, records):
    n = len(records)
    head = name.encode()[:31].ljust(32, b'\0')
    head += struct.pack('>HHIIIIII', 0, 0, 0x6f0a1c00, 0x6f0a1c00, 0, 0, 0, 0)
    head += typ + struct.pack('>IIH', 0, 0, n)
    pos = len(head) + n * 8 + 2
    table = b''
    for i, r in enumerate(records):
        table += struct.pack('>II', pos, i * 2)
        pos += len(r)
    return head + table + b'\0\0' + b''.join(records)

def text_records(text, compress, trailing):
    recs = []
    for i in range(0, len(text), REC):
        r = compress(text[i:i + REC])
        if trailing:
            # extra flags 3: a multibyte entry (none here) and one entry of 3 bytes
            r += b'\x00' + b'XY' + bytes([0x80 | 3])
        recs.append(r)
    return recs

def exth(items):
    body = b''.join(struct.pack('>II', t, len(d) + 8) + d for t, d in items)
    pad = (4 - len(body) % 4) % 4
    return b'EXTH' + struct.pack('>II', 12 + len(body) + pad, len(items)) + body + b'\0' * pad

def mobi(title, text, compression, records, first_image, huff_rec, exth_items, extra_flags):
    name = title.encode('utf-8')
    ex = exth(exth_items)
    h = bytearray(232)
    h[0:4] = b'MOBI'
    struct.pack_into('>IIII', h, 4, 232, 2, 65001, 0x1234)
    struct.pack_into('>I', h, 20, 6)
    for off in range(24, 64, 4):
        struct.pack_into('>I', h, off, 0xffffffff)
    struct.pack_into('>IIII', h, 64, first_image, 16 + 232 + len(ex), len(name), 9)
    struct.pack_into('>I', h, 88, 6)
    struct.pack_into('>I', h, 92, first_image)
    struct.pack_into('>II', h, 96, huff_rec, 2 if huff_rec else 0)
    struct.pack_into('>I', h, 112, 0x50)
    struct.pack_into('>IIII', h, 148, 0xffffffff, 0, 0, 0)
    struct.pack_into('>HH', h, 176, 1, len(records))
    struct.pack_into('>I', h, 180, 1)
    struct.pack_into('>II', h, 184, 0xffffffff, 0xffffffff)
    struct.pack_into('>II', h, 208, 0xffffffff, 0xffffffff)
    struct.pack_into('>I', h, 224, extra_flags)
    struct.pack_into('>I', h, 228, 0xffffffff)
    palm = struct.pack('>HHIHHHH', compression, 0, len(text), len(records), REC, 0, 0)
    return palm + bytes(h) + ex + name + b'\0\0'

BODY = ('<html><head></head><body><h1>Chapter One</h1>'
        '<p>It was a bright cold day in April, and the clocks of the test book were striking thirteen.</p>'
        '<p>The quick brown fox jumps over the lazy dog, caf\u00e9 cr\u00e8me.</p>'
        '<p><img recindex="00001" /></p>'
        '<mbp:pagebreak /><h1>Chapter Two</h1>'
        + ''.join('<p>Line %d of the second chapter: the river, the stone, the light.</p>' % i for i in range(120)) +
        '<p>The end of the test book.</p></body></html>').encode('utf-8')

META = [(100, 'Test Author'.encode()), (100, 'Second Author'.encode()), (103, 'A small book to test the MOBI reader.'.encode()),
        (105, 'sf'.encode()), (106, '2021-05-04'.encode()), (201, struct.pack('>I', 0)), (503, 'Test MOBI Book'.encode()),
        (524, 'en'.encode())]

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

# MOBI, PalmDoc compressed
recs = text_records(BODY, palmdoc_compress, True)
r0 = mobi('Test MOBI Book', BODY, 2, recs, len(recs) + 1, 0, META, 3)
write('test.mobi', pdb('Test_MOBI_Book', b'BOOKMOBI', [r0] + recs + [png_1x1()]))

# MOBI, HUFF/CDIC
huff, cdic, code = huff_tables(BODY)
recs = text_records(BODY, lambda t: huff_bits(huff_code(t)[0], code), True)
r0 = mobi('Test HUFF Book', BODY, 17480, recs, len(recs) + 3, len(recs) + 1, META[:1] + [(503, b'Test HUFF Book')], 3)
write('test-huff.prc', pdb('Test_HUFF_Book', b'BOOKMOBI', [r0] + recs + [huff, cdic, png_1x1()]))

# PalmDoc
TEXT = ('Test PalmDoc Book\r\n\r\nIt was a bright cold day in April, and the clocks were striking thirteen.\r\n'
        + ''.join('Line %d of the plain text: the river, the stone, the light.\r\n' % i for i in range(100))
        + 'The end of the PalmDoc book.\r\n').encode('cp1252')
recs = text_records(TEXT, palmdoc_compress, False)
r0 = struct.pack('>HHIHHI', 2, 0, len(TEXT), len(recs), REC, 0)
write('test.pdb', pdb('Test PalmDoc Book', b'TEXtREAd', [r0] + recs))
