package com.aa.foundation.lib.regexp;

/**
 * A set of regular expression program instructions, plus flags.
 *
 * @see com.aa.foundation.lib.regexp.RE
 */


public class REProgram {
    // The compiled program.
    char[] instructions;
    // The number of instructions.
    int instructionCount;
    // Prefix string optimization
    char[] prefix;
    // Contains a bitwise flag
    int flags;
    //contains the number of subexpressions
    int parenCount = -1;

    /**
     * Keeps the caller's array without copying it and derives prefix and flags from it at once;
     * parenCount stays -1.
     */
    public REProgram(char[] instructions, int instructionCount) {
        setInstructions(instructions, instructionCount);
    }

    public REProgram(char[] instructions) {
        this(instructions, instructions.length);
    }

    /**
     * Only this constructor records a subexpression count; the other two leave it at -1.
     */
    public REProgram(int parenCount, char[] instructions) {
        this(instructions, instructions.length);
        this.parenCount = parenCount;
    }

    /**
     * Returns a copy of the current regular expression program
     * instruction array, or null if there are no instructions.
     */
    public char[] getInstructions() {
        char[] ins;
        // A program with zero instructions gives null, not an empty array.
        if (instructionCount != 0) {
            ins = new char[instructionCount];
            System.arraycopy(instructions, 0, ins, 0, instructionCount);
        } else ins = null;

        return ins;
    }

    /**
     * Sets the instruction cells for this program.  Does not copy the
     * array.
     */
    public void setInstructions(char[] instructions, int instructionCount) {
        this.instructions = instructions;
        this.instructionCount = instructionCount;
        this.flags = 0;
        this.prefix = null;

        // A null array or a zero count leaves flags at 0 and prefix at null.
        if (instructions != null) {
            if (instructionCount != 0) {
                // Check if the first node is a '|' node
                if (instructionCount >= 3 && instructions[0] == '|') {
                    // Move and check if the node it points to is an 'E' node.
                    int next = 0 + (short) instructions[0 + 2];
                    if (instructions[next + 0] == 'E' && instructionCount >= 3 + 3) {
                        if (instructions[0 + 3] == 'A') {
                            // Get the prefix and save it.
                            int prefixSize = instructions[0 + 3 + 1];
                            // The 'A' node at index 3 keeps its length in cell 4 and its
                            // characters from cell 6 on, after its 3-cell header.
                            prefix = new char[prefixSize];
                            System.arraycopy(instructions, 0 + 3 + 3, prefix, 0, prefixSize);
                        } else if (instructions[0 + 3] == '^') {
                            // Flag bit 2 marks a program whose first branch starts with '^'.
                            this.flags |= 2;
                        }
                    }
                }
                // Scan the nodes; a '#' node sets flag bit 1 and ends the scan
                for (int index = 0; index < instructionCount; index += 3) {
                    // Each node has a 3-cell header. An 'A' node skips its length in cells. A '['
                    // node skips twice its count, so a count of 2 skips 4 cells plus the header.
                    switch (instructions[index + 0]) {
                    case '#':
                        flags |= 1;
                        return;
                    case 'A':
                        index += instructions[index + 1];
                        break;
                    case '[': // jump size is in different position
                        index += instructions[index + 1] * 2;
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns a copy of the prefix array, or null if the program has
     * no prefix.
     */
    public char[] getPrefix() {
        char[] prefix;
        if (this.prefix != null) {
            prefix = new char[this.prefix.length];
            System.arraycopy(this.prefix, 0, prefix, 0, this.prefix.length);
        } else prefix = null;

        return prefix;
    }

}
