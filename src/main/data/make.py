#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources: placeholder images (flat fills),
/sound.bin, /sheet.bin, /stage.bin and /scene.bin. The texts live in src/main/resources/text.txt.

Packed files are: entry count (u16), each entry's length (s32), then the entries back to back,
as Clock.openStream reads them. Run: python3 src/main/data/make.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def packed(entries):
    return (struct.pack(">H", len(entries)) + b"".join(struct.pack(">i", len(e)) for e in entries)
            + b"".join(entries))


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


# Flat fills the size their drawing assumes: the splash, logo, story frame and purchase box; the
# stage tile strips (16 by 8 cells, codes 0..31 in two rows); the sprite images, each holding every
# frame its sheets cut, mirrored or not (foe.png the clocks' 32 by 40); the 6 by 8 digits in two
# rows of five; the menu background.
IMAGES = {
    "zhuoyu.png": (240, 320, (255, 255, 255)), "logo.png": (200, 100, (40, 60, 120)),
    "juqin1g.png": (240, 320, (20, 20, 60)), "massage.png": (220, 160, (230, 230, 230)),
    "louis.png": (256, 16, (60, 110, 60)), "louis1.png": (256, 16, (130, 110, 70)),
    "louis2.png": (256, 16, (70, 90, 130)), "louis4.png": (256, 16, (110, 70, 110)),
    "hero.png": (32, 32, (230, 200, 60)), "foe.png": (32, 40, (200, 60, 60)),
    "prop.png": (32, 32, (150, 120, 90)), "hud.png": (240, 96, (30, 30, 90)),
    "num.png": (30, 16, (255, 255, 255)), "menu.png": (240, 320, (30, 40, 80)),
}


