/**
 * Drives a scripted tutorial level by level. update() is called every tick and moves through
 * states, while execute() interprets the current level's bytecode from /tutorial. Opcodes set
 * actor fields through ActorScript, raise request flags and events in RaceController, and show
 * prompts through CarTable. Wait opcodes 4, 7 and 15 check player input or a ComboTracker attempt;
 * until the check is met they rewind, so the same instruction runs again on the next tick. Opcode
 * 20 pauses for a tick count. script, scriptPos, waitTicks, shiftLayer and the step flags are
 * shared by the two methods and last across ticks.
 */
public final class ScriptRunner {
    private static byte[]   script;
    /**
     * Counts the ticks left before execute() reads more opcodes; it keeps counting below zero
     * while no pause is set.
     */
    private static int      waitTicks;
    public static int       scriptPos;
    private static int      operand;
    private static int      operand2;
    private static int      operand3;
    private static int      shift;
    /**
     * Layer index used by most actor opcodes. It is set by opcode 3 and never reset in this class,
     * so it carries over between levels.
     */
    private static int      shiftLayer;
    public static int       state;
    public static int       opcode;
    public static int       timer;
    public static boolean   enabled = true;
    /**
     * Set once the prompt screen for the current level has been shown; cleared when a level loads.
     */
    private static boolean  introShown;
    /**
     * True once the current wait has been met; update() in state 2 goes back to state 3 when it is
     * set.
     */
    private static boolean  stepDone;
    public static int       level = 1;
    public static int       phase = 0;
    /**
     * Counts wait evaluations to time the prompt change at 100 and the reset at 150.
     */
    public static int       counter = 0;
    private static int      lastTarget;


    // Called once at start-up: no lesson loaded, state 0 until setStage(5) runs the runner.
    public static void init() {
        state = 0;
        script = null;
    }

    /**
     * Called once per tick. State 0 loads the level script, 1 counts 30 ticks down, 2 holds on the
     * intro pause, 3 runs the script and the match, and 4 delays the final exit. Any other state
     * does nothing.
     */
    public static void update() {
        switch (state) {
            case 1: // '\001'
                // With timer 30, the decrement first goes below zero on the 31st call, and the
                // script starts then.
                if (--timer < 0) {
                    state = 3;
                    timer = 0;
                }
                break;

            case 2: // '\002'
                if (stepDone) {
                    state = 3;
                    timer = 0;
                } else if (opcode == 4 || opcode == 7 || opcode == 15) {
                    execute();
                } else {
                    return;
                }
                break;

            case 3: // '\003'
                RaceController.eventMask = 2;
                execute();
                if (enabled) {
                    if (lastTarget >= 0 && level == 0)
                        RaceController.applyKeyDirection(ActorScript.actorSlots[shiftLayer][lastTarget], SoundManager.keyFlags & 0xf);
                    ActorScript.updateFrame();
                    RaceController.updateBall();
                    RaceController.resolveCollisions();
                }
                break;

            case 0: // '\0'
                ActionTable.phase = 5;
                {
                    // The script is dropped and read again from /tutorial on every level load,
                    // because the null check below then always succeeds.
                    script = null;
                    System.gc();
                }
                introShown = false;
                stepDone = false;
                phase = 0;
                counter = 0;

                {
                    int sum = level;
                    ActionTable.phase = 5;
                    RaceController.stage = 0;
                    if (script == null)
                        script = ResourceLoader.loadBytes("/tutorial");
                    scriptPos = 0;
                    // skip the scripts of the earlier levels, then the length table
                    for (; --sum >= 0;) {
                        // The file starts with a 60-byte table of little-endian 4-byte lengths,
                        // room for 15 levels. For example, level 2 with lengths 100 and 80 starts
                        // at 100 + 80 + 60 = 240.
                        int len = (script[sum << 2] & 0xff)
                                | ((script[(sum << 2) + 1] & 0xff) << 8)
                                | ((script[(sum << 2) + 2] & 0xff) << 16)
                                | ((script[(sum << 2) + 3] & 0xff) << 24);
                        scriptPos += len;
                    }

                    scriptPos += 60;
                }
                state = 1;
                timer = 30;
                // The shown level number is level + 1 written as one or two ASCII digits; level 11
                // shows "12".
                if (level + 1 < 10) {
                    CarTable.scoreText.setLength(1);
                    CarTable.scoreText.setCharAt(0, (char)(level + 1 + 48));
                } else {
                    CarTable.scoreText.setLength(2);
                    CarTable.scoreText.setCharAt(0, (char)((level + 1) / 10 + 48));
                    CarTable.scoreText.setCharAt(1, (char)((level + 1) % 10 + 48));
                }
                CarTable.scoreCache[0][0] = CarTable.scoreText.concat();
                break;

            case 4: // '\004'
                // Opcode 21 sets this 50-tick delay only on level 14, after which the game selects
                // entry 11 and moves to mode 3. Any lower level goes to state 7 and mode 7
                // instead.
                if (--timer < 0)
                    if (level >= 14) {
                        GameScreen.selected = 11;
                        GameScreen.setMode(3);
                        return;
                    } else {
                        state = 7;
                        GameScreen.setMode(7);
                    }
                break;

            default:
                return;
            }
    }

