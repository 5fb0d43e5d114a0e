// Stand-in for the kernel link library's expression value (com.fenvetra.jlink.Expr): a real
// small expression of symbols, strings, integers, reals and normal expressions (head[args]).
package com.fenvetra.jlink;

import java.util.Arrays;

public final class Expr {
    public static final int INTEGER = 1;
    public static final int REAL = 2;
    public static final int STRING = 3;
    public static final int SYMBOL = 4;
    /** The kind of a normal expression, one with a head and arguments. */
    private static final int NORMAL = 0;

    private final int m_type;
    private final String m_text;
    private final long m_integer;
    private final double m_real;
    private final Expr m_head;
    private final Expr[] m_args;

    /**
     * An atom of the given kind read from its text: SYMBOL and STRING take the text as it is,
     * INTEGER and REAL parse it.
     */
    public Expr(int type, String value) {
        if (value == null) {
            throw new IllegalArgumentException("Expr value must not be null");
        }
        m_type = type;
        m_head = null;
        m_args = null;
        switch (type) {
        case SYMBOL:
        case STRING:
            m_text = value;
            m_integer = 0;
            m_real = 0;
            break;
        case INTEGER:
            m_text = null;
            m_integer = Long.parseLong(value.trim());
            m_real = 0;
            break;
        case REAL:
            m_text = null;
            m_integer = 0;
            m_real = Double.parseDouble(value.trim());
            break;
        default:
            throw new IllegalArgumentException("Unknown Expr type " + type);
        }
    }

    /** A string. */
    public Expr(String value) {
        this(STRING, value);
    }

    /** An integer. */
    public Expr(long value) {
        m_type = INTEGER;
        m_text = null;
        m_integer = value;
        m_real = 0;
        m_head = null;
        m_args = null;
    }

    /** The normal expression head[args...]. */
    public Expr(Expr head, Expr... args) {
        if (head == null) {
            throw new IllegalArgumentException("Expr head must not be null");
        }
        m_type = NORMAL;
        m_text = null;
        m_integer = 0;
        m_real = 0;
        m_head = head;
        m_args = (args == null) ? new Expr[0] : args.clone();
    }

    /** True for a normal expression whose head is the symbol List. */
    public boolean listQ() {
        return m_type == NORMAL && m_head.m_type == SYMBOL && "List".equals(m_head.m_text);
    }

    /** The kind of this expression: INTEGER, REAL, STRING, SYMBOL, or 0 for a normal one. */
    int type() {
        return m_type;
    }

    long integerValue() {
        return m_integer;
    }

    double realValue() {
        return m_real;
    }

    String text() {
        return m_text;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Expr)) {
            return false;
        }
        Expr that = (Expr)obj;
        if (m_type != that.m_type) {
            return false;
        }
        switch (m_type) {
        case INTEGER:
            return m_integer == that.m_integer;
        case REAL:
            return Double.compare(m_real, that.m_real) == 0;
        case SYMBOL:
        case STRING:
            return m_text.equals(that.m_text);
        default:
            return m_head.equals(that.m_head) && Arrays.equals(m_args, that.m_args);
        }
    }

    public int hashCode() {
        switch (m_type) {
        case INTEGER:
            return Long.hashCode(m_integer);
        case REAL:
            return Double.hashCode(m_real);
        case SYMBOL:
        case STRING:
            return 31 * m_type + m_text.hashCode();
        default:
            return 31 * m_head.hashCode() + Arrays.hashCode(m_args);
        }
    }

    /** Full form, such as List[Rule["Port", 3737], Rule["X", True]]. */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendFullForm(builder);
        return builder.toString();
    }

    private void appendFullForm(StringBuilder builder) {
        switch (m_type) {
        case INTEGER:
            builder.append(m_integer);
            break;
        case REAL:
            // 1.5E10 is written 1.5*^10, the kernel's notation for an exponent.
            builder.append(Double.toString(m_real).replace("E", "*^"));
            break;
        case SYMBOL:
            builder.append(m_text);
            break;
        case STRING:
            builder.append('"');
            for (int idx = 0; idx < m_text.length(); ++idx) {
                char ch = m_text.charAt(idx);
                if (ch == '"' || ch == '\\') {
                    builder.append('\\').append(ch);
                }
                else if (ch == '\n') {
                    builder.append("\\n");
                }
                else {
                    builder.append(ch);
                }
            }
            builder.append('"');
            break;
        default:
            m_head.appendFullForm(builder);
            builder.append('[');
            for (int idx = 0; idx < m_args.length; ++idx) {
                if (idx > 0) {
                    builder.append(", ");
                }
                if (m_args[idx] == null) {
                    builder.append("Null");
                }
                else {
                    m_args[idx].appendFullForm(builder);
                }
            }
            builder.append(']');
        }
    }
}