def midi(note):
    track = bytes([0, 0x90, note, 100, 48, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def wav(samples):
    data = bytes([128]) * samples
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)


# Sounds 0..7 are MIDI (6 loops as music), 8..11 WAV.
SOUNDS = [midi(60 + i) for i in range(8)] + [wav(400) for i in range(4)]



def sheet(image, size, header, actions, moves=None, ticks=None, visible=True, frames=1, cells=None, centred=False):
    """One kind's sheet: the body frame repeated frames times (or no part at all), one cell per
    action, each action with all four velocity bits set. moves gives the even action of a pair
    its [velocityX, velocityZ, velocityY, gravity]; the odd one faces down, so its Z is negated.
    The body stands on its point, or is centred on it (the HUD's)."""
    w, h = size
    moves, ticks, cells = moves or {}, ticks or {}, cells or {}
    body = bytes([0, 0, 1, 0, 0, (-w // 2) & 255, (-h // (2 if centred else 1)) & 255]) if visible else bytes([0, 0, 0])
    out = struct.pack(">H", image) + struct.pack(">4b", *header)
    out += struct.pack(">H", 1) + bytes([0, 0, w, h]) + struct.pack(">H", frames) + body * frames
    out += struct.pack(">H", actions)
    for a in range(actions):
        x, z, y, g, bits = (moves.get(a & ~1, ()) + (0, 0, 0, 0, 15)[len(moves.get(a & ~1, ())):])
        parts = cells.get(a & ~1, [(0, ticks.get(a & ~1, 4))])
        out += bytes([1 + 2 * len(parts) + 1 + 8, len(parts)]) + b"".join(bytes(p) for p in parts) + bytes([bits])
        out += struct.pack(">4h", x, -z if a & 1 else z, y, g)
    return out


# Speeds in 1/256 px a tick, stored facing left: walking 2 px across and 1 px in depth.
WALK, RUN, BACK, SHOT = (-512, -256), (-1024, -512), (512, 256), (-1536, -768)
HERO, FOE, PROP, HUD = 1, 2, 3, 4
SHEETS = {
    0: sheet(HERO, (14, 24), (-6, 6, 10, 0), 58, frames=57,
             moves={4: WALK, 30: WALK, 6: (-512, 0), 8: (-512, 0), 32: (-512, 0), 34: (-512, 0), 12: BACK,
                    20: WALK + (-1280, 128), 36: (0, 0, 0, 128, 12)},
             ticks={10: 10, 46: 12, 12: 12, 18: 4, 22: 1, 24: 8, 26: 8, 38: 8, 42: 8, 48: 16},
             cells={40: [(f, 3) for f in range(38, 43)]}),
    1: sheet(HERO, (18, 16), (-6, 6, 8, 0), 26, moves={8: WALK, 10: WALK, 12: WALK, 14: WALK, 16: BACK, 18: BACK,
                                                       20: BACK, 22: BACK}, ticks={16: 12, 18: 12, 20: 12, 22: 12, 24: 10}),
    2: sheet(HERO, (12, 22), (-6, 6, 8, 0), 26, moves={2: WALK, 4: (-512, 0), 6: (-512, 0), 10: WALK + (-1280, 128),
                                                       12: WALK + (-1280, 128), 8: (0, 0, 0, 0, 0), 14: (0, 0, 0, 128, 12), 20: BACK},
             ticks={8: 4, 18: 10, 20: 12}),
    3: sheet(FOE, (14, 20), (-6, 6, 8, -4), 16, moves={2: WALK, 6: RUN, 4: BACK}, ticks={4: 12, 10: 10}),
    4: sheet(FOE, (14, 22), (-6, 6, 8, -4), 14, moves={10: BACK}, ticks={4: 12, 6: 10, 8: 10, 10: 12}),
    5: sheet(FOE, (16, 14), (-6, 6, 6, -4), 8, moves={2: WALK, 4: WALK, 6: BACK}),
    6: sheet(FOE, (14, 20), (-6, 6, 8, -4), 12, moves={0: WALK, 6: BACK, 10: BACK}, ticks={2: 12, 6: 12, 10: 12, 8: 10}),
    7: sheet(FOE, (14, 20), (-6, 6, 8, -4), 16, moves={2: WALK, 10: BACK}, ticks={4: 10, 6: 10, 10: 12, 12: 10, 14: 10}),
    8: sheet(FOE, (10, 10), (-4, 4, 4, -4), 4),
    9: sheet(FOE, (8, 8), (-4, 4, 4, -4), 4, moves={0: RUN, 2: (-224, -112)}),
    10: sheet(FOE, (16, 12), (-4, 4, 6, -4), 10, moves={0: WALK, 8: BACK, 4: (0, 0, 400, 0)}, ticks={4: 16}),
    14: sheet(PROP, (12, 12), (0, 0, 0, 0), 2, ticks={0: 12}),
    15: sheet(PROP, (16, 12), (0, 0, 0, 0), 6, ticks={0: 10}),
    16: sheet(PROP, (16, 24), (-4, 4, 4, -4), 32),
    17: sheet(FOE, (14, 10), (0, 0, 0, 0), 12, moves={0: WALK, 2: WALK, 6: (0, 0, -512, 0)}),
    18: sheet(PROP, (24, 12), (0, 0, 0, 0), 14, moves={4: WALK, 2: (0, 0, 0, 0, 12)}),
    21: sheet(FOE, (8, 4), (-3, 3, 4, -3), 2, moves={0: SHOT}),
    22: sheet(HERO, (12, 4), (0, 0, 0, 0), 2),
    24: sheet(PROP, (12, 12), (-4, 4, 4, -4), 18, moves={6: (-768, -384, -768, 96), 8: (0, 0, -512, 0),
                                                         10: (0, 0, 0, 64), 14: RUN, 16: RUN}),
    27: sheet(PROP, (1, 1), (0, 0, 0, 0), 4, visible=False, moves={2: (0, 0, 0, 0, 0)}),
    28: sheet(FOE, (20, 20), (-6, 6, 6, -6), 6, ticks={0: 10, 4: 10}),
    29: sheet(PROP, (10, 10), (0, 0, 0, 0), 9),
    31: sheet(HERO, (8, 8), (-4, 4, 4, 0), 8, moves={0: RUN, 6: (0, 0, 0, 0, 0)}),
    35: sheet(FOE, (12, 12), (-4, 4, 4, -4), 4),
    36: sheet(FOE, (10, 10), (-4, 4, 4, -4), 6, moves={2: RUN}),
    37: sheet(FOE, (16, 8), (-6, 6, 6, -6), 2, moves={0: (0, 0, 0, 0, 0)}),
    38: sheet(PROP, (14, 14), (0, 0, 0, 0), 12, moves={2: (0, 0, -512, 0), 4: (0, 0, 0, 128), 6: RUN}, ticks={10: 10}),
    39: sheet(HERO, (20, 16), (-6, 6, 6, -6), 2, ticks={0: 10}),
    41: sheet(FOE, (32, 40), (-8, 8, 40, -8), 52, moves={30: (-512, -256), 32: (-512, -256), 34: (-512, -256)},
              ticks={18: 12, 20: 12, 22: 12, 24: 12, 26: 12, 28: 12, 0: 10, 2: 10, 4: 10, 38: 10}),
    42: sheet(FOE, (8, 8), (-3, 3, 3, -3), 2, moves={0: RUN}),
    46: sheet(PROP, (16, 16), (0, 0, 0, 0), 4, moves={0: WALK}),
    19: sheet(HUD, (12, 12), (0, 0, 0, 0), 25, centred=True),
}
# Stage effects and markers draw nothing.
for kind in (43, 47, 48, 49):
    SHEETS[kind] = sheet(PROP, (1, 1), (0, 0, 0, 0), 2, visible=False)
for kind in (13, 20, 23, 25, 30, 32, 33, 34):
    SHEETS[kind] = sheet(PROP, (1, 1), (0, 0, 0, 0), 16, visible=kind in (20, 25, 33))
for kind, image, size in ((11, PROP, (16, 12)), (12, PROP, (12, 12)), (26, PROP, (10, 14)), (44, PROP, (16, 16)),
                          (45, PROP, (16, 16))):
    SHEETS[kind] = sheet(image, size, (0, 0, 0, 0), 48, moves={12: (0, 0, 0, 128), 14: (0, 0, 0, 128)} if kind == 11 else None)

# Map cells: terrain codes by character.
LEGEND = {" ": 0, "#": 30, ".": 9, ",": 10, "_": 22, "p": 23, "~": 24, "x": 25, "=": 21,
          "a": 26, "b": 27, "c": 28, "d": 29}
LEGEND.update({str(n): n for n in range(1, 9)})


def at(column, row):
    """A cell's centre as a start-tile byte, which Actor doubles into tile units."""
    return column * 2 + 1, row * 2 + 1


def record(kind, column, row, action=0, flags=0, vars=(), dormant=0):
    """Level record: length, 0, kind, action, flag bits, vars length, x and y in pixels, byte 10 set
    to hold the actor back until a trigger spawns it, 7 spare bytes, the vars."""
    return (bytes([18 + len(vars), 0, kind, action & 255, flags, len(vars)])
            + struct.pack(">hh", column * 16 + 8, row * 8 + 4) + bytes([dormant]) + bytes(7)
            + bytes(v & 255 for v in vars))


def stage(intro, rows, records, events=()):
    """Intro scene (-1 none), map width and height in cells and the codes, the scene triggers as
    (actor id, scene) pairs, then the records."""
    data = b"".join(records)
    return (bytes([intro & 255, len(rows[0]), len(rows)]) + bytes(LEGEND[c] for row in rows for c in row)
            + bytes([len(events)]) + bytes(v & 255 for e in events for v in e) + struct.pack(">H", len(data)) + data)


# Scene steps: 0 end; 1 dialog (icon, text); 2 box (icon, text); 3 scrolling text (altText);
# 4 letterbox (on); 5 wait (ticks); 6 camera on actor (id, -1 the player); 7 place actor (id, start
# bytes x, y); 8 action (id, action); 9 next stage; 10 next scene; 11 level text; 12 victory;
# 13 stage cleared. A scene starts with its flags (1 scene music, 2 level music, 4 overlay,
# 8 scrolling level text) and the boss phase.
END, TALK, BOX, SCROLL, LETTERBOX, WAIT, FOCUS, PLACE, ACTION, STAGE, NEXT, LEVEL, VICTORY, CLEARED = range(14)


def scene(flags, boss, *steps):
    return bytes(v & 255 for v in (flags, boss) + sum((tuple(s) for s in steps), ()) + (END,))

def field(*marks, width=16, height=56):
    """A walled room; each mark (column, row, text) writes its characters from that cell on."""
    rows = [["#"] * width] + [["#"] + ["."] * (width - 2) + ["#"] for _ in range(height - 2)] + [["#"] * width]
    for column, row, text in marks:
        rows[row][column:column + len(text)] = list(text)
    return ["".join(row) for row in rows]


START = at(3, 4)
WALL = "#" * 16


def exit_to(stage_index, column=8, row=50):
    return record(13, column, row, vars=(stage_index + 1,) + START)


def plain(enemy_records, marks=(), index=None):
    return [record(0, 3, 4)] + enemy_records + [exit_to(index)]


NEAR = (-4, 4, -4, 4)
SQUARE = (4, 4, 68, -60, -124)
STAGES = [
    # 0: sign, key chest and key door, a pit beside the path, a guard; past the door a sign offers help.
    stage(16, field((11, 11, "pppp"), (11, 12, "pppp"), (11, 13, "pppp"), (11, 14, "pppp"), (0, 16, "#######.########")),
          [record(0, 3, 4), record(26, 5, 6, vars=(4, -6, 6, -6, 6)), record(15, 7, 8, vars=(6,)),
           record(16, 7, 16, vars=(2,)), record(3, 10, 24, vars=(1, 2, -1, 0)), exit_to(1),
           record(26, 8, 18, 44, vars=(0, -6, 6, -6, 6))]),
    # 1: weapons are taken here; a healing charge, a checkpoint, a patrol and a hovering chaser.
    stage(-1, field(), [record(0, 3, 4), record(15, 6, 10, vars=(5,)), record(23, 8, 14, vars=(-1,) + NEAR),
                        record(3, 8, 22, 2, vars=(1, 3) + SQUARE), record(10, 10, 28, vars=(2, -12, 12, -12, 12, 1)),
                        exit_to(2)]),
    # 2: a crate or the hero on the plate opens the gate through the controller.
    stage(-1, field((0, 18, "########.#######")),
          [record(0, 3, 4), record(11, 5, 10), record(11, 10, 10), record(33, 7, 13, 2),
           record(16, 8, 18, vars=(3,)), record(30, 2, 2, vars=(3, -1, -1, 4, -1, -1)), exit_to(3)]),
    # 3: a caster, a chest with a heart, a one-shot marker.
    stage(-1, field(), [record(0, 3, 4), record(15, 5, 10, vars=(8,)), record(12, 12, 8), record(4, 8, 24),
                        exit_to(4)]),
    # 4: a moving carrier by a pit, the companion by the water with a bridge.
    stage(-1, field((2, 12, "pppppp"), (1, 24, "~~~~~~~..~~~~~"), (1, 25, "~~~~~~~..~~~~~")),
          [record(0, 3, 4), record(18, 4, 10, 4, vars=(2, 4, -60)), record(1, 6, 18), exit_to(5)]),
    # 5: a shooter and an arrow trap.
    stage(-1, field(), [record(0, 3, 4), record(15, 6, 8, vars=(3,)), record(6, 8, 22, vars=(-1, 2)),
                        record(20, 1, 16, 0, 1, vars=(60, 30)), exit_to(6)]),
    # 6: an ambusher, a rock to throw and a mine.
    stage(-1, field(), [record(0, 3, 4), record(7, 8, 20, vars=(3, -1, -8, 8, -4, 12)), record(24, 5, 12, 4),
                        record(24, 11, 16), exit_to(7)]),
    # 7: the serpent and the strike weapon that beats it.
    stage(-1, field(), [record(0, 3, 4), record(15, 5, 9, vars=(4,)), record(5, 8, 22, vars=(-1, 3)), exit_to(8)]),
    # 8: the second character joins; triggers switch to her and back.
    stage(-1, field(), [record(0, 3, 4), record(2, 5, 8, 0, 1), record(23, 7, 12, vars=(-4,) + NEAR),
                        record(23, 9, 24, vars=(-3,) + NEAR), exit_to(9)]),
    # 9: a crate pushed onto the sensor opens the gate; a patrolling hazard.
    stage(-1, field((0, 18, "########.#######")),
          [record(0, 3, 4), record(11, 6, 10), record(32, 8, 12, vars=(1,)), record(16, 8, 18, vars=(3,)),
           record(30, 2, 2, vars=(2, -1, -1, 3, -1, -1)), record(17, 6, 26, vars=(2, -1, 2, 4, -60)), exit_to(10)]),
    # 10: a boxed mover, a bubble, the hook item and a launch point over a pit.
    stage(-1, field((2, 21, "pppppppppp"), (2, 22, "pppppppppp")),
          [record(0, 3, 4), record(46, 3, 14, vars=(-1, -6, 6, -2, 12)), record(38, 10, 10), record(29, 6, 8),
           record(25, 8, 18), exit_to(11)]),
    # 11: a wall with no gate: the room exit takes the hero past it.
    stage(-1, field((0, 18, WALL)), [record(0, 3, 4), record(23, 8, 14, vars=(3,) + NEAR), exit_to(12)]),
    # 12: blockers and a one-shot object among enemies.
    stage(-1, field(), [record(0, 3, 4), record(44, 5, 12), record(45, 11, 12), record(12, 8, 16),
                        record(3, 6, 24, vars=(1, 2, -1, 0)), record(10, 10, 28, vars=(1, -12, 12, -12, 12, -1)),
                        exit_to(13)]),
    # 13: a switch struck opens the gate.
    stage(-1, field((0, 18, "########.#######")),
          [record(0, 3, 4), record(33, 10, 12, 6), record(16, 8, 18, vars=(0,)),
           record(30, 2, 2, vars=(1, -1, -1, 2, -1, -1)), exit_to(14)]),
    # 14: the boss's three clocks; weapons in chests; when all three are gone the held-back marker
    # appears and its scene declares the victory. The clocks take turns at 84 to 156 px and at
    # 300 to 384 px across, facing down (action 1) as every turn places them, so the arena is 28
    # cells wide; the hero starts off their paths.
    stage(18, field(width=28), [record(0, 13, 19), record(15, 11, 22, vars=(2,)), record(15, 14, 23, vars=(3,)),
                        record(15, 17, 22, vars=(4,)), record(41, 7, 2, 1, 1, vars=(0,)),
                        record(41, 5, 2, 1, 1, vars=(1,)), record(41, 9, 2, 1, 1, vars=(2,)),
                        record(30, 1, 1, vars=(4, 5, 6, 8, -1, -1)), record(12, 14, 38, dormant=1)],
          events=[(8, 17)]),
    # 15: the last room exit clears the game.
    stage(-1, field(), [record(0, 3, 4), record(23, 8, 30, vars=(15,) + NEAR)]),
]
SCENES = [scene(0, 0) for n in range(16)]
# Room scenes take the hero into the room. Room 3: past the wall, then a level text. Room 15: the end.
SCENES[3] = scene(2, 0, (PLACE, -1) + at(8, 26), (FOCUS, -1), (BOX, 0, 12), (LEVEL, 0))
SCENES[15] = scene(1, 0, (LETTERBOX, 1), (PLACE, -1) + at(8, 40), (ACTION, -1, 0), (TALK, 0, 11), (CLEARED,))
SCENES += [
    scene(1, 0, (LETTERBOX, 1), (TALK, 0, 0), (TALK, 12, 1), (LETTERBOX, 0), (NEXT, 19)),  # 16 stage 0 intro
    scene(1, 2, (TALK, 0, 10), (VICTORY,), (LEVEL, 1), (STAGE, 15)),                     # 17 boss victory
    scene(5, 1, (LETTERBOX, 1), (TALK, 41, 6), (LETTERBOX, 0)),                         # 18 stage 14 intro
    scene(0, 0, (FOCUS, 2), (WAIT, 15), (SCROLL, 4), (FOCUS, -1)),                      # 19 the chest shown
]

if __name__ == "__main__":
    for name, (w, h, rgb) in IMAGES.items():
        write(name, png(w, h, rgb))
    write("sound.bin", packed(SOUNDS))
    write("sheet.bin", packed([SHEETS.get(kind, b"") for kind in range(50)]))
    write("stage.bin", packed(STAGES))
    write("scene.bin", packed(SCENES))