    private static void execute() {
        // Opcode 20 pauses by setting waitTicks; with 48, the runner resumes on the 48th later
        // call. Otherwise waitTicks is zero or less, and the loop below runs opcodes until a pause
        // is set or a return is reached.
        if (--waitTicks > 0)
            return;

        do {
            // Bytes are signed, so opcodes 128 and above read as negative values. Like any
            // unlisted value, they are skipped as one-byte no-ops.
            switch (opcode = script[scriptPos++]) {
            default:
                break;

            case 4: // '\004'
                // The level's first wait shows the prompt and pauses in state 2; the key check
                // still runs in the same call.
                if (!introShown) {
                    introShown = true;
                    state = 2;
                    timer = 50;
                    CarTable.counters[2] = 375;
                    CarTable.counters[3] = level;
                    CarTable.setScreen(5);
                }
                operand = script[scriptPos++];
                // Operand 120 accepts any of the low four keyFlags bits and 119 accepts bit
                // 0x80. Any other operand needs keyFlags to equal it exactly.
                if (SoundManager.keyFlags != operand && (operand != 120 || (SoundManager.keyFlags & 0xf) == 0) && (operand != 119 || (SoundManager.keyFlags & 0x80) == 0)) {
                    // Backs up over the opcode and its operand so the wait is read again on the
                    // next tick.
                    scriptPos -= 2;
                    return;
                }

                stepDone = true;
                state = 3;
                timer = 0;
                break;

            case 7: // '\007'
                // each wait starts undone, also after an earlier wait of the level was met
                stepDone = false;
                operand = script[scriptPos++];
                // The prompt pair changes to 429 on the 100th evaluation and back to 375 on the
                // 150th, when the count restarts. It therefore cycles every 150 ticks spent
                // waiting, and opcode 15 advances the same counter.
                if (++counter == 100) {
                    CarTable.scrollX = 0;
                    CarTable.scrollOffset = 0;
                    CarTable.stageValues[0] = 429;
                    CarTable.stageValues[1] = level;
                } else if (counter >= 150) {
                    CarTable.scrollX = 0;
                    CarTable.scrollOffset = 0;
                    counter = 0;
                    CarTable.stageValues[0] = 375;
                    CarTable.stageValues[1] = level;
                }
                if (operand == 5 && (SoundManager.keyFlags & 0xf) != 0) {
                    // Each satisfied check clears every request flag through clearFlags(); some
                    // checks then set one flag again, such as sliding here.
                    clearFlags();
                    stepDone = true;
                }
                if (operand == 14 && RaceController.reverseRequested) {
                    clearFlags();
                    RaceController.sliding = true;
                    stepDone = true;
                }
                if (operand == 6 && RaceController.throughBallRequested) {
                    clearFlags();
                    RaceController.throughBallRequested = true;
                    stepDone = true;
                }
                if (operand == 11 && RaceController.sharpTurn) {
                    clearFlags();
                    stepDone = true;
                }
                if (operand == 12 && RaceController.tapRequested) {
                    clearFlags();
                    stepDone = true;
                }
                // For operands 0, 1 and 6, the matched request is set again right after
                // clearFlags, so it stays set after the step.
                if (operand == 0) {
                    if (RaceController.fireRequested) {
                        clearFlags();
                        stepDone = true;
                        RaceController.fireRequested = true;
                    }
                } else if (operand == 1) {
                    if (RaceController.longPassRequested) {
                        clearFlags();
                        stepDone = true;
                        RaceController.longPassRequested = true;
                    }
                } else if (operand == 10) {
                    if (RaceController.fireRequested || RaceController.crossRequested) {
                        clearFlags();
                        stepDone = true;
                        // Either request completes the step, but only crossRequested is raised
                        // again afterwards.
                        RaceController.crossRequested = true;
                    }
                } else if (operand == 9 && RaceController.fireRequested) {
                    clearFlags();
                    stepDone = true;
                }
                // Operands 2 and 3 also move phase to 8. Operand 13 needs
                // ActorScript.humanHoldsBall to be 1 and moves phase to 10, which opcode 21 checks
                // on level 14.
                if ((operand == 2 || operand == 3) && RaceController.pushRequested) {
                    clearFlags();
                    phase = 8;
                    if (operand == 3)
                        RaceController.headerRequested = true;
                    stepDone = true;
                }
                if (operand == 13 && RaceController.pushRequested && ActorScript.humanHoldsBall == 1) {
                    phase = 10;
                    clearFlags();
                    stepDone = true;
                }
                if (operand == 4 && RaceController.reverseRequested) {
                    clearFlags();
                    stepDone = true;
                }
                // An unmet wait rewinds and, on the level's first wait, shows the prompt; opcode
                // 15 does the same.
                if (!stepDone) {
                    scriptPos -= 2;
                    if (!introShown) {
                        introShown = true;
                        state = 2;
                        timer = 50;
                        CarTable.counters[2] = 375;
                        CarTable.counters[3] = level;
                        CarTable.setScreen(5);
                    }

                    return;
                }
                break;
                case 15: // '\017'
                stepDone = false;
                if (++counter == 100) {
                    CarTable.scrollX = 0;
                    CarTable.scrollOffset = 0;
                    CarTable.stageValues[0] = 429;
                    CarTable.stageValues[1] = level;
                } else if (counter >= 150) {
                    CarTable.scrollX = 0;
                    CarTable.scrollOffset = 0;
                    counter = 0;
                    CarTable.stageValues[0] = 375;
                    CarTable.stageValues[1] = level;
                }
                // Hold or charge input starts an attempt with duration 5000. Operand 7 uses one
                // range, kind 0 and param 100; operand 8 uses two ranges, kind 1 and param 50. A
                // running attempt is not restarted.
                if ((operand = script[scriptPos++]) == 7 && RaceController.holdRequested && ComboTracker.state != 1) {
                    ComboTracker.start(1, 5000, 0, 100);
                }
                if (operand == 8 && RaceController.chargeRequested && ComboTracker.state != 1) {
                    ComboTracker.start(2, 5000, 1, 50);
                }
                // While the attempt runs, the gauge is updated. Once it has ended with value
                // inside a range, the step is met and phase becomes 9. An attempt that ended
                // outside leaves state 0, so the next matching input starts a new one.
                if (ComboTracker.state == 1) {
                    RaceController.updateGauge();
                } else if (ComboTracker.state == 0 && ComboTracker.getStatus() == 2) {
                    phase = 9;
                    clearFlags();
                    stepDone = true;
                }
                if (!stepDone) {
                    scriptPos -= 2;
                    if (!introShown) {
                        introShown = true;
                        state = 2;
                        timer = 50;
                        CarTable.counters[2] = 375;
                        CarTable.counters[3] = level;
                        CarTable.setScreen(5);
                    }

                    return;
                }
                break;
                case 2: // '\002'
                operand = script[scriptPos++];
                operand2 = script[scriptPos++];
                operand3 = script[scriptPos++];
                // Operands are signed bytes and the shift widens them; for example, 5 and 4 store
                // 80.
                ActorScript.actorVars[operand] = operand2 << operand3;
                break;

            case 8: // '\b'
                operand = script[scriptPos++];
                operand2 = script[scriptPos++];
                // actorVars[14] picks the slot: its low bit is the layer and the rest is the slot,
                // so 7 means actorSlots[1][3].
                int cell = ActorScript.actorVars[14];
                ActorScript.actorSlots[cell & 1][cell >> 1][25] = (operand << 1) | shiftLayer;
                if (operand2 != 3) {
                    ActorScript.actorSlots[cell & 1][cell >> 1][0] = ActorScript.actorVars[0];
                    ActorScript.actorSlots[cell & 1][cell >> 1][1] = ActorScript.actorVars[1];
                }
                // Setting pushRequested here can help satisfy a later opcode 7 wait with operand
                // 2, 3 or 13.
                RaceController.pushRequested = true;
                break;
            case 9: // '\t'
                // Any operand other than 1 stops the simulation in update() and pauses in state 2.
                // If stepDone is still true from the last wait, the next tick goes straight back
                // to state 3.
                if ((operand = script[scriptPos++]) == 1) {
                    enabled = true;
                } else {
                    enabled = false;
                    state = 2;
                    timer = 50;
                    CarTable.counters[2] = 375;
                    CarTable.counters[3] = level;
                    CarTable.setScreen(5);
                }
                break;
            case 10: // '\n'
                operand = script[scriptPos++];
                ActorScript.executeCommand(ActorScript.actorSlots[shiftLayer][operand], shiftLayer, 0, 0, 91);
                break;
            case 11: // '\013'
                operand = script[scriptPos++];
                // Operand2 0 sets the pass receiver and 1 sets the long pass receiver; other
                // values consume both bytes and do nothing.
                if ((operand2 = script[scriptPos++]) == 0) {
                    RaceController.passReceiver = ActorScript.actorSlots[shiftLayer][operand];
                    break;
                }
                if (operand2 == 1)
                    RaceController.longPassReceiver = ActorScript.actorSlots[shiftLayer][operand];
                break;
            case 12: // '\f'
                operand = script[scriptPos++];
                ActorScript.executeCommand(ActorScript.actorSlots[shiftLayer][operand], shiftLayer, 0, 0, 85);
                break;
            case 13: // '\r'
                // Read by update(), which on level 0 steers this slot from the low four keyFlags
                // bits. Opcode 0 sets it to -1, which turns that off.
                lastTarget = operand = script[scriptPos++];
                break;
            case 14: // '\016'
                // Unlike most opcodes, both operands are read unsigned, from 0 to 255.
                operand = script[scriptPos++] & 0xff;
                operand2 = script[scriptPos++] & 0xff;
                // The first slot acted on in layer 0 after opcode 0 becomes activeUnit2, the unit
                // that opcode 6 with operand2 14 kicks with.
                if (shiftLayer == 0 && ActorScript.activeUnit2 == null) {
                    ActorScript.unitFlags[shiftLayer][0] = 2;
                    ActorScript.activeUnit2 = ActorScript.actorSlots[shiftLayer][operand];
                }
                ActorScript.executeCommand(ActorScript.actorSlots[shiftLayer][operand], shiftLayer, 0, 0, operand2);
                break;
            case 6: // '\006'
                operand = script[scriptPos++];
                // Operand2 9 only tries a through ball and leaves the slot untouched.
                if ((operand2 = script[scriptPos++]) == 9) {
                    RaceController.tryThroughBall();
                    break;
                }
                int cell2 = ActorScript.actorVars[14];
                ActorScript.actorSlots[cell2 & 1][cell2 >> 1][25] = (operand << 1) | shiftLayer;
                ActorScript.actorSlots[cell2 & 1][cell2 >> 1][0] = ActorScript.actorVars[0];
                ActorScript.actorSlots[cell2 & 1][cell2 >> 1][1] = ActorScript.actorVars[1];
                // Operand2 0, 1 and 14 raise grid events 1, 2 and 3; any other value only moves
                // the slot.
                if (operand2 == 0)
                    RaceController.triggerGridEvent(1);
                else if (operand2 == 1)
                    RaceController.triggerGridEvent(2);
                else if (operand2 == 14) {
                    RaceController.triggerGridEvent(3);
                    ActorScript.requestKick(ActorScript.activeUnit2, 3);
                }
                break;
            case 16: // '\020'
                operand = script[scriptPos++];
                ActorScript.executeCommand(ActorScript.actorSlots[shiftLayer][operand], shiftLayer, 0, 0, 98);
                break;
            case 17: // '\021'
                operand = script[scriptPos++];
                ActorScript.executeCommand(ActorScript.actorSlots[shiftLayer][operand], shiftLayer, 0, 0, 108);
                break;
            case 5: // '\005'
                operand = script[scriptPos++];
                if (shiftLayer == 0 && ActorScript.activeUnit2 == null) {
                    ActorScript.unitFlags[shiftLayer][0] = 2;
                    ActorScript.activeUnit2 = ActorScript.actorSlots[shiftLayer][operand];
                }
                ActorScript.updateUnit(ActorScript.actorSlots[shiftLayer][operand], ActorScript.unitFlags[shiftLayer], shiftLayer);
                break;
            case 3: // '\003'
                shiftLayer = script[scriptPos++];
                break;
            case 1: // '\001'
                operand = script[scriptPos++];
                operand2 = script[scriptPos++];
                operand3 = script[scriptPos++];
                shift = script[scriptPos++];
                // Writes one actor field: the layer from opcode 3, then slot and field, then a
                // value widened by the shift as in opcode 2.
                ActorScript.actorSlots[shiftLayer][operand][operand2] = operand3 << shift;
                break;
            case 20: // '\024'
                operand = script[scriptPos++];
                operand2 = script[scriptPos++];
                // A result of zero or less does not pause, and the loop goes on to the next
                // opcode.
                waitTicks = operand << operand2;
                break;
            case 21: // '\025'
                // Ends the level. Level 14 finished in phase 10 gets a 50-tick delay through state
                // 4; any other ending goes to state 6 and mode 7.
                if (level == 14 && phase == 10) {
                    state = 4;
                    timer = 50;
                    return;
                }

                state = 6;
                GameScreen.setMode(7);
                return;
            case 0: // '\0'
                // Resets 2 layers of 11 slots with 55 fields each, keeping fields 6, 11, 12 and
                // 13, then sets field 13 to the slot index.
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 11; j++) {
                        for (int l = 0; l < 55; l++)
                            if (l != 12 && l != 11 && l != 6 && l != 13)
                                ActorScript.actorSlots[i][j][l] = 0;

                        ActorScript.actorSlots[i][j][13] = j;
                    }

                }

                for (int i = 0; i < 18; i++)
                    if (i != 12 && i != 11)
                        ActorScript.actorVars[i] = 0;

                clearFlags();
                ActorScript.activeUnit2 = null;
                RaceController.passReceiver = null;
                RaceController.longPassReceiver = null;
                // State 2 keeps an attempt from an earlier step out of opcode 15's finished check,
                // which needs state 0.
                ComboTracker.state = 2;
                lastTarget = -1;
                RaceController.activeIndex = 0;
                break;
            }
        } while (waitTicks <= 0);
        {
            return;
        }
    }

    /**
     * Clears the RaceController request flags that the wait opcodes test; runs whenever a wait is
     * met and on opcode 0.
     */
    private static void clearFlags() {
        RaceController.comboRequestedA = false;
        RaceController.throughBallRequested = false;
        RaceController.fireRequested = false;
        RaceController.longPassRequested = false;
        RaceController.reverseRequested = false;
        RaceController.sliding = false;
        RaceController.extraFlag = false;
        RaceController.escapeRequested = false;
        RaceController.pushRequested = false;
        RaceController.chargeRequested = false;
        RaceController.crossRequested = false;
        RaceController.sharpTurn = false;
        RaceController.tapRequested = false;
        RaceController.holdRequested = false;
        RaceController.waitingCpu = false;
        RaceController.sliding = false;
        RaceController.comboRequestedB = false;
    }
}
