// Plain stand-in kernel link: prints each expression it is asked to evaluate on System.out and
// answers the symbol Null. Examples and tests install it with StdLink.setLink.
package com.fenvetra.jlink;

public class PrintingKernelLink implements KernelLink {
    /** The packet type of an evaluation's answer. */
    private static final int RETURNPKT = 3;

    /** The answer not yet read, or null. */
    private Expr m_answer;

    public synchronized void evaluate(Expr expr) throws MathLinkException {
        if (expr == null) {
            throw new MathLinkException("evaluate: null expression");
        }
        System.out.println(expr);
        m_answer = new Expr(Expr.SYMBOL, "Null");
    }

    public synchronized int waitForAnswer() throws MathLinkException {
        pending();
        return RETURNPKT;
    }

    public synchronized Expr getExpr() throws MathLinkException {
        Expr answer = pending();
        m_answer = null;
        return answer;
    }

    public synchronized int getType() throws MathLinkException {
        Expr answer = pending();
        switch (answer.type()) {
        case Expr.INTEGER:
            return MLTKINT;
        case Expr.REAL:
            return MLTKREAL;
        case Expr.STRING:
            return MLTKSTR;
        case Expr.SYMBOL:
            return MLTKSYM;
        default:
            return MLTKFUNC;
        }
    }

    public synchronized int getInteger() throws MathLinkException {
        return (int)take(Expr.INTEGER).integerValue();
    }

    public synchronized double getDouble() throws MathLinkException {
        return take(Expr.REAL).realValue();
    }

    public synchronized String getString() throws MathLinkException {
        return take(Expr.STRING).text();
    }

    public synchronized String getSymbol() throws MathLinkException {
        return take(Expr.SYMBOL).text();
    }

    private Expr pending() throws MathLinkException {
        if (m_answer == null) {
            throw new MathLinkException("no answer waiting on the link");
        }
        return m_answer;
    }

    /** Reads the waiting answer when it is an atom of the given kind. */
    private Expr take(int type) throws MathLinkException {
        Expr answer = pending();
        if (answer.type() != type) {
            throw new MathLinkException("the answer " + answer + " is not of the type asked for");
        }
        m_answer = null;
        return answer;
    }
}
