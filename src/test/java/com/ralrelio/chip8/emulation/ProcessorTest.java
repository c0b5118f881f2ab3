/*
 * Runs small CHIP-8 programs on one VirtualMachine and checks how its Processor changes registers,
 * memory, the program counter, the Screen, the timers and the keyboard wait. Each test writes
 * opcodes as 16-bit words, loads them through the machine and calls process() once per instruction
 * before it asserts. The cpu and screen fields come from the same machine, so what the machine
 * loads is what cpu runs and what screen shows. Some tests load a second program on the same
 * machine to check what the reload resets and what it keeps: the quick-save snapshot and the RPL
 * flags.
 */
package com.ralrelio.chip8.emulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ProcessorTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so every test starts with a fresh
     * machine.
     */
    private final VirtualMachine machine = new VirtualMachine();
    private final Processor cpu = machine.getProcessor();
    private final Screen screen = machine.getScreen();

    /** Loads the words as a program, as MainActivity does through the machine, and starts it. */
    private void load(boolean compat, boolean superChipCompat, int... words) {
        // Each word becomes two bytes with the high byte first: 0x60F0 gives 0x60 and then 0xF0.
        int[] program = new int[words.length * 2];
        for (int i = 0; i < words.length; i++) {
            program[2 * i] = words[i] >> 8;
            program[2 * i + 1] = words[i] & 0xFF;
        }
        // loadProgram returns false for programs it rejects (see errorCases), so a bad test
        // program fails here.
        assertTrue(machine.loadProgram(program, compat, superChipCompat));
        // The processor must be started after loading, because process() on a stopped processor
        // leaves PC unchanged (see callsReturnsSysAndExit).
        cpu.start();
    }

    private void load(int... words) {
        load(false, false, words);
    }

    private void step(int count) {
        for (int i = 0; i < count; i++) cpu.process();
    }

    @Test
    public void arithmeticKeepsEightBitsAndSetsVF() {
        // 8014 adds 0xF0 + 0x20 = 0x110 and keeps 0x10 with carry VF = 1. 7F20 then adds 0x20 to
        // VF itself, giving 0x21, which shows that 7xkk sets no flag.
        load(0x60F0, 0x6120, 0x8014, 0x7F20, 0x62FF, 0x7202, 0x8125, 0x8215, 0x8317, 0x8406,
                0x6481, 0x840E, 0x6403, 0x6505, 0x9451, 0x6407, 0x9452, 0x6427, 0x9453, 0x8445);
        step(3);
        assertEquals(0x10, cpu.V[0]);
        assertEquals(1, cpu.V[0xF]);
        step(3); // 7xkk wraps and leaves VF
        assertEquals(0x01, cpu.V[2]);
        assertEquals(0x21, cpu.V[0xF]);
        step(1); // V1 = 0x20 - 0x01, no borrow
        assertEquals(0x1F, cpu.V[1]);
        assertEquals(1, cpu.V[0xF]);
        step(1); // V2 = 0x01 - 0x1F borrows
        assertEquals(0xE2, cpu.V[2]);
        assertEquals(0, cpu.V[0xF]);
        step(1); // V3 = V1 - V3
        assertEquals(0x1F, cpu.V[3]);
        assertEquals(1, cpu.V[0xF]);
        step(1); // V4 = 0 >> 1
        assertEquals(0, cpu.V[0xF]);
        step(2); // 0x81 << 1
        assertEquals(0x02, cpu.V[4]);
        assertEquals(1, cpu.V[0xF]);
        step(3); // MUL: 3 * 5 = 15 fits in 4 bits
        assertEquals(15, cpu.V[4]);
        assertEquals(0, cpu.V[0xF]);
        step(2); // DIV: 7 / 5
        assertEquals(1, cpu.V[4]);
        // The remainder, 7 mod 5 = 2, goes into VF.
        assertEquals(2, cpu.V[0xF]);
        step(2); // BCD: 39 -> 3, 9
        assertEquals(3, cpu.V[4]);
        assertEquals(9, cpu.V[5]);
        step(1); // equal values: VF needs Vx strictly greater
        assertEquals(0, cpu.V[4]);
        assertEquals(0, cpu.V[0xF]);
    }

    @Test
    public void memoryAndIndexInstructions() {
        load(0x60FE, 0x6107, 0xA300, 0xF01E, 0xF033, 0xA300, 0xF155, 0x6000, 0x6100, 0xF165,
                0xC00F, 0x6109, 0xF129);
        step(5);
        assertEquals(0x3FE, cpu.I);
        assertArrayEquals(new int[]{2, 5, 4}, new int[]{cpu.memory[0x3FE], cpu.memory[0x3FF], cpu.memory[0x400]});
        step(5); // I stays where Fx55 / Fx65 found it
        assertEquals(0x300, cpu.I);
        // F155 stored V0 and V1 at 0x300 before they were zeroed, so F165 reads back 0xFE and 7.
        assertEquals(0xFE, cpu.V[0]);
        assertEquals(7, cpu.V[1]);
        step(1);
        // C00F masks the random byte with 0x0F, so only the high nibble is predictable.
        assertEquals(0, cpu.V[0] & 0xF0);
        step(2);
        assertEquals(Processor.SMALL_FONT_START + 45, cpu.I);
    }

    @Test
    public void skipsAndJumps() {
        // 3005 skips to 0x208 because V0 == 5, 4006 skips to 0x20C because V0 != 6, and 4005 does
        // not skip, so 6F03 runs and PC is 0x210 after six steps.
        load(0x6005, 0x6105, 0x3005, 0x6F01, 0x4006, 0x6F02, 0x4005, 0x6F03, 0x5010, 0x6F04,
                0x9010, 0x6F05, 0x5011, 0x5012, 0x6007, 0x5011, 0x6F06, 0x6003, 0x5012, 0x6F07,
                0x9010, 0x6F08, 0xB230);
        step(6);
        assertEquals(0x210, cpu.PC);
        assertEquals(3, cpu.V[0xF]);
        // 5010 skips 6F04 because V0 == V1, and 9010 does not skip, so 6F05 runs.
        step(3);
        assertEquals(0x218, cpu.PC);
        assertEquals(5, cpu.V[0xF]);
        step(3); // 5 > 5 and 5 < 5 do not skip
        assertEquals(0x21E, cpu.PC);
        step(5); // 7 > 5, 3 < 5 and 3 != 5 skip; B230 jumps to 0x230 + V0
        assertEquals(0x233, cpu.PC);
        assertEquals(5, cpu.V[0xF]);
    }

    @Test
    public void callsReturnsSysAndExit() {
        // 2206 pushes 0x202 and jumps to 0x206. 2208 then pushes 0x208, and the two 00EE returns
        // pop first to 0x208 and then to 0x202.
        load(0x2206, 0x0123, 0x00FD, 0x2208, 0x00EE, 0x00EE);
        step(1);
        assertEquals(0x206, cpu.PC);
        step(3); // nested call, two returns
        assertEquals(0x202, cpu.PC);
        assertEquals(0, cpu.SP);
        step(2); // SYS is ignored, EXIT stops
        assertFalse(cpu.isRunning());
        step(1);
        // After 00FD at 0x204 the PC is 0x206, and one more process() call leaves it there.
        assertEquals(0x206, cpu.PC);
    }

    @Test
    public void drawingXorsDetectsCollisionAndWraps() {
        // I = 0x20C points at the program's own last word, bytes 0xC0 and 0x80, so D012 lights
        // (1,2) and (2,2) in row one and (1,3) in row two.
        load(0x6001, 0x6102, 0xA20C, 0xD012, 0xD012, 0x120A, 0xC080);
        step(4);
        assertTrue(screen.getPixel(1, 2) && screen.getPixel(2, 2) && screen.getPixel(1, 3));
        assertFalse(screen.getPixel(2, 3));
        assertEquals(0, cpu.V[0xF]);
        step(1);
        assertTrue(screen.isCleared());
        assertEquals(1, cpu.V[0xF]);
        // 0x208 now holds 0xC080. At (63,31) the second column falls at x 64 and the second row at
        // y 32, and both wrap to 0.
        load(0x603F, 0x611F, 0xA208, 0xD012, 0xC080);
        step(4);
        assertTrue(screen.getPixel(63, 31) && screen.getPixel(0, 31) && screen.getPixel(63, 0));
    }

    @Test
    public void highResolutionSpritesAndScrolling() {
        load(0x00FF, 0x6000, 0xA300, 0xD000, 0x00C3, 0x00FB, 0x00FC, 0x00FE);
        // The sprite bytes are written after load, which places only the program. 32 bytes of 0xFF
        // form the solid 16x16 sprite that D000 draws in high resolution.
        for (int i = 0; i < 32; i++) cpu.memory[0x300 + i] = 0xFF;
        step(4);
        assertEquals(128, screen.getWidth());
        assertTrue(screen.getPixel(15, 15));
        assertFalse(screen.getPixel(16, 0));
        // 00C3 moves the block down three rows, so rows 0..15 become rows 3..18.
        step(1);
        assertFalse(screen.getPixel(0, 2));
        assertTrue(screen.getPixel(0, 18));
        // 00FB moves it right by four pixels, so columns 0..15 become 4..19. 00FC then moves it
        // back.
        step(1);
        assertFalse(screen.getPixel(0, 18));
        assertTrue(screen.getPixel(19, 18));
        step(1);
        assertTrue(screen.getPixel(0, 18));
        assertFalse(screen.getPixel(16, 18));
        step(1);
        assertEquals(64, screen.getWidth());
    }

    @Test
    public void bigFontAddresses() {
        load(0x6003, 0xF030);
        step(2);
        // With V0 = 3, the big-font offset is 30 by default and 15 when the SUPER-CHIP flag is
        // set.
        assertEquals(Processor.BIG_FONT_START + 30, cpu.I);
        load(false, true, 0x6003, 0xF030);
        step(2);
        assertEquals(Processor.BIG_FONT_START + 15, cpu.I);
        // Only 600C runs before the assertion, so the exception comes from F094 with V0 = 12.
        load(0x600C, 0xF094);
        step(1);
        assertThrows(IllegalStateException.class, cpu::process);
    }

    @Test
    public void timersCountDownToZeroAndDriveTheTone() {
        final List<String> tones = new ArrayList<>();
        cpu.setSoundListener(new Processor.ISoundListener() {
            public void startTone() { tones.add("start"); }
            public void stopTone() { tones.add("stop"); }
        });
        // F015 and F018 set both timers to 2, and the nonzero sound timer starts the tone.
        load(0x6002, 0xF015, 0xF018, 0xF107);
        step(3);
        assertEquals(List.of("start"), tones);
        cpu.decrementDelayTimer();
        cpu.decrementSoundTimer();
        step(1);
        assertEquals(1, cpu.V[1]);
        // The timers were already at 1, so four more decrements leave them at 0 and not negative,
        // and stop is reported only once.
        for (int i = 0; i < 4; i++) {
            cpu.decrementDelayTimer();
            cpu.decrementSoundTimer();
        }
        assertEquals(List.of("start", "stop"), tones);
        assertEquals(0, cpu.delayTimer);
        assertEquals(0, cpu.soundTimer);
    }

    @Test
    public void keyWaitAndKeySkips() {
        // F30A waits for a key to store in V3. After two steps PC reads 0x202 while E39E has still
        // not run.
        load(0xF30A, 0xE39E, 0x6001, 0xE3A1, 0x6102);
        step(2);
        assertEquals(0x202, cpu.PC);
        machine.getKeyboard().setKeyState(7, true);
        step(1);
        assertEquals(0x202, cpu.PC); // the wait ends on release
        machine.getKeyboard().setKeyState(7, false);
        // V3 gets key 7 when the key is released, with no further process() call.
        assertEquals(7, cpu.V[3]);
        step(1); // released key still latched: skip
        assertEquals(0x206, cpu.PC);
        step(1); // latch consumed: no key, skip
        assertEquals(0x20A, cpu.PC);
    }

    @Test
    public void quickLoadRestoresTheSnapshotOfTheCurrentProgramOnly() {
        // V0 = 5, and I = 0x20A holds 0x80, so D001 lights (5,5). After V0 = 9, 1208 loops at
        // 0x208.
        load(0x6005, 0xA20A, 0xD001, 0x6009, 0x1208, 0x8000);
        step(1);
        assertFalse(machine.quickLoad());
        step(2);
        // The snapshot holds PC 0x206, V0 = 5 and (5,5) lit. The next two steps set V0 to 9 and
        // reach the loop.
        machine.quickSave();
        step(2);
        assertTrue(machine.quickLoad());
        assertEquals(5, cpu.V[0]);
        assertEquals(0x206, cpu.PC);
        assertTrue(screen.getPixel(5, 5));
        load(0x1200);
        // After another program is loaded, the earlier snapshot is not restored and PC stays at
        // 0x200.
        assertFalse(machine.quickLoad());
        assertEquals(0x200, cpu.PC);
    }

    @Test
    public void compatibilityModeShiftsVyAndMovesI() {
        load(true, false, 0x6106, 0x8016, 0x8116, 0xA300, 0xF155, 0xF165);
        step(2);
        assertEquals(3, cpu.V[0]);
        step(1);
        assertEquals(3, cpu.V[1]);
        step(2);
        assertEquals(0x302, cpu.I);
        step(1);
        assertEquals(0x304, cpu.I);
        load(0x6106, 0x8016);
        step(2);
        // Without the flag, 8016 shifts V0 itself, which the reload had reset to 0.
        assertEquals(0, cpu.V[0]);
    }

    @Test
    public void superChipCompatibilityModeJumpsWithVx() {
        load(false, true, 0x6204, 0xB210);
        step(2);
        // B210 adds V2 (its x nibble) instead of V0: 0x210 + 4 = 0x214.
        assertEquals(0x214, cpu.PC);
    }

    @Test
    public void errorCases() {
        assertFalse(machine.loadProgram(new int[0], false, false));
        // 4096 - 0x1FF = 3585 bytes, one more than the 3584 bytes between 0x200 and 4096.
        assertFalse(machine.loadProgram(new int[4096 - 0x1FF], false, false));
        load(0x6005, 0x9012);
        step(1);
        // V1 is 0, so 9012 divides 5 by zero.
        assertThrows(ArithmeticException.class, cpu::process);
        load(0x6064, 0x9013);
        step(1);
        // 9013 throws for V0 = 100, a value with three decimal digits, where 39 split into two
        // registers.
        assertThrows(IllegalStateException.class, cpu::process);
        load(0xF875);
        assertThrows(IllegalStateException.class, cpu::process);
    }

    @Test
    public void rplFlagsOutliveANewProgram() {
        // F175 saves V0 and V1. The new program loaded next keeps them, so F185 reads back 7 and
        // 9.
        load(0x6007, 0x6109, 0xF175);
        step(3);
        load(0xF185);
        step(1);
        assertEquals(7, cpu.V[0]);
        assertEquals(9, cpu.V[1]);
    }
}
