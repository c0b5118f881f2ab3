package com.ralrelio.chip8.util;

/**
 * Contains helper methods for decoding raw instructions into opcodes.
 */
public class InstructionHelper {
    /**
     * Identifies only the opcode; operand fields stay in the word. Each test masks off operand
     * nibbles and compares the rest with a fixed pattern. 0xF000 keeps just the leading nibble,
     * 0xF00F keeps the first and last nibbles with x and y between them, and 0xF0FF keeps all but
     * the x nibble. For example, 0x8A34 & 0xF00F = 0x8004 gives ADD_VX_VY with x = 0xA and y = 3,
     * and 0xF329 & 0xF0FF = 0xF029 gives LD_F_VX with x = 3. The word is expected in 0..0xFFFF:
     * the masked tests ignore higher bits but the exact 00xx compares do not, so such a word can
     * land in SYS.
     */
    public static Instruction determineOpCode(int rawInstruction) {
        // Fallback for any word that matches no pattern, such as 0x5AB3 (0x5003 after masking) or
        // 0xE0FF.
        Instruction inst = Instruction.INVALID;

        // The 00xx words must be tested before SYS, since every one of them also satisfies (word &
        // 0xF000) == 0. For example, 0x00E0 & 0xF000 = 0, so CLR would otherwise decode as SYS.
        // These tests cannot overlap each other: 00Cn covers only 0x00C0 to 0x00CF, and 0x00C7 &
        // 0xFFF0 = 0x00C0 gives SCD with n = 7. The exact compares lie outside that range. Any
        // other 0nnn word, such as 0x0123 or 0x00E1, becomes SYS. Outside the 0 family each
        // leading nibble uses a single mask, so the order between groups does not matter.
        if (rawInstruction == 0x00E0)
            inst = Instruction.CLR;
        else if ((0xFFF0 & rawInstruction) == 0x00C0)
            inst = Instruction.SCD;
        else if (rawInstruction == 0x00EE)
            inst = Instruction.RET;
        else if (rawInstruction == 0x00FB)
            inst = Instruction.SCR;
        else if (rawInstruction == 0x00FC)
            inst = Instruction.SCL;
        else if (rawInstruction == 0x00FD)
            inst = Instruction.EXIT;
        else if (rawInstruction == 0x00FE)
            inst = Instruction.LOW;
        else if (rawInstruction == 0x00FF)
            inst = Instruction.HIGH;
        else if ((rawInstruction & 0xF000) == 0x0000)
            inst = Instruction.SYS;
        else if ((rawInstruction & 0xF000) == 0x1000)
            inst = Instruction.JP;
        else if ((rawInstruction & 0xF000) == 0x2000)
            inst = Instruction.CALL;
        else if ((rawInstruction & 0xF000) == 0x3000)
            inst = Instruction.SE_VX_KK;
        else if ((rawInstruction & 0xF000) == 0x4000)
            inst = Instruction.SNE_VX_KK;
        else if ((rawInstruction & 0xF00F) == 0x5000)
            inst = Instruction.SE_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x5001)
            inst = Instruction.SGT_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x5002)
            inst = Instruction.SLT_VX_VY;
        else if ((rawInstruction & 0xF000) == 0x6000)
            inst = Instruction.LD_VX_KK;
        else if ((rawInstruction & 0xF000) == 0x7000)
            inst = Instruction.ADD_VX_KK;
        else if ((rawInstruction & 0xF00F) == 0x8000)
            inst = Instruction.LD_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x8001)
            inst = Instruction.OR_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x8002)
            inst = Instruction.AND_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x8003)
            inst = Instruction.XOR_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x8004)
            inst = Instruction.ADD_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x8005)
            inst = Instruction.SUB_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x8006)
            inst = Instruction.SHR_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x8007)
            inst = Instruction.SUBN_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x800E)
            inst = Instruction.SHL_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x9000)
            inst = Instruction.SNE_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x9001)
            inst = Instruction.MUL_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x9002)
            inst = Instruction.DIV_VX_VY;
        else if ((rawInstruction & 0xF00F) == 0x9003)
            inst = Instruction.BCD_VX_VY;
        else if ((rawInstruction & 0xF000) == 0xA000)
            inst = Instruction.LD_I_NNN;
        else if ((rawInstruction & 0xF000) == 0xB000)
            inst = Instruction.JP_V0_NNN;
        else if ((rawInstruction & 0xF000) == 0xC000)
            inst = Instruction.RND_VX_KK;
        else if ((rawInstruction & 0xF000) == 0xD000)
            inst = Instruction.DRW;
        else if ((rawInstruction & 0xF0FF) == 0xE09E)
            inst = Instruction.SKP_VX;
        else if ((rawInstruction & 0xF0FF) == 0xE0A1)
            inst = Instruction.SKNP_VX;
        else if ((rawInstruction & 0xF0FF) == 0xF007)
            inst = Instruction.LD_VX_DT;
        else if ((rawInstruction & 0xF0FF) == 0xF00A)
            inst = Instruction.LD_VX_K;
        else if ((rawInstruction & 0xF0FF) == 0xF015)
            inst = Instruction.LD_DT_VX;
        else if ((rawInstruction & 0xF0FF) == 0xF018)
            inst = Instruction.LD_ST_VX;
        else if ((rawInstruction & 0xF0FF) == 0xF01E)
            inst = Instruction.ADD_I_VX;
        else if ((rawInstruction & 0xF0FF) == 0xF029)
            inst = Instruction.LD_F_VX;
        else if ((rawInstruction & 0xF0FF) == 0xF030)
            inst = Instruction.LD_HF_VX;
        else if ((rawInstruction & 0xF0FF) == 0xF033)
            inst = Instruction.LD_B_VX;
        else if ((rawInstruction & 0xF0FF) == 0xF055)
            inst = Instruction.LD_I_VX;
        else if ((rawInstruction & 0xF0FF) == 0xF065)
            inst = Instruction.LD_VX_I;
        else if ((rawInstruction & 0xF0FF) == 0xF075)
            inst = Instruction.LD_R_VX;
        else if ((rawInstruction & 0xF0FF) == 0xF085)
            inst = Instruction.LD_VX_R;
        else if ((rawInstruction & 0xF0FF) == 0xF094)
            inst = Instruction.LD_A_VX;

        // INVALID reaches here for the unused low nibbles of the 5, 8 and 9 groups (5xy3 to 5xyF,
        // 8xy8 to 8xyD, 8xyF, 9xy4 to 9xyF). The same holds for any Ex or Fx word whose last byte
        // is not listed. Dxy0 still decodes as DRW.
        return inst;
    }//determineOpCode

    /**
     * Declaration order plays no part in decoding; only the test order in determineOpCode decides.
     * The pattern in each comment is the encoding matched there, with lowercase letters as operand
     * nibbles.
     */
    public enum Instruction {
        /*
        Supported Chip-8 / S-Chip Instruction Set
        */
        SYS,        /* 0nnn - SYS addr  | Jump to a machine code routine at
                                          nnn. This instruction is only used
                                          on the old computers on which
                                          Chip-8 was originally implemented.
                                          It is ignored by modern interpreters. */
        SCD,        /* 00CN - SCD n     | Scroll the display vertically
                                            down N pixels*/
        CLR,        /* 00E0 - CLR       | Clear the display. */
        RET,        /* 00EE - RET       | Return from a subroutine. The
                                          interpreter sets the program
                                          counter to the address at the top
                                          of the stack, then subtracts 1
                                          from the stack pointer. */
        SCR,        /* 00FB - SCR       | Scroll the display horizontally 4
                                          pixels to the right. */
        SCL,        /* 00FC - SCL       | Scroll the display horizontally 4
                                          pixels to the left. */
        EXIT,       /* 00FD - EXIT      | Stop execution on the interpreter. */
        LOW,        /* 00FE - LOW       | Disable high resolution mode
                                          (64x32). */
        HIGH,       /* 00FF - HIGH      | Enable high resolution mode
                                          (128x64). */
        JP,         /* 1nnn - JP addr   | Jump to location nnn. The
                                          interpreter sets the program
                                          counter to nnn. */
        CALL,       /* 2nnn - CALL addr | Call subroutine at nnn. The
                                          interpreter increments the stack
                                          pointer, then puts the current PC
                                          on the top of the stack. The PC is
                                          then set to nnn. */
        SE_VX_KK,   /* 3xkk - SE Vx, byte
                                         | Skip next instruction if Vx = kk.
                                          The interpreter compares register
                                          Vx to kk, and if they are equal,
                                          increments the program counter by
                                          2.*/
        SNE_VX_KK,  /* 4xkk - SNE Vx, byte
                                         | Skip next instruction if Vx != kk.
                                          The interpreter compares register
                                          Vx to kk, and if they are not
                                          equal, increments the program
                                          counter by 2 */
        SE_VX_VY,   /* 5xy0 - SE Vx, Vy | Skip next instruction if Vx = Vy.
                                          The interpreter compares register
                                          Vx to register Vy, and if they are
                                          equal, increments the program
                                          counter by 2. */
        SGT_VX_VY,  /* 5xy1 - SGT VX, VY
                                         | Skip Next instruction if the
                                            unsigned value of VX is strictly
                                            greater than the unsigned value of VY.    */
        SLT_VX_VY,  /* 5xy2 - SLT VX, VY
                                         | Skip Next instruction if the
                                          unsigned value of VX is strictly
                                          less than the unsigned value of VY.  */
        LD_VX_KK,   /* 6xkk - LD Vx, byte
                                         | Set Vx = kk. The interpreter puts
                                          the value kk into register Vx. */
        ADD_VX_KK,  /* 7xkk - ADD Vx, byte
                                         | Set Vx = Vx + kk. Adds the value
                                          kk to the value of register Vx,
                                          then stores the result in Vx. */
        LD_VX_VY,   /* 8xy0 - LD Vx, Vy | Set Vx = Vy. Stores the value of
                                          register Vy in register Vx. */
        OR_VX_VY,   /* 8xy1 - OR Vx, Vy | Set Vx = Vx OR Vy. Performs a
                                          bitwise OR on the values of Vx and
                                          Vy, then stores the result in Vx.
                                          A bitwise OR compares the
                                          corrseponding bits from two values,
                                          and if either bit is 1, then the
                                          same bit in the result is also 1.
                                          Otherwise, it is 0. */
        AND_VX_VY,  /* 8xy2 - AND Vx, Vy| Set Vx = Vx AND Vy. Performs a
                                          bitwise AND on the values of Vx and
                                          Vy, then stores the result in Vx. A
                                          bitwise AND compares the
                                          corrseponding bits from two values,
                                          and if both bits are 1, then the
                                          same bit in the result is also 1.
                                          Otherwise, it is 0. */
        XOR_VX_VY,  /* 8xy3 - XOR Vx, Vy| Set Vx = Vx XOR Vy. Performs a
                                          bitwise exclusive OR on the values
                                          of Vx and Vy, then stores the
                                          result in Vx. An exclusive OR
                                          compares the corrseponding bits
                                          from two values, and if the bits
                                          are not both the same, then the
                                          corresponding bit in the result is
                                          set to 1. Otherwise, it is 0. */
        ADD_VX_VY,  /* 8xy4 - ADD Vx, Vy| Set Vx = Vx + Vy, set VF = carry.
                                          The values of Vx and Vy are added
                                          together. If the result is greater
                                          than 8 bits (i.e., > 255,) VF is
                                          set to 1, otherwise 0. Only the
                                          lowest 8 bits of the result are
                                          kept, and stored in Vx. */
        SUB_VX_VY,  /* 8xy5 - SUB Vx, Vy| Set Vx = Vx - Vy, set VF = NOT
                                          borrow. If Vx > Vy, then VF is
                                          set to 1, otherwise 0. Then Vy is
                                          subtracted from Vx, and the
                                          results stored in Vx. */
        SHR_VX_VY,  /* 8xy6 - SHR Vx {, Vy}
                                         | Set Vx = Vx SHR 1. If the least-
                                          significant bit of Vx is 1, then VF
                                          is set to 1, otherwise 0. Then Vx is
                                          divided by 2. */
        SUBN_VX_VY, /* 8xy7 - SUBN Vx, Vy
                                         | Set Vx = Vy - Vx, set VF = NOT
                                          borrow. If Vy > Vx, then VF is set
                                          to 1, otherwise 0. Then Vx is
                                          subtracted from Vy, and the
                                          results stored in Vx. */
        SHL_VX_VY,  /* 8xyE - SHL VX {, VY}
                                         | Set Vx = Vx SHL 1. If the most-
                                          significant bit of VX is 1, then VF
                                          is set to 1, otherwise to 0. Then
                                          Vx is multiplied by 2. */
        SNE_VX_VY,  /* 9xy0 - SNE VX, VY
                                         | Skip Next instruction if VX does
                                          not equal VY.    */
        MUL_VX_VY,  /* 9xy1 - MUL VX, VY
                                         | Set Vx <- (Vx * Vy) & 0x000F. If
                                          the result is greater than 4 bits [15],
                                          then register VF is set to 1,
                                          otherwise it is 0.*/
        DIV_VX_VY,  /* 9xy2 - DIV VX, VY
                                         | Set Vx <- (Vx / Vy, Vx % Vy), where the
                                          quotient is stored in Vx & the remainder,
                                          if any, is stored in the VF register.
                                          Throws \"Divide by zero\" exception if
                                          Vy is zero.    */
        BCD_VX_VY,  /* 9xy3 - BCD VX, VY
                                         | Store Packed BCD Representation of Vx
                                          Interprets Vx as a 2-digit BCD number and
                                          stores its packed BCD representation in
                                          Vx and Vy such that:
                                            Vx <- MSD(Vx)
                                            Vy <- LSD(Vx)
                                          Where MSD is the most significant digit
                                          (of a two digit number/byte),
                                          and
                                          LSD is the least significant digit (of
                                          a two digit number/byte).
                                          An \"Invalid BCD exception\" is thrown if
                                          the VX value is not a 2-digit BCD number
                                          (0x00 <= Vx <= 0x63) */
        LD_I_NNN,   /* Annn - LD I, addr| Set I = nnn. The value of register
                                          I is set to nnn. */
        JP_V0_NNN,  /* Bnnn - JP V0, addr
                                         | Jump to location nnn + V0. The
                                          program counter is set to nnn plus
                                          the value of V0. */
        RND_VX_KK,  /* Cxkk - RND Vx, byte
                                         | Set Vx = random byte AND kk. The
                                          interpreter generates a random
                                          number from 0 to 255, which is
                                          then ANDed with the value kk. The
                                          results are stored in Vx. See
                                          instruction 8xy2 for more
                                          information on AND. */
        DRW,        /* Dxyn - DRW Vx, Vy, nibble
                                         | Display n-byte sprite starting at
                                          memory location I at (Vx, Vy),
                                          set VF = collision.

                                          The interpreter reads n bytes from
                                          memory, starting at the address
                                          stored in I. These bytes are then
                                          displayed as sprites on screen at
                                          coordinates (Vx, Vy). Sprites
                                          are XORed onto the existing
                                          screen. If this causes any pixels
                                          to be erased, VF is set to 1,
                                          otherwise it is set to 0. If the
                                          sprite is positioned so part of it
                                          is outside the coordinates of the
                                          display, it wraps around to the
                                          opposite side of the screen. See
                                          instruction 8xy3 for more
                                          information on XOR. */
        SKP_VX,     /* Ex9E - SKP Vx |     Skip next instruction if key with
                                          the value of Vx is pressed. Checks
                                          the keyboard, and if the key
                                          corresponding to the value of Vx
                                          is currently in the down position,
                                          PC is increased by 2. */
        SKNP_VX,    /* ExA1 - SKNP Vx
                                          | Skip next instruction if key with
                                          the value of Vx is not pressed.
                                          Checks the keyboard, and if the
                                          key corresponding to the value of
                                          Vx is currently in the up
                                          position, PC is increased by 2. */
        LD_VX_DT,   /* Fx07 - LD Vx, DT
                                          | Set Vx = delay timer value. The
                                          value of DT is placed into Vx. */
        LD_VX_K,    /* Fx0A - LD Vx, K  | Wait for a key press, store the
                                          value of the key in Vx. All
                                          execution stops until a key is
                                          pressed, then the value of that
                                          key is stored in Vx. */
        LD_DT_VX,   /* Fx15 - LD DT, Vx | Set delay timer = Vx. DT is set
                                          equal to the value of Vx. */
        LD_ST_VX,   /* Fx18 - LD ST, Vx | Set sound timer = Vx. ST is set
                                          equal to the value of Vx. */
        ADD_I_VX,   /* Fx1E - ADD I, Vx | Set I = I + Vx. The values of I and
                                          Vx are added, and the results are
                                          stored in I. */
        LD_F_VX,    /* Fx29 - LD F, Vx  | Set I = location of sprite for
                                          digit Vx.

                                          The value of I is set to the
                                          location for the hexadecimal
                                          sprite corresponding to the value
                                          of Vx. */
        LD_HF_VX,   /* Fx30: LD HF, Vx  | Point I to the memory location of the
                   digit corresponding to the value in VX of
                   the big font in compatibility mode.
                   compatibility Mode:
                   memory (I) <- big font(5 * VX ...
                   + 4)  ;[0~F] */
        LD_B_VX,    /* Fx33 - LD B, Vx  | Store BCD representation of Vx in
                                          memory locations I, I+1, and I+2.

                                          The interpreter takes the decimal
                                          value of Vx, and places the
                                          hundreds digit in memory at
                                          location in I, the tens digit at
                                          location I+1, and the ones digit
                                          at location I+2. */
        LD_I_VX,    /* Fx55 - LD[I], Vx | Store registers V0 through Vx in
                                          memory starting at location I.

                                          The interpreter copies the values
                                          of registers V0 through Vx into
                                          memory, starting at the address in
                                          I.*/
        LD_VX_I,    /* Fx65 - LD Vx, [I]| Read registers V0 through Vx from
                                          memory starting at location I.

                                          The interpreter reads values from
                                          memory starting at location I into
                                          registers V0 through Vx. */

        LD_R_VX,    /* Fx75 - LD R, Vx  | Store registers V0 through Vx in
                                          the RPL flag. Vx must be less than or
                                          equal to 7.

                                          The interpreter copies the values
                                          of registers V0 through Vx into
                                          persistent storage, starting at  address
                                          0 up to Vx.*/
        LD_VX_R,    /* Fx85 - LD Vx, R  | Read registers V0 through Vx from
                                          the RPL flag.

                                          The interpreter reads values from
                                          persistent storage, starting at address
                                          0 up to Vx into registers V0 through Vx.*/
        LD_A_VX,    /* Fx94 - LD A, Vx  | Set I = location of the large font sprite
                                          in the high resolution font for the
                                          digit located in the low order nibble
                                          of Vx. Only digits 0-9 are valid. */
        INVALID
    }//OPCODES
}//InstructionHelper
