package com.fenvetra.remoteservices.util;

import ch.qos.logback.classic.Logger;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MathLinkHelper {

    /**
     * Returns a String representing the supplied MathLink packet type.
     * Useful for debugging.
     */
    public static String packetTypeToString(int pkt) {
        // The numbers are matched in a fixed order, and anything unlisted becomes "Unknown(n)", so
        // every int yields a string and nothing is thrown.
        if (pkt == 19) return "BEGINDLGPKT";
        else if (pkt == 7) return "CALLPKT";
        else if (pkt == 12) return "DISPLAYENDPKT";
        else if (pkt == 11) return "DISPLAYPKT";
        else if (pkt == 20) return "ENDDLGPKT";
        else if (pkt == 15) return "ENTEREXPRPKT";
        else if (pkt == 14) return "ENTERTEXTPKT";
        else if (pkt == 13) return "EVALUATEPKT";
        else if (pkt == 101) return "EXPRESSIONPKT";
        else if (pkt == 100) return "FEPKT";
        else if (pkt == 128) return "FIRSTUSERPKT";
        else if (pkt == 0) return "ILLEGALPKT";
        else if (pkt == 8) return "INPUTNAMEPKT";
        else if (pkt == 1) return "INPUTPKT";
        else if (pkt == 21) return "INPUTSTRPKT";
        else if (pkt == 255) return "LASTUSERPKT";
        else if (pkt == 6) return "MENUPKT";
        else if (pkt == 5) return "MESSAGEPKT";
        else if (pkt == MathLink.MLTKFUNC) return "MLTKFUNC";
        else if (pkt == MathLink.MLTKINT) return "MLTKINT";
        else if (pkt == MathLink.MLTKREAL) return "MLTKREAL";
        else if (pkt == MathLink.MLTKSTR) return "MLTKSTR";
        else if (pkt == MathLink.MLTKSYM) return "MLTKSYM";
        else if (pkt == 9) return "OUTPUTNAMEPKT";
        else if (pkt == 18) return "RESUMEPKT";
        else if (pkt == 16) return "RETURNEXPRPKT";
        else if (pkt == 3) return "RETURNPKT";
        else if (pkt == 4) return "RETURNTEXTPKT";
        else if (pkt == 17) return "SUSPENDPKT";
        else if (pkt == 10) return "SYNTAXPKT";
        else if (pkt == 2) return "TEXTPKT";
        else return "Unknown(" + String.valueOf(pkt) + ")";
    }

    /**
     * Prints the current KernelLink element (indecated as if
     * <code>KernelLink.evaluateToDataType</code> had just previously been
     * called). Useful for debugging.
     */
    public static void printElement(KernelLink kl) {
        if (kl == null) return;
        try {
            // The link is only read here; exceptions are printed rather than rethrown, so a failed
            // read leaves the caller with output only.
            int t = kl.getType();
            switch (t) {
            case MathLink.MLTKINT:
                System.out.println("MLTKINT[" + kl.getInteger() + "]");
                break;
            case MathLink.MLTKREAL:
                System.out.println("MLTKREAL[" + kl.getDouble() + "]");
                break;
            case MathLink.MLTKSTR:
                System.out.println("MLTKSTR[" + kl.getString() + "]");
                break;
            case MathLink.MLTKSYM:
                System.out.println("MLTKSYM[" + kl.getSymbol() + "]");
                break;
            case MathLink.MLTKFUNC:
                System.out.println("MLTKFUNC[]");
                break;
            default:
                System.out.println("Unknown type " + t);
            }
        } catch (MathLinkException mle) {
            System.out.println("Exception while getting element: " + mle);
        }
    }

    /**
     * Generates an <code>Expr</code> representing a *Mathematica* list of rules,
     * based on the values of the supplied methods and appropriately labeled
     * according to the provided names.
     * @param methods an array of methods, assumed to be accessors
     * @param getterNames an array of string names corresponding to the provided methods
     * @param obj the object on which the provided methods operate
     * @return a Mathematica list (Expr) containing rules of the form,
     * <pre>
     *   ( "[name]" -> [value] )
     * </pre>
     * for each provided name and each invocation of the provided methods.
     */
    public static Expr mkRuleList(Method[] methods, String[] getterNames, Object obj) {
        // getterNames must be at least as long as methods, or this throws
        // ArrayIndexOutOfBoundsException; the order of the rules follows the order of the methods.
        Expr[] rules = new Expr[methods.length];
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String propname = getterNames[i];
            Expr rule = mkRule(propname, m, obj);
            rules[i] = rule;
        }
        Expr rulesList = mkList(rules);
        return rulesList;
    }

    /**
     * Generates a Mathematica Rule.
     * @param propname the name corresponding to the property to use as a key
     *        in the rule
     * @param m the method to invoke to obtain the value to construct a rule out of
     * @param obj the object on which to invoke the method
     * @return a properly constructed Mathematica rule of the form
     * <pre>
     *   ( "[propname]" -> [value] )
     * </pre>
     */
    public static Expr mkRule(String propname, Method m, Object obj) {
        Object val = null;
        try {
            // The getter is invoked with no arguments; if it fails, the error is logged and val
            // stays null, so the rule gets $Failed rather than an exception.
            val = m.invoke(obj, (Object[])null);
        }
        catch (IllegalArgumentException exn) {
            log("Error in mkRule(\"" + propname
                    + "\",m=" + m
                    + ",obj=" + obj
                    + "): ",
                    exn);
        } catch (IllegalAccessException exn) {
            log("Error in mkRule(\"" + propname
                    + "\",m=" + m
                    + ",obj=" + obj
                    + "): ",
                    exn);
        } catch (InvocationTargetException exn) {
            log("Error in mkRule(\"" + propname
                    + "\",m=" + m
                    + ",obj=" + obj
                    + "): ",
                    exn);
        }

        Expr rule;
        Class returnType = m.getReturnType();
        // A getter that returns null and a getter that fails both end up as $Failed, so the two
        // cannot be told apart from the result.
        if (val == null) {
            rule = mkRule(propname,mkSym("$Failed"));
        } else if (returnType == java.lang.String.class) {
            rule = mkRule(propname,(String)val);
        } else if (returnType == Integer.TYPE) {
            // A primitive int return comes back boxed as an Integer; it is unboxed and widened to
            // the long overload of mkRule.
            rule = mkRule(propname,(Integer)val);
        } else if (returnType == Long.TYPE) {
            rule = mkRule(propname,(Long)val);
        } else if (returnType == Boolean.TYPE) {
            // A boolean turns into the symbol True or False, not a string. Any return type not
            // listed, including boxed types, becomes $Failed.
            rule = mkRule(propname,(Boolean)val);
        } else {
            rule = mkRule(propname,mkSym("$Failed"));
        }
        return rule;
    }

    private static void log(String prefix, Throwable th) {
        Logger logger = LogbackFactory.getLogger(MathLinkHelper.class);
        // Only the exception's toString is logged, not its stack trace, and the logger is looked
        // up again on each call.
        logger.error(prefix + th);
    }
    
    public static Expr mkList(Expr[] elts) {
        return new Expr(mkSym("List"),elts);
    }

    public static Expr mkList(ArrayList arrayList) {
        // A null list is treated as empty, which gives List[] with no arguments.
        if (arrayList == null) arrayList = new ArrayList();
        Expr[] elts = new Expr[arrayList.size()];
        for (int i=0; i < elts.length; i++) {
            // Every element must already be an Expr, or this throws ClassCastException.
            elts[i] = (Expr)arrayList.get(i);
        }
        Expr list = mkList(elts);
        return list;
    }
    
    public static Expr mkSym(String name) {
        return new Expr(Expr.SYMBOL,name);
    }

    public static Expr mkRule(String src, String dest) {
        return mkRule(src,new Expr(dest));
    }

    public static Expr mkRule(String src, long dest) {
        return mkRule(src,new Expr(dest));
    }

    public static Expr mkRule(String src, boolean flag) {
        // "true" and "false" become True and False, the spelling of the Mathematica symbols.
        return mkRule(src,mkSym(capitalize(Boolean.toString(flag))));
    }

    /**
     * Capitalizes the supplied string.  Changes the first character of the string 
     * to upper case, unless <code>src</code> is <code>null</code>, or has zero 
     * length, in which case the source is returned unchanged.
     * 
     * @param src The String to capitalize.
     *
     * @return src with its first character in upper case.
     */
    public static String capitalize(String src) {
        if (src == null) return null;
        int sz = src.length();
        if (sz == 0) return src;
        String dest = Character.toUpperCase(src.charAt(0)) + src.substring(1);
        return dest;
    }

    public static Expr mkRule(String src, Expr dest) {
        Expr head = mkSym("Rule");
        // The key is always a string Expr, so a rule reads "name" -> value.
        Expr[] args = {new Expr(src),dest};
        Expr retval = new Expr(head,args);
        return retval;
    }
}
