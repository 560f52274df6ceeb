#!/usr/bin/env python3
"""Writes the game's packed resource files into src/main/resources/.

Output: /1 (font and title), /2 (sprites), /3../11 (levels 0..8), /12 (text banks),
/13 (tilesets), /14 (sine table), /15 (silent music), logo.png and u.png.

The formats are documented in the Java readers: GameView's packed-file reader
(header, offsets, entries), Sprite.load (sprite entries) and Actor's record
layout (level actor records). There is no art: every picture, frame and tile is
a plain box. Standard library only; the output is the same bytes on every run.
Run from the project root:  python3 tools/make_data.py

RECORD LAYOUT (12 shorts per actor; Actor.java reads the same table)
  idx  meaning
  0    type
  1    id (unique in the level, > 0; the player 1)
  2    x: world pixels, centre of the feet
  3    y: world pixels, feet (bottom) = row*16 of the floor tile row it stands on
  4    flags: bit 0 = faces left
  5    w: zone width px (zones/triggers), body width (bosses), else 0
  6    h: zone height px, body height (bosses), else 0
  7    a: guards, vehicles: half-range px; focus zones (type 22): focus mode 0..2
  8    b: animation at the start (47, 49 / 39 / 28: still guards 4 / 9 and vehicles 17)
  9    c: focus zones: camera offset x (the player's x in the view)
  10   d: focus zones: camera offset y
  11   variant: item kind (type 3), guard sprite 0..8 (type 4), vehicle 0..2
       (type 17); type 9 / 19: 1 = shows a health bar; type 2: its level flag
Type 2 is a trigger: what a (7), b, c, d do is in Actor's layout table.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ---------------------------------------------------------------- packing

def pack(entries):
    """Packed file: u16 count, u16 1, u16 0, (count+1) absolute u32 offsets, entries (filler + data)."""
    pos = 6 + 4 * (len(entries) + 1)
    offsets, body = [], b""
    for data in entries:
        offsets.append(pos)
        body += b"\0" + data
        pos += 1 + len(data)
    offsets.append(pos)
    return struct.pack("<3H", len(entries), 1, 0) + struct.pack("<%dI" % len(offsets), *offsets) + body


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)

# ---------------------------------------------------------------- sprites

def sprite(palettes, frames, anims):
    """palettes: [(r,g,b)]; frames: [(w, h, ox, oy, (r,g,b))]; anims: [(ticks, [frame, ...])]."""
    out = struct.pack("<B", len(palettes)) + b"".join(struct.pack("<3B", *c) for c in palettes)
    out += struct.pack("<H", len(frames))
    for w, h, ox, oy, c in frames:
        out += struct.pack("<HHhh3B", w, h, ox, oy, *c)
    out += struct.pack("<H", len(anims))
    for ticks, seq in anims:
        out += struct.pack("<BB", len(seq), ticks) + bytes(seq)
    return out


WHITE, BLACK, GREY = (255, 255, 255), (0, 0, 0), (128, 128, 128)


def make_file1():
    font = sprite([WHITE, (255, 220, 0), (255, 96, 64)], [], [])
    title = sprite([WHITE, (255, 220, 0)], [(176, 195, 0, 0, (24, 24, 40))], [])
    logo = sprite([WHITE], [(120, 40, -60, 0, (200, 60, 40))], [])
    return pack([font, title, logo])


def hud_sprite():
    """Slot 15: HUD and menu pieces."""
    f = [(8, 8, -4, -4, GREY) for _ in range(85)]
    for i, c in enumerate([(255, 255, 255), (255, 80, 80), (80, 160, 255), (80, 220, 80)]):
        f[i] = (12, 12, -6, -6, c)                              # weapon icons
    f[8] = (8, 8, 0, 0, (200, 200, 200))                        # vehicle icon
    for i, c in zip((9, 10, 11), [(80, 120, 255), (80, 200, 80), (220, 60, 60)]):
        f[i] = (16, 16, -8, -8, c)                              # dialog portraits
    f[49] = f[50] = (20, 8, -10, -4, (220, 60, 60))             # boss labels
    f[60] = (72, 72, -36, -36, (40, 40, 80))                    # weapon-menu ring
    f[61] = (24, 24, -12, -12, (40, 40, 80))
    f[62] = (48, 48, -24, -24, (40, 40, 80))
    for i, c in zip((63, 64, 65, 66), [(200, 60, 60), (60, 200, 60), (60, 60, 200), (200, 200, 60)]):
        f[i] = (72, 72, -36, -36, c)                            # highlights up/left/down/right
    for i, c in zip((67, 68, 69), [(220, 40, 40), (255, 140, 140), (255, 255, 255)]):
        f[i] = (24, 20, 2, 3, c)                                # health icons
    f[70] = (8, 70, -2, -70, (60, 200, 60))                     # gauge
    f[71] = (8, 86, -2, -86, (120, 255, 120))                   # gauge upgraded
    f[72] = (40, 40, -20, -20, (40, 40, 80))                    # pickup box
    f[73] = (60, 40, -30, -20, (40, 40, 80))
    f[74] = (60, 40, -30, -20, (60, 60, 120))                   # pickup count
    f[75] = (60, 40, -30, -20, (90, 90, 160))
    f[76] = (110, 8, -55, -4, (200, 200, 200))                  # boss bar frame
    f[77] = (6, 6, 0, 0, (255, 0, 255))                         # portal marker
    f[84] = (8, 8, 0, -8, WHITE)                                # HUD corner mark
    a = [(1, [4]) for _ in range(44)]
    a[1] = (1, [60])
    a[2], a[3] = (2, [61, 62, 60]), (2, [60, 62, 61])
    for k in range(4):
        a[4 + k] = (1, [63 + k])
        a[8 + k] = (2, [63 + k, 60])
    for k in range(3):
        a[12 + k] = (1, [67 + k])
        a[29 + k] = (2, [5, 6])
        a[32 + k] = (1, [9 + k])
    a[18], a[19], a[20] = (1, [70]), (2, [70, 71, 70, 71]), (1, [71])
    a[21], a[22] = (2, [72, 73, 72]), (2, [73, 72, 73])
    for k in range(23, 27):
        a[k] = (3, [74, 75, 74, 75])
    a[27] = a[28] = (3, [67, 68, 67, 69])
    a[38], a[39], a[40], a[41] = (1, [12, 13]), (1, [14, 15, 16, 17]), (1, [18]), (1, [19])
    a[42], a[43] = (1, [20, 21]), (1, [22, 23])
    return sprite([WHITE], f, a)


GUARD_SLOTS = [1, 9, 19] + list(range(32, 41))


def actor_sprite(slot):
    """Frames: 0 body, 1 attack (body widened by 12 px of reach), 2 hurt/dead; 160 anims."""
    if slot == 0:
        box, col, hurt = (14, 30, -7, -30), (40, 80, 220), (255, 255, 255)
    elif slot in GUARD_SLOTS:
        i = GUARD_SLOTS.index(slot)
        box, col, hurt = (14, 30, -7, -30), (240 - 10 * i, 40 + 8 * i, 40 + 4 * i), (255, 255, 255)
    elif 22 <= slot <= 31:
        i = slot - 22
        box, col = (10, 10, -5, -10), (240 - 12 * i, 200 + 4 * i, 20)
        hurt = col
    elif 41 <= slot <= 43:
        box, col, hurt = (40, 20, -20, -20), (150, 150, 150), (90, 90, 90)
    elif slot == 6:
        box, col, hurt = (12, 32, -6, -32), WHITE, (160, 60, 200)
    elif slot in (12, 16, 21):
        box, col, hurt = (24, 40, -12, -40), (120, 30, 30), (255, 255, 255)
    else:
        box, col, hurt = (16, 16, -8, -16), (160, 100, 60), (255, 255, 255)
    w, h, ox, oy = box
    body = (w, h, ox, oy, col)
    if 22 <= slot <= 31:
        frames = [body, body, body]
    elif slot == 6:
        frames = [body, (w, h, ox, oy, (40, 200, 40)), (w, h, ox, oy, hurt)]
    else:
        light = tuple(min(255, v + 80) for v in col)
        frames = [body, (w + 12, h, ox, oy, light), (w, h, ox, oy, hurt)]
    anims = [(2, [1 if k == 6 else 2 if k in (7, 8) else 0]) for k in range(160)]
    return sprite([BLACK], frames, anims)


def make_file2():
    slots = []
    for s in range(45):
        if s == 15:
            slots.append(hud_sprite())
        elif s == 44:
            slots.append(sprite([WHITE], [(176, 195, -88, -97, (16, 24, 64))], [(1, [0])]))
        elif s == 14:
            slots.append(sprite([WHITE], [(32, 32, -16, -16, (60, 60, 120))], [(1, [0])]))
        elif s == 11:
            frames = [(48, 24, -24, -24, (40 + 20 * k, 200 - 15 * k, 80 + 15 * k)) for k in range(10)]
            slots.append(sprite([WHITE], frames, [(3, [k, k]) for k in range(10)]))
        else:
            slots.append(actor_sprite(s))
    return pack(slots)


# Tilesets: outline, sky, wall, wall top, then five decoration colours.
TILESETS = [
    ((0, 0, 0), (20, 24, 48), (110, 80, 50), (150, 115, 75),
     [(60, 140, 60), (90, 90, 90), (200, 200, 80), (80, 60, 40), (140, 140, 180)]),
    ((0, 0, 0), (16, 32, 40), (100, 100, 110), (140, 140, 150),
     [(60, 120, 140), (200, 120, 60), (80, 80, 80), (180, 180, 60), (60, 160, 100)]),
    ((0, 0, 0), (36, 16, 28), (90, 60, 60), (130, 90, 90),
     [(160, 40, 40), (200, 160, 60), (60, 60, 60), (120, 60, 120), (200, 200, 200)]),
    ((0, 0, 0), (0, 0, 0), (70, 70, 70), (100, 100, 100),
     [(220, 220, 240), (180, 200, 220), (120, 200, 120), (240, 200, 80), (200, 120, 120)]),
    ((0, 0, 0), (0, 0, 0), (60, 50, 40), (90, 80, 70),
     [(240, 240, 200), (160, 220, 160), (220, 160, 220), (120, 180, 240), (240, 160, 100)]),
]


def make_file13():
    sets = []
    for outline, sky, wall, top, decos in TILESETS:
        frames = [(16, 16, 0, 0, c) for c in [sky, wall, top] + decos]
        sets.append(sprite([outline], frames, [(1, [0])]))
    return pack(sets)

# ---------------------------------------------------------------- texts

BANK0 = {
    0: "Main menu", 1: "New game", 2: "Continue", 3: "Select level", 5: "High scores",
    6: "Help", 7: "About", 8: "Exit", 9: "Press fire", 10: "Level", 11: "Resume",
    12: "Restart", 13: "Are you sure?", 14: "No", 15: "Yes", 16: "OK", 17: "Back",
    19: "Skip", 20: "Enable sound?", 21: "on", 22: "off", 23: "Sound", 24: "Total",
    25: "More games", 26: "Right key: retry^Left key: quit",
    27: "Action Game^Version:X.X.X^^Made by the game developers.^^"
        "Use the arrows to move, fire to attack.",
    32: "The old fort on the hill has gone quiet. Guards walk its walls day and night, "
        "and nobody who went in has come back.^^You are sent in alone, with bare hands "
        "and a short list of orders: get past the guards, find the way through each part "
        "of the fort and reach the far gate.^^Move fast and stay out of sight.",
    33: "Bare hands", 34: "Weapon 3", 35: "Weapon 1", 36: "Weapon 2", 45: "More games",
    47: "Easy", 48: "Normal", 49: "Hard", 51: "Kills", 52: "Restores", 53: "Items",
    54: "Alarms", 55: "Time", 56: "Score",
    58: "You found an item. Four of them raise your health.", 59: "Health raised!",
    60: "Move with left and right.^Up jumps.", 61: "Fire attacks.",
    62: "Right soft key pauses.", 63: "Reach the checkpoint to save.",
    64: "Find the exit to finish the level.", 65: "Collect items to raise your health.",
    66: "World 1", 67: "World 2", 68: "World 3",
    69: "The far gate opens and the morning light comes in. The fort is quiet again, "
        "this time for good.^^You walk down the hill with the orders done and the "
        "guards far behind you. Someone will hear about this one day, but not from you.^^"
        "Well done, and thank you.",
    70: "Mission failed.^Try again.", 71: "You were seen.^Try again.",
    72: "Time is up.^Try again.", 73: "Presents", 74: "Game over", 75: "Results",
    76: "Level bonus", 77: "Menu", 78: "An action game", 79: "", 80: "Get ready",
    84: "Thanks for playing!", 85: "Select level", 86: "Left/right: choose",
    87: "Choose with the arrows, fire to confirm",
    88: "Progress will be lost.^Start a new game?",
}

# Dialog lines 0..57: first digit is the speaker (1 hero, 2 chief, 3 guard).
BANK1 = [
    "1Where am I?", "2Get moving.", "1Which way?", "2Follow the wall east.",
    "1It is very quiet here.", "2Too quiet. Stay sharp.", "3Who goes there?", "1Nobody.",
    "3Stop!", "1Not today.", "2Good work so far.", "1Thanks.",
    "2The gate is ahead.", "1I see it.", "3Intruder!", "3Sound the alarm!",
    "1Too late for that.", "2Keep your head down.", "1Understood.", "2Find the checkpoint.",
    "1Found it.", "2Rest a moment.", "1No time.", "3Halt!",
    "3You shall not pass.", "1We will see.", "2There are more of them.", "1I can count.",
    "2Watch the high ground.", "3So you got this far.", "1Step aside.", "3Did you hear that?",
    "3Must be the wind.", "1Lucky me.", "2Almost there.", "1One more wall.",
    "2Mind the guards.", "1Always.", "3Show yourself!", "1Here I am.",
    "2Move quietly.", "1I am trying.", "2The next part is harder.", "1Of course it is.",
    "3Stay where you are!", "1Make me.", "2Well done.", "1Is it over?",
    "2Not yet.", "1Then I keep going.", "3Who let you in?", "1The door was open.",
    "2Head for the exit.", "1On my way.", "3You again!", "1Yes, me again.",
    "2That is the last of them.", "1Time to go home.",
]

LEVEL_PHRASES = [
    "The outer wall", "The yard", "The storehouse", "The barracks", "The long hall",
    "The cellars", "The tower", "The roof", "The far gate",
]
LEVEL_LINES = ["Checkpoint reached", "Hey!", "Stop right there!", "Who goes there?",
               "The exit is ahead.", "All clear.", "Halt!"]          # entries 3..9


# Texts of triggers, entries 10.. of the level's bank.
LEVEL_EXTRA = {2: ["A high wall. Jump over it.", "Stay low under the ledge.", "The gate is near."]}


def text_bank(strings):
    out = b"\0" * 6 + struct.pack(">H", len(strings))
    for s in strings:
        data = s.encode("ascii")
        out += struct.pack(">H", len(data)) + data
    return out


def make_file12():
    banks = [[BANK0.get(i, "") for i in range(89)], BANK1]
    for lvl, phrase in enumerate(LEVEL_PHRASES):
        loading = "Level %d^%s" % (lvl + 1, phrase)
        banks.append([loading, "", loading if lvl == 6 else ""] + LEVEL_LINES + LEVEL_EXTRA.get(lvl, []))
    return pack([text_bank(b) for b in banks])

# ---------------------------------------------------------------- tables, music, pictures

def make_file14():
    return pack([b"".join(struct.pack("<i", round(math.sin(i * 2 * math.pi / 256) * 4096))
                          for i in range(256))])


def silent_midi():
    """Format 0, one track, 96 ticks/quarter: tempo, program change, a quarter rest, end."""
    track = (b"\x00\xff\x51\x03\x07\xa1\x20"    # tempo 500000 us per quarter
             b"\x00\xc0\x00"                    # program change, channel 0, program 0
             b"\x60\xff\x2f\x00")               # after 96 ticks (one quarter rest): end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def make_file15():
    return pack([silent_midi()] * 20)


def png(w, h, rgb):
    """An opaque plain-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\0" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

