#!/usr/bin/env python3
"""Builds src/main/resources/tutorial, the lesson scripts ScriptRunner plays (resources.md §8).

Layout: 15 little-endian u32 lengths, then the 15 opcode streams back to back; every stream ends
in opcode 21. Operands are signed bytes except those of opcode 14; opcodes 1 and 2 store
value << shift, so world values are written as the nearest (value, shift) pair.
World: x 0..16942, y 0..32015; side 0 (the player's) attacks toward y = 32015, the goal there
has its posts at x 7447 and 9495. Headings: 0 = +y, 64 = +x, 128 = -y.
Each lesson lists its cast (everyone else is hidden: field 43 = 2, as for a player sent off),
the ball, then the steps. The first wait pauses the lesson on its instruction (text 375 + L)
until the player gives the key or action it waits for. Run: python3 tools/tutorial/build.py
"""
import math, os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources',
                   'tutorial')

# operands of opcode 7 (the RaceController flag waited for) and of opcode 15 (the timing bar)
PASS, LONG_PASS, SHOOT, VOLLEY, DOUBLE_FIRE, ARROW, FIRE, FIRE_OR_CROSS, SHOOT_ON_BALL, THROUGH = \
    0, 1, 2, 3, 4, 5, 9, 10, 13, 14
TACKLE_BAR, SHOT_BAR = 7, 8
# commands of ActorScript.executeCommand
TAKE_BALL, CURSOR, RUN_TO = 10, 13, 1


def enc(n):
    """(value, shift) with value a signed byte and value << shift nearest to n."""
    best = None
    for s in range(16):
        v = max(-128, min(127, int(round(n / float(1 << s)))))
        if best is None or abs((v << s) - n) < abs((best[0] << best[1]) - n):
            best = (v, s)
    return best


def heading(dx, dy):
    return int(round(math.atan2(dx, dy) * 128 / math.pi)) & 255


class Lesson:
    def __init__(self):
        self.code, self.layer = [0], None   # opcode 0: reset every player and the ball

    def op(self, *b):
        self.code += list(b)

    def side(self, s):
        if s != self.layer:
            self.op(3, s)
            self.layer = s

    def field(self, s, slot, f, n):
        self.side(s)
        self.op(1, slot, f, *enc(n))

    def ball(self, var, n):
        self.op(2, var, *enc(n))


def lesson(cast, ball, steps):
    """cast: (side, slot, x, y, heading or None = facing the ball); ball: (x, y[, z, vx, vy, vz,
    flags, last touch as (side, slot)]); steps: tuples of the step names below."""
    L = Lesson()
    bx, by = ball[0], ball[1]
    shown = set((c[0], c[1]) for c in cast)
    for s in (0, 1):
        for slot in range(11):
            if (s, slot) not in shown:
                L.field(s, slot, 43, 2)
    for s, slot, x, y, h in cast:
        if h is None:
            h = heading(bx - x, by - y)
        for f, n in ((0, x), (1, y), (18, x), (19, y), (16, h), (17, h), (53, 128 * s)):
            if n:
                L.field(s, slot, f, n)
    extra = list(ball[2:]) + [0] * (7 - len(ball[2:]))
    for var, n in zip((0, 1, 2, 3, 4, 5, 10), (bx, by) + tuple(extra[:5])):
        if n:
            L.ball(var, n)
    if extra[5]:
        L.ball(14, extra[5][1] << 1 | extra[5][0])
    for st in steps:
        name, a = st[0], st[1:]
        if name == 'cmd':               # executeCommand(unit, side, 0, 0, code); the first
            L.side(a[0])                # side-0 unit addressed becomes the player's
            L.op(14, a[1], a[2])
        elif name == 'aim':             # the unit's pass target, field 25 = slot << 1 | side
            L.field(a[0], a[1], 25, a[2] << 1 | a[0])
        elif name == 'target':          # field 14/15: where command 1 runs to
            L.field(a[0], a[1], 14, a[2])
            L.field(a[0], a[1], 15, a[3])
        elif name == 'select':          # 0: RaceController.passReceiver, 1: longPassReceiver
            L.side(a[0])
            L.op(11, a[1], a[2])
        elif name == 'steer':           # the unit the arrows steer (lesson 0 only)
            L.side(0)
            L.op(13, a[0])
        elif name == 'ticks':           # let play run n ticks
            L.op(20, *enc(a[0]))
        elif name == 'wait_flag':
            L.op(7, a[0])
        elif name == 'wait_key':        # SoundManager key bits: 1 left, 2 right, 4 up, 8 down
            L.op(4, a[0])
        elif name == 'wait_bar':
            L.op(15, a[0])
        elif name == 'shoot':           # raises pushRequested for the ball's last toucher
            L.side(0)
            L.op(8, 0, 3)
        elif name == 'slide':           # command 91
            L.side(a[0])
            L.op(10, a[1])
        elif name == 'skill_a':         # command 108
            L.side(0)
            L.op(17, a[0])
        elif name == 'skill_b':         # command 98
            L.side(0)
            L.op(16, a[0])
        else:
            raise ValueError(name)
    L.side(0)
    L.op(21)
    return L.code


