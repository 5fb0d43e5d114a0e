// Stand-in for the kernel link library's KernelLink (com.fenvetra.jlink): the link to the kernel
// that hosts this library, as the library's code uses it.
package com.fenvetra.jlink;

public interface KernelLink extends MathLink {
    /** Sends the expression to the kernel for evaluation. */
    void evaluate(Expr expr) throws MathLinkException;

    /** Waits for the answer to the last evaluation and returns its packet type. */
    int waitForAnswer() throws MathLinkException;

    /** Reads the answer as a whole expression. */
    Expr getExpr() throws MathLinkException;

    /** The type token (MLTK*) of the answer waiting to be read. */
    int getType() throws MathLinkException;

    int getInteger() throws MathLinkException;

    double getDouble() throws MathLinkException;

    String getString() throws MathLinkException;

    String getSymbol() throws MathLinkException;
}