# ---------------------------------------------------------------- levels

# Guards per level as (type, variant), placed left to right.
GUARDS = [
    [(1, 0), (1, 0)],
    [(1, 0), (4, 0)],
    [(1, 0), (9, 1)],
    [(4, 1), (19, 1)],
    [(9, 1), (19, 0), (1, 0)],
    [(4, 2), (1, 0)],
    [(19, 1), (4, 3)],
    [(9, 1), (1, 0), (4, 4)],
    [(19, 1), (9, 1), (1, 0)],
]
# Boss stages: the boss of each, standing near the end; its beating ends the level, so the exit
# there is frozen (flag 0x100: never updated).
BOSSES = {3: 16, 4: 21}
H, FLOOR, AIR, WALL = 13, 176, 0, 20
STILL = 0x20                            # flag: a guard or vehicle that only a switch zone wakes


def zone(typ, col, cols, **kw):
    """A zone record over columns col..col+cols-1, from the top of the map down to the floor."""
    return dict(typ=typ, x=col * 16 + cols * 8, zw=cols * 16, zh=FLOOR, **kw)


# Level mechanics on the type-5 levels 5..8, as keyword arguments of rec in level_actors:
# a switch zone with a still guard on each; on level 5 a vehicle to ride, a body to carry, and
# a still vehicle in the switch zone that drives as a moving platform under a mode 0 focus zone;
# on level 7 a mode 1 focus zone round the first guard, a trigger zone where being seen fails
# (RETRY text 71) and a mode 2 focus zone.
EXTRA = {
    5: [dict(typ=17, x=400, zw=40, zh=20, var=0),
        dict(typ=4, x=600, flags=STILL, b=49, var=5),
        zone(23, 44, 12), zone(22, 44, 12, c=88, d=120),
        dict(typ=17, x=800, flags=STILL, zw=40, zh=20, a=48, b=28, var=1),
        dict(typ=4, x=860, flags=STILL, a=16, b=47, var=6)],
    6: [zone(23, 40, 8), dict(typ=4, x=720, flags=STILL | 1, a=16, b=47, var=3)],
    7: [zone(22, 12, 15, a=1), zone(2, 40, 10, a=13, b=1, var=1),
        zone(23, 52, 10), zone(22, 52, 10, a=2, c=1, d=100),
        dict(typ=9, x=912, flags=STILL, a=16, b=39, var=1)],
    8: [zone(23, 28, 8), dict(typ=4, x=512, flags=STILL | 1, a=16, b=47, var=0)],
}
BLOCK_COL = 10                          # the low wall block: columns 10..11, rows 9..10


