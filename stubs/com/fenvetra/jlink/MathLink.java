// Stand-in for the kernel link library's MathLink (com.fenvetra.jlink): the type tokens of the
// elements that a link delivers.
package com.fenvetra.jlink;

public interface MathLink {
    int MLTKSTR = 34;
    int MLTKSYM = 35;
    int MLTKREAL = 42;
    int MLTKINT = 43;
    int MLTKFUNC = 70;
}