GK_Y = 31744          # the opponents' goalkeeper on his line
LESSONS = [
    # 0 moving: the arrows steer the player with the ball; any arrow ends the pause
    lesson([(0, 9, 8448, 12288, 0)], (8448, 12416, 0, 0, 0, 0, 0, (0, 9)),
           [('cmd', 0, 9, TAKE_BALL), ('steer', 9), ('ticks', 12),
            ('wait_flag', ARROW), ('ticks', 96)]),
    # 1 passing: FIRE passes to the team-mate ahead
    lesson([(0, 6, 8448, 14336, 0), (0, 9, 10240, 19456, None), (1, 6, 7168, 17408, None)],
           (8448, 14464, 0, 0, 0, 0, 0, (0, 6)),
           [('cmd', 0, 6, TAKE_BALL), ('aim', 0, 6, 9), ('select', 0, 9, 0), ('ticks', 12),
            ('wait_flag', PASS), ('ticks', 36)]),
    # 2 long pass: FIRE held while attacking finds the far team-mate
    lesson([(0, 4, 5120, 9216, 0), (0, 10, 11776, 21504, None), (1, 8, 8448, 14336, None)],
           (5120, 9344, 0, 0, 0, 0, 0, (0, 4)),
           [('cmd', 0, 4, TAKE_BALL), ('aim', 0, 4, 10), ('select', 0, 10, 1), ('ticks', 12),
            ('wait_flag', LONG_PASS), ('ticks', 48)]),
    # 3 through ball: FIRE tapped twice plays the runner in behind the defender
    lesson([(0, 6, 8448, 18432, 0), (0, 9, 11264, 20480, 0), (1, 3, 9728, 22528, None),
            (1, 0, 8448, GK_Y, 128)],
           (8448, 18560, 0, 0, 0, 0, 0, (0, 6)),
           [('cmd', 0, 6, TAKE_BALL), ('aim', 0, 6, 9), ('select', 0, 9, 0),
            ('target', 0, 9, 11264, 27648), ('cmd', 0, 9, RUN_TO), ('ticks', 6),
            ('wait_flag', THROUGH), ('ticks', 48)]),
    # 4 receiving: the pass rolls in; FIRE sends the player onto it
    lesson([(0, 9, 8448, 24576, 128), (0, 6, 8448, 19200, 0)],
           (8448, 19456, 0, 0, 256, 0, 0, (0, 6)),
           [('cmd', 0, 9, CURSOR), ('select', 0, 6, 0),
            ('wait_flag', FIRE), ('cmd', 0, 9, TAKE_BALL), ('ticks', 36)]),
    # 5 shooting: 0 shoots at goal
    lesson([(0, 9, 8960, 26624, 0), (1, 0, 8448, GK_Y, 128)],
           (8960, 26752, 0, 0, 0, 0, 0, (0, 9)),
           [('cmd', 0, 9, TAKE_BALL), ('ticks', 12), ('wait_flag', SHOOT), ('shoot',), ('ticks', 36)]),
    # 6 lob: the keeper is off his line; 0 tapped twice lifts the ball over him
    lesson([(0, 9, 8448, 24576, 0), (1, 0, 8448, 28672, 128)],
           (8448, 24704, 0, 0, 0, 0, 0, (0, 9)),
           [('cmd', 0, 9, TAKE_BALL), ('ticks', 12), ('wait_flag', SHOOT), ('shoot',), ('ticks', 48)]),
    # 7 headers and volleys: a cross is in the air (ball flag 0x2000, gravity 109 a tick); 0 meets
    # it. It reaches the striker's head (z 445) after 10 ticks.
    lesson([(0, 9, 8448, 29184, 64), (0, 7, 12288, 28544, None), (1, 0, 8448, GK_Y, 128)],
           (12048, 28704, 120, -360, 48, 632, 0x2000, (0, 7)),
           [('cmd', 0, 9, CURSOR), ('wait_flag', VOLLEY), ('ticks', 36)]),
    # 8 slide tackle: FIRE tapped twice slides into the opponent on the ball
    lesson([(0, 4, 8448, 10880, 0), (1, 9, 8448, 12288, 128)],
           (8448, 12160, 0, 0, 0, 0, 0, (1, 9)),
           [('cmd', 0, 4, CURSOR), ('cmd', 1, 9, TAKE_BALL), ('ticks', 12),
            ('wait_flag', DOUBLE_FIRE), ('slide', 0, 4), ('ticks', 36)]),
    # 9 timed tackle: FIRE held starts the bar; released in the zone, the tackle goes in
    lesson([(0, 5, 8448, 10496, 0), (1, 10, 8448, 11520, 128)],
           (8448, 11392, 0, 0, 0, 0, 0, (1, 10)),
           [('cmd', 0, 5, CURSOR), ('cmd', 1, 10, TAKE_BALL), ('ticks', 12),
            ('wait_bar', TACKLE_BAR), ('slide', 0, 5), ('ticks', 36)]),
    # 10 skill move (command 108, a burst past the defender): LEFT and RIGHT together
    lesson([(0, 9, 8448, 20480, 0), (1, 4, 8448, 22016, 128)],
           (8448, 20608, 0, 0, 0, 0, 0, (0, 9)),
           [('cmd', 0, 9, TAKE_BALL), ('ticks', 12), ('wait_key', 3), ('skill_a', 9), ('ticks', 36)]),
    # 11 skill move (command 98, a side-step): UP and DOWN together
    lesson([(0, 8, 11264, 20480, 0), (1, 2, 11264, 22016, 128)],
           (11264, 20608, 0, 0, 0, 0, 0, (0, 8)),
           [('cmd', 0, 8, TAKE_BALL), ('ticks', 12), ('wait_key', 12), ('skill_b', 8), ('ticks', 36)]),
    # 12 free kick: 0 held starts the shot bar. Its release asks for the shot, which waits until the
    # taker has the ball: he takes it once the marker stopped in a zone, so the shot is on target.
    lesson([(0, 10, 8448, 25088, 0), (1, 0, 8448, GK_Y, 128), (1, 2, 7936, 28160, 128),
            (1, 3, 8192, 28160, 128), (1, 4, 8448, 28160, 128), (1, 5, 8704, 28160, 128)],
           (8448, 25216, 0, 0, 0, 0, 0, (0, 10)),
           [('cmd', 0, 10, CURSOR), ('wait_bar', SHOT_BAR), ('cmd', 0, 10, TAKE_BALL), ('ticks', 48)]),
    # 13 corner: FIRE crosses into the box
    lesson([(0, 7, 16768, 31872, None), (0, 9, 8960, 29696, None), (0, 10, 7680, 30208, None),
            (1, 0, 8448, GK_Y, 128), (1, 3, 8192, 29952, None)],
           (16640, 31840, 0, 0, 0, 0, 0, (0, 7)),
           [('cmd', 0, 7, TAKE_BALL), ('aim', 0, 7, 9), ('select', 0, 9, 0), ('ticks', 12),
            ('wait_flag', FIRE_OR_CROSS), ('ticks', 48)]),
    # 14 scoring: 0 while the player has the ball (ActorScript.humanHoldsBall 1) shoots past the keeper; the
    # wait (opcode 7 operand 13) sets phase 10, so this lesson ends the tutorial
    lesson([(0, 9, 6144, 24576, 0), (1, 3, 5120, 26112, None), (1, 0, 8448, GK_Y, 128)],
           (6144, 24704, 0, 0, 0, 0, 0, (0, 9)),
           [('cmd', 0, 9, TAKE_BALL), ('ticks', 12), ('wait_flag', SHOOT_ON_BALL), ('shoot',),
            ('ticks', 30)]),
]

if __name__ == '__main__':
    assert len(LESSONS) == 15
    body = b''
    for code in LESSONS:
        assert all(-128 <= b <= 255 for b in code), code
        body += bytes(b & 0xff for b in code)
    data = b''.join(struct.pack('<I', len(c)) for c in LESSONS) + body
    open(OUT, 'wb').write(data)
    print('tutorial: %d bytes' % len(data))