# Triggers (type 2) per level: (x, a, b, c, d, flag); see Actor's layout table.
TRIGGERS = {
    1: [(120, 11, 1, 0, 0, 1),          # hint 1 before the wall (ends on up)
        (216, 11, 2, 0, 0, 2),          # hint 2 before the first guard
        (480, 2, 10, 13, 1, 4)],        # dialog lines 10..13, then cutscene 1
    2: [(120, 7, 10, 0, -1, 1),         # one-message dialog (type 7), level text 10
        (520, 12, 11, -1, 0, 2),        # HUD text 11 until replaced
        (620, 12, 12, 40, 0, 4),        # HUD text 12 for 40 ticks
        (816, 10, 2, 0, 0, 8)],         # cutscene 2, which ends the level
    4: [(816, 2, 29, 30, -1, 1)],       # the boss's dialog, lines 29..30; its end wakes the boss
}


# Cutscenes (chunk 7), in the format GameView.parseAnimations reads: a count byte; each cutscene
# an id short, a track count byte, two skipped bytes; each track a type byte (1 camera, 2 the level
# actor of the id short that follows, 3 an actor of the type short that follows, spawned for it),
# a skipped byte, an event count short; each event a phase short (frames from the start), a
# command count byte and the commands.
def cam(x, y):                          # 11: camera to x, y by the event's phase
    return struct.pack("<Bhh", 11, x, y)


