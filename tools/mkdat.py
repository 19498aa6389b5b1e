#!/usr/bin/env python3
"""Writes the game's fixed-format data files into src/main/resources/im/ from the tables below.

Formats are the ones the game's loaders read:
  Creat.dat, about.dat, word.dat  GameUtil.loadData: u16 LE count, then u16 LE length + UTF-8 each
  goods.dat                       GameUtil.loadTable: u32 LE total length, u16 LE columns, a type
                                  byte per column (1 = s16 LE), u16 LE rows, then the cells
  smc.dat                         SmsPaymentScreen.loadItems: s8 count, then name, price, code
  smcf.dat                        SmsPaymentScreen.loadRouting: u16 LE records, s8 slots, then
                                  key, code, number, text, fee per record
Run: python3 tools/mkdat.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'im')


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('<H', len(b)) + b


def strings(lines):
    return struct.pack('<H', len(lines)) + b''.join(utf(s) for s in lines)


# Left soft key, right soft key, canvas width, height, telType, font height, paid switch
# (shop and unlock check on), game code, phone model (the billing routing key).
CREAT = ['-6', '-7', '240', '320', '0', '16', '1', '001', 'N7370']

ABOUT = ['关于本游戏#r动作冒险游戏#r版本 1.0 #r#r方向键移动，确认键攻击。']

WORD = [
    # 0 help
    '左右键或4、6键移动，上键或2键跳跃，下键或8键下蹲，确认键或5键攻击。'
    '1键使用回复药，3键召唤小兽，7键在水中召唤乌龟，9键召唤惊雷鸟。'
    '怪物虚弱时靠近按0键开始捕捉，按1至9键选中标记的格子即可收服；骑乘时按0键离开坐骑。'
    '每关收集三件宝物，集齐一页的九件宝物即可挑战该页的头目。',
    # 1 boss row locked
    '集齐本页的九件宝物后才能挑战头目！',
    # 2 saved on entering stage select
    '游戏已自动保存。',
    # 3 stage select marquee
    '左右键选择地区，确认键打开，上下键选择关卡，确认键进入。',
    # 4 loading title
    '载入中',
    # 5-7 loading tips
    '提示：怪物虚弱时按0键可以捕捉它。',
    '提示：骑上乌龟可以在水中自由行动。',
    '提示：从太高的地方落下会摔死。',
    # 8-13 shop items
    '回复药十个',
    '攻击力加倍',
    '生命上限加倍',
    '小兽九只',
    '乌龟九只',
    '惊雷鸟九只',
    # 14 not read by the game
    '',
    # 15-16 game over choices
    '重新开始',
    '返回主菜单',
    # 17 new game over a save (18: operator build)
    '开始新游戏将覆盖原有的存档，确定吗？',
    '开始新游戏将覆盖原有的存档，确定吗？',
]

# Shop items 0-6 (6 unlocks every level): name, price in yuan, billing code.
ITEMS = [
    ('回复药十个', 2, 1),
    ('攻击力加倍', 4, 2),
    ('生命上限加倍', 4, 3),
    ('小兽九只', 2, 4),
    ('乌龟九只', 2, 5),
    ('惊雷鸟九只', 2, 6),
    ('开启全部关卡', 4, 7),
]

# Billing routing per phone model: code, number, message text, fee per message in yuan.
ROUTES = [(model, code, '1066000%d' % code, 'MIDACT%03d' % code, 2)
          for model in ('N7370', 'N7610') for (_, _, code) in ITEMS]

# goods.dat: one row per sprite type and sub-id. Column 0 type, 1 sub-id, 2 full HP, 3 damage.
# MonsterAi takes a sprite's row as the first row of its type plus its sub-id, so a type's rows
# follow each other in sub-id order. The hero hits for 30 and has 300 HP. The creatures (301, 305,
# 307) are weakened below a quarter of their HP: 130 leaves 10 after four hits of 30 (or two of
# 60); their damage is also what they deal when ridden. A cannon (403) explodes at 20 HP.
GOODS_COLUMNS = [1, 1, 1, 1]
GOODS = [
    (301, 0, 130, 40),  # creature, bites
    (303, 0, 300, 40),  # boss of b1
    (304, 0, 300, 40),  # boss of b2
    (305, 0, 130, 30),  # creature, in water
    (306, 0, 360, 30),  # boss of b3
    (307, 0, 130, 25),  # creature, flying; its shots
    (401, 0, 60, 20),   # springer
    (402, 0, 60, 15),   # slime; its trail
    (403, 0, 80, 30),   # cannon; its shell and explosion
    (404, 0, 90, 25),   # axe thrower; its axe
    (405, 0, 60, 20),   # patroller
    (406, 0, 60, 25),   # diver
    (407, 0, 90, 20),   # cloud dropper; its cloud
    (408, 0, 30, 10),   # fish
    (409, 0, 60, 20),   # turret; its shell
    (410, 0, 90, 20),   # twin shooter; its balls
    (411, 0, 90, 30),   # ambusher
    (500, 0, 600, 30),  # final boss
]


def goods():
    body = struct.pack('<H', len(GOODS_COLUMNS)) + bytes(GOODS_COLUMNS) + struct.pack('<H', len(GOODS))
    for row in GOODS:
        body += b''.join(struct.pack('<h', v) for v in row)
    return struct.pack('<I', len(body) + 4) + body


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('Creat.dat', strings(CREAT))
    write('about.dat', strings(ABOUT))
    write('word.dat', strings(WORD))
    write('smc.dat', bytes([len(ITEMS)]) + b''.join(utf(n) + bytes([p, c]) for n, p, c in ITEMS))
    write('smcf.dat', struct.pack('<H', len(ROUTES)) + bytes([len(ITEMS)])
          + b''.join(utf(m) + bytes([c]) + utf(num) + utf(t) + bytes([fee]) for m, c, num, t, fee in ROUTES))
    if GOODS:
        write('goods.dat', goods())


if __name__ == '__main__':
    main()
