#!/usr/bin/env python3
"""Writes the plain placeholder resources: one solid shape per PNG (no art), and a silent WAV.
Usage: python3 tools/placeholder_res.py [res dir]   (default src/main/res)"""
import os, struct, sys, zlib

RES = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'res')

# name: (colour RRGGBB, shape: 'o' = filled circle, 's' = filled square)
DRAWABLES = {
    'arrow_down2': ('1E88E5', 'o'), 'arrow_up2': ('43A047', 'o'),
    'arrows': ('FB8C00', 'o'), 'bars': ('8E24AA', 'o'),
    'bordersquare': ('FFEB3B', 's'), 'ugolt': ('FF6F00', 'o'),
    'button_background_foto': ('90A4AE', 's'), 'button_background_foto_ready': ('66BB6A', 's'),
    'calendar_white': ('CFD8DC', 's'),
    'call_center': ('00897B', 'o'), 'mobile_phone': ('0277BD', 'o'), 'padlock_gray': ('757575', 'o'),
    'car': ('FDD835', 'o'), 'curier': ('F4511E', 'o'), 'delivery_box': ('8D6E63', 's'),
    'pass': ('AD1457', 'o'), 'pass_pre': ('F06292', 'o'),
    'marker_black': ('000000', 'o'), 'marker_white': ('FFFFFF', 'o'),
    'marker_red': ('D50000', 'o'), 'marker_green': ('2E7D32', 'o'),
    'finish_flag': ('212121', 's'), 'finish_flag_white': ('FAFAFA', 's'),
    'circlered2': ('E53935', 'o'), 'logo': ('F9A825', 'o'),
    'compass1': ('00ACC1', 'o'), 'compass2': ('546E7A', 'o'),
    'sound': ('00C853', 'o'), 'no_sound': ('9E9E9E', 'o'),
    'command': ('5E35B1', 'o'), 'connect': ('7CB342', 'o'), 'list': ('6D4C41', 'o'), 'navigation': ('283593', 'o'),
    'ic_action_remove_w': ('C62828', 'o'), 'ic_delete_forever_white_36dp': ('D81B60', 'o'),
    'ic_hearing_white_36dp': ('3949AB', 'o'), 'ic_notification_important_white_36dp': ('FFB300', 'o'),
    'ic_streetview_white_36dp': ('039BE5', 'o'), 'ic_touch_app_white_36dp': ('00796B', 'o'),
}
MIPMAPS = {'marker_red3': ('FF1744', 'o'), 'pass2': ('AA00FF', 'o')}
SIZE = 48


def png(colour, shape, size=SIZE):
    r, g, b = (int(colour[i:i + 2], 16) for i in (0, 2, 4))
    rows = []
    c = (size - 1) / 2.0
    for y in range(size):
        row = bytearray([0])  # filter: none
        for x in range(size):
            inside = shape == 's' or (x - c) ** 2 + (y - c) ** 2 <= (size / 2.0) ** 2
            row += bytes((r, g, b, 255 if inside else 0))
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows), 9))
            + chunk(b'IEND', b''))


def silent_wav(samples=800, rate=8000):
    data = bytes([128]) * samples  # 8-bit unsigned PCM silence
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


for name, (colour, shape) in DRAWABLES.items():
    write(os.path.join(RES, 'drawable', name + '.png'), png(colour, shape))
for name, (colour, shape) in MIPMAPS.items():
    write(os.path.join(RES, 'mipmap', name + '.png'), png(colour, shape))
write(os.path.join(RES, 'raw', 'sms_echo.wav'), silent_wav())
print('%d drawables, %d mipmaps, 1 raw' % (len(DRAWABLES), len(MIPMAPS)))