def goto(x, y):                         # 21: the track's actor to x, y by the event's phase
    return struct.pack("<Bhh", 21, x, y)


def anim(a):                            # 22: the track's actor takes animation a
    return struct.pack("<BB", 22, a)


def event(mode):                        # 38: 0 closes the letterbox, 1 narrows, 2 opens, 3 ends the level
    return struct.pack("<Bhh", 38, mode, 0)


def anim_at(actor, a, x):               # 100: the actor of that id takes animation a at x
    return struct.pack("<Bhhh", 100, actor, a, x)


def track(kind, events, ref=None):
    out = struct.pack("<BB", kind, 0) + (struct.pack("<h", ref) if kind in (2, 3) else b"")
    out += struct.pack("<H", len(events))
    return out + b"".join(struct.pack("<hB", t, len(c)) + b"".join(c) for t, c in events)


def cutscenes(scenes):
    out = struct.pack("<B", len(scenes))
    for cid, tracks in scenes:
        out += struct.pack("<hBxx", cid, len(tracks)) + b"".join(tracks)
    return out


CUTSCENES = {
    # after the dialog of level 1: the camera looks ahead, the second guard (id 11) walks up, a
    # guard spawned for the scene comes in and strikes, the bars open, narrow and close
    1: [(1, [track(1, [(15, [cam(560, 40)]), (20, [event(2)]), (35, [event(1)]),
                       (40, [anim_at(11, 6, 630), event(0)]), (45, [cam(560, 40)])]),
             track(2, [(0, [anim(1)]), (30, [goto(620, FLOOR)])], 11),
             track(3, [(0, [goto(760, FLOOR)]), (30, [goto(680, FLOOR)]), (31, [anim(6)]), (45, [])], 1)])],
    # near the exit of level 2: the camera looks at the gate, then the level ends
    2: [(2, [track(1, [(15, [cam(720, 40)]), (20, [event(3)])])])],
}


