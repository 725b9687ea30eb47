#!/usr/bin/env python3
"""Writes every resource of the game into src/main/resources.

Images are blank placeholders (one flat colour each), the music is a silent MIDI file and the
texts are short and plain. A pak is a big-endian short entry count, then each entry as an int
length and its bytes (Engine.readPack). Run from anywhere: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(size, index):
    """A w x h PNG of one flat colour, picked from the index so neighbours differ."""
    w, h = size
    rgb = bytes(((index * 67 + 90) % 200 + 40, (index * 113 + 30) % 200 + 40, (index * 29 + 150) % 200 + 40))
    rows = b''.join(b'\0' + rgb * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def pak(entries):
    return struct.pack('>h', len(entries)) + b''.join(struct.pack('>i', len(e)) + e for e in entries)


def images(sizes):
    return [png(size, i) for i, size in enumerate(sizes)]


def text(s):
    return s.encode('utf-8')


def shorts(values):
    return struct.pack('>%dh' % len(values), *values)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# A MIDI file of one track holding only its end: no sound at all.
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'

MENU = images([(16, 16)] * 4 + [(60, 20), (77, 24), (20, 10), (176, 220), (176, 60), (60, 20)]
              + [(100, 18)] * 21 + [(12, 12), (10, 10), (8, 30), (30, 12)]) + [
    text('关于\n便利店经营游戏\n版本 1.0'),
    text('帮助\n方向键移动光标，5键或确认键选择。\n0键进货或补货，5键在货架上放置商品牌。\n'
         '7键选择指示牌，9键升级，1、3键调整速度。\n左软键打开菜单，右软键暂停。\n达到目标金额即可过关。'),
    text('开始新游戏\n以前的进度将被清除。\n按0键立即开始。'),
    text('恭喜！\n十四个关卡已经全部完成！')]

LIST = images([(176, 34), (28, 30), (28, 30), (30, 30), (30, 30), (14, 14), (14, 14), (40, 10), (24, 12),
               (176, 19), (32, 14), (32, 32), (32, 32)] + [(12, 12)] * 7 + [(5, 7)] * 12
              + [(20, 20)] * 5 + [(16, 16)] * 3 + [(20, 20)] * 3 + [(10, 10)] * 4 + [(24, 14)] * 3
              + [(7, 10)] * 10 + [(20, 20), (20, 12)])

ACCOUNT = images([(120, 40), (40, 16)] + [(10, 14)] * 10 + [(120, 20)] * 2 + [(80, 14)] * 6
                 + [(120, 40)] + [(8, 12)] * 11 + [(10, 10)] * 3)

SELECT = images([(176, 27), (20, 21), (100, 21), (20, 21), (20, 8), (8, 23), (176, 6), (176, 6)]
                + [(8, 12)] * 20)

HIGHSCORE = images([(40, 14)] + [(12, 14)] * 26 + [(8, 12)] * 10
                   + [(60, 20), (80, 16), (12, 12), (8, 10), (90, 30), (100, 24), (40, 14), (40, 14),
                      (40, 14), (40, 20), (40, 14), (8, 8), (6, 8), (20, 21), (8, 2), (8, 3), (6, 6),
                      (30, 20), (150, 10)]) + [
    text('排行榜\n输入名字\n新纪录\n名字\n分数\n上传分数\n返回\n上传中：\n已取消\n您的排名：\n'
         '在线排行榜\n公告\n无法连接网络，请稍后再试。')]

# img.pak: set 0 the 15 tile types, set 1 the actor images, set 2 the 33 goods (group * 3 + tier).
TILE_IMAGES = [(22, 16)] * 15
ACTOR_IMAGES = ([(22, 16), (22, 16), (22, 16), (10, 6), (12, 10), (12, 10), (12, 10)] + [(14, 22)] * 7
                + [(22, 8), (22, 8), (22, 6), (22, 10)] + [(8, 8)] * 28)
GOODS_IMAGES = [(16, 16)] * 33
IMG = images(TILE_IMAGES + ACTOR_IMAGES + GOODS_IMAGES)

# Tile kinds 0..15 (TileMap.getTileFrame): 0 floor, 1 wall, 2..7 shelves, 8/9 signs, 10..12 arrows,
# 13 counter, 15 sends walkers down. Walkers collide with kinds whose mask has bit 0.
SOLID_KINDS = (1, 2, 3, 4, 5, 6, 7)
GAMECONFIG = (bytes([16]) + b''.join(bytes([0]) + struct.pack('>i', 1 if kind in SOLID_KINDS else 0)
                                     + bytes([0, 0, 22, 16]) for kind in range(16))
              + bytes([4, 0, 14, 15, 15])  # section starts: levels, layouts, sprite sets, actor types
              + bytes([3, len(TILE_IMAGES), len(ACTOR_IMAGES), len(GOODS_IMAGES)]))

# Tile types: 0 floor, 1 sign 0, 2 sign 1, 3..5 arrows, 6 wall, 7 counter, 8..13 shelves of kinds
# 2..7, 14 sends walkers down. Their kinds, two nibbles a byte:
TYPE_KINDS = [0, 8, 9, 10, 11, 12, 1, 13, 2, 3, 4, 5, 6, 7, 15]
LAYOUT = bytes([len(TYPE_KINDS), 0, 0, len(TYPE_KINDS)]) + bytes(
    TYPE_KINDS[i] << 4 | (TYPE_KINDS[i + 1] if i + 1 < len(TYPE_KINDS) else 0) for i in range(0, len(TYPE_KINDS), 2))

# The board, 10 x 12 cells of 22 x 16: the door (exit marker) above column 1, aisles winding down
# between shelves to the counter C, then out at the bottom (D).
BOARD = ['W.WWWWWWWW',
         'W.6666666W',
         'W........W',
         'W3333333.W',
         'W........W',
         'W.3333333W',
         'W........W',
         'W3333333.W',
         'W........W',
         'W.5555555W',
         'WCWWWWWWWW',
         'WDWWWWWWWW']
CELL_TYPES = {'.': 0, 'W': 6, 'C': 7, 'D': 14, '2': 8, '3': 9, '4': 10, '5': 11, '6': 12, '7': 13}


def level():
    grid = bytes(CELL_TYPES[c] for row in BOARD for c in row)
    # placeSprites: total count, then (type, count, column, row, direction): the player, the
    # entrance marker beside the counter and the exit marker at the door.
    sprites = bytes([3, 0, 1, 4, 2, 0, 12, 1, 2, 10, 0, 13, 1, 1, 0, 0])
    types = bytes([47]) + bytes(range(47))
    k = 20 + len(grid)
    k5 = k + 2
    k4 = k5 + 2
    k2 = k4 + len(types)
    k3 = k2 + len(sprites)
    return (struct.pack('>5H', k, k5, k2, k3, k4) + bytes([0x40, 0xff, 0, 0, 0, 0, len(BOARD[0]), len(BOARD), 22, 16])
            + grid + shorts([0, 0]) + types + sprites)


def actor(image_set, first, count, parts, frames, lists, poses, scale):
    """Actor.parse: image groups, parts (image, dx, dy, transform), frames (parts, pose), frame
    lists, poses of boxes (mask, x, y, w, h), transform mask, scale, layer, three buffer sizes."""
    data = bytes([image_set, 1, first, count, len(parts)])
    data += b''.join(struct.pack('>Bbbb', *part) for part in parts)
    data += bytes([len(frames)]) + b''.join(bytes([len(f)]) + bytes(f) + bytes([pose]) for f, pose in frames)
    data += bytes([len(lists)]) + b''.join(bytes([len(l)]) + bytes(l) for l in lists)
    data += bytes([len(poses)]) + b''.join(bytes([len(p)]) + b''.join(struct.pack('>Bbbbb', *box) for box in p)
                                           for p in poses)
    return data + bytes([0, scale, 0, 0, 0, 0])


WALKER = [(1, -11, -8, 22, 16)]
ACTORS = ([actor(1, 0, 1, [(0, -11, -8, 0)], [([0], 0)], [[0]], [[(0, -11, -8, 22, 16)]], 4),
           actor(1, 1, 2, [(0, -11, -8, 0), (1, -11, -8, 0)], [([0], 0), ([1], 0)], [[0, 0, 0, 1, 1, 1]], [[]], 4),
           actor(1, 3, 1, [(0, -5, -3, 0)], [([0], 0)], [[0]], [[]], 1)]
          + [actor(1, 4, 3, [(i, -6, -5, 0) for i in range(3)], [([i], 0) for i in range(3)],
                   [[i] * 8 for i in range(3)], [WALKER], 3)] * 2
          + [actor(1, 7 + i, 1, [(0, -7, -18, 0)], [([0], 0)], [[0] * 4] * 4 + [[0] * 20, [0] * 2], [WALKER], 3)
             for i in range(7)]
          + [actor(1, 14, 2, [(0, -11, -4, 0), (1, -11, -4, 0)], [([0], 0), ([1], 0)], [[0], [1, 0, 1, 0, 1, 0]], [[]], 2),
             actor(1, 16, 2, [(0, -11, -3, 0), (1, -11, -5, 0)], [([0], 0), ([1], 0)], [[0, 0, 0, 1, 1, 1]], [[]], 2)]
          + [actor(2, kind, 1, [(0, -8, -8, 0)], [([0], 0)], [[0]], [[]], 2) for kind in range(33)])

CONFIG = [level() for _ in range(14)] + [LAYOUT] + ACTORS


def stage(money, goal, length, bags, cards, card_cap, slots, slot_cap, shop, events):
    """stageinfo: money and goal in hundreds, length, a customer count recomputed by the game, two
    bag counts, card limit and cap, slots and cap, 11 x 3 shop table, then (time / 15, code)."""
    table = [0] * 33
    for group, tiers in shop.items():
        table[group * 3:group * 3 + len(tiers)] = tiers
    return shorts([money, goal, length, 0] + bags + [cards, card_cap, slots, slot_cap] + table
                  + [v for event in events for v in event])


def customers(start, step, kinds):
    return [(start + i * step, kind) for i, kind in enumerate(kinds)]


SHOPS = [{0: [1], 1: [1], 2: [1]}, {0: [1], 1: [1], 2: [1]}, {0: [1, 1], 1: [1], 2: [1], 3: [1]}]
STAGES = []
TUTORIALS = []
for n in range(14):
    shop = SHOPS[min(n, 2)] if n < 3 else {0: [1, 1], 1: [1, 1], 2: [1], 3: [1], 6: [1], 8: [1], 9: [1]}
    kinds = [(n + i) % (3 + min(n, 4)) for i in range(6 + n)]
    events = [(1, 20)] + customers(2, 6, kinds[:2]) + [(12, 10), (13, 21)] + customers(14, 6, kinds[2:4]) + \
        [(26, 12), (27, 22)] + customers(28, 6 - min(n, 3), kinds[4:])
    STAGES.append(stage(15 + n * 2, 16 + n * 3, 60 + n * 5, [1, 0], 3, 6, 2, 5, shop, events))
    TUTORIALS.append(text('顾客来了！按0键进货，再按5键在货架上放置商品牌。\n'
                          '获得了一块指示牌。按7键选择，在地面上按5键放置。\n'
                          '获得了一块箭头指示牌。放在通道上可以改变顾客的方向。'))

write('img.pak', pak(IMG))
write('gameconfig', GAMECONFIG)
write('config.pak', pak(CONFIG))
write('stageinfo.pak', pak(STAGES))
write('tutorial.pak', pak(TUTORIALS))
for name, entries in (('menu.pak', MENU), ('list.pak', LIST), ('account.pak', ACCOUNT),
                      ('select.pak', SELECT), ('highscore.pak', HIGHSCORE)):
    write(name, pak(entries))
write('C_Store.mid', MIDI)