def level_size(lvl):
    return 48 + 4 * lvl, H


def level_platforms(lvl):
    """(first column, length) of each platform; all on row 8 so the floor stays walkable."""
    w, _ = level_size(lvl)
    starts = [14, w // 2 + 3, w - 14][:3 if lvl % 2 == 0 and lvl not in BOSSES else 2]   # bosses are 40 px tall
    return [(c, 3 + (lvl + i) % 4) for i, c in enumerate(starts)]


def level_actors(lvl):
    """Records as lists of 12 shorts: player, guards, checkpoint, exit, items, triggers, boss, EXTRA."""
    w, _ = level_size(lvl)
    rec = lambda typ, x, flags=0, zw=0, zh=0, a=0, b=0, c=0, d=0, var=0: [typ, 0, x, FLOOR, flags, zw, zh, a, b, c, d, var]
    guards = GUARDS[lvl]
    x0, x1 = 264, (w - (20 if lvl in BOSSES else 8)) * 16   # patrols stay clear of the block, exit and boss
    xs = [x0 + k * (x1 - x0) // (len(guards) - 1) for k in range(len(guards))]
    actors = [rec(0, 40)]
    actors += [rec(t, x, flags=1, a=48, var=v) for (t, v), x in zip(guards, xs)]
    actors.append(rec(5, (w // 2) * 16 + 8, zw=16, zh=32))   # checkpoint
    actors.append(rec(6, (w - 3) * 16, flags=0x100 if lvl in BOSSES else 0, zw=16, zh=32))   # level exit
    # items (type 3): four on level 0, so that play reaches the health upgrade, two elsewhere;
    # on boss stages they upgrade and fill the gauge, so they lie on the way to the boss
    xs = [(w // 2 - 4) * 16, (w // 2 + 4) * 16] if lvl in BOSSES else [80, 112, 136, 216][:4 if lvl == 0 else 2]
    actors += [rec(3, x, var=(lvl + k) % 10) for k, x in enumerate(xs)]
    actors += [[2, 0, x, FLOOR, 0, 16, 96, a, b, c, d, f] for x, a, b, c, d, f in TRIGGERS.get(lvl, [])]
    if lvl in BOSSES:
        actors.append(rec(BOSSES[lvl], (w - 8) * 16, flags=1, zw=24, zh=40))
    actors += [rec(**kw) for kw in EXTRA.get(lvl, [])]
    for i, r in enumerate(actors):
        r[1] = 1 if i == 0 else 9 + i
    return actors


def level_grid(lvl):
    """Collision grid [row][col] of AIR / WALL."""
    w, h = level_size(lvl)
    g = [[AIR] * w for _ in range(h)]
    for r in range(h):
        g[r][0] = g[r][w - 1] = WALL
    for r in (11, 12):
        g[r] = [WALL] * w
    for r in (9, 10):
        g[r][BLOCK_COL] = g[r][BLOCK_COL + 1] = WALL
    for c, n in level_platforms(lvl):
        for k in range(n):
            g[8][c + k] = WALL
    return g


def make_level(lvl):
    w, h = level_size(lvl)
    g = level_grid(lvl)
    size = struct.pack("<HH", w, h)
    flips = bytes((w * h + 3) // 4)
    actors = b"".join(struct.pack("<B12h", 12, *r) for r in level_actors(lvl))
    collision = bytes(v for row in g for v in row)
    bottom = bytes(0 if g[r][c] == AIR else 2 if r == 0 or g[r - 1][c] == AIR else 1
                   for r in range(h) for c in range(w))
    top = [[255] * w for _ in range(h)]
    for c in range(5, w - 2, 9):        # a few decorations up in the air
        r = 2 if (c // 9) % 2 else 4
        if g[r][c] == AIR:
            top[r][c] = 3 + (c // 9 + lvl) % 5
    top = bytes(v for row in top for v in row)
    return pack([actors, collision, size, b"", bottom, size, flips, cutscenes(CUTSCENES.get(lvl, [])), top, size, flips])

# ---------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    write("1", make_file1())
    write("2", make_file2())
    for lvl in range(9):
        write(str(3 + lvl), make_level(lvl))
    write("12", make_file12())
    write("13", make_file13())
    write("14", make_file14())
    write("15", make_file15())
    write("logo.png", png(96, 48, (16, 24, 64)))
    write("u.png", png(64, 64, (40, 40, 40)))


if __name__ == "__main__":
    main()
