/*
 * Reads a class's public instance methods by reflection and writes Java source for a class that
 * implements LegacyDelegator, holds a new instance of the target and forwards each method call to
 * it. run() renames the class through the Renamer, then gathers method prototypes; while doing so,
 * mapType and declareUse fill the set of packages to import. Only after that are the package line,
 * imports and class body printed, with indentation tracked in m_indent. The Renamer's new names
 * decide both the generated class's package and which packages are imported for renamed parameter
 * and return types.
 */
package com.fenvetra.remoteservices.util;

import com.fenvetra.remoteservices.io.LegacyDelegator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Uses Java reflection to generate source code for delegator classes.
 */
public class DelegatorMaker implements Runnable
{
    /**
     * Argument names are this prefix followed by the parameter index, so a two-parameter method
     * gets x0 and x1.
     */
    private static final String ARG_PREFIX = "x";
    private Renamer m_renamer;
    private Class m_cls;
    private PrintWriter m_out;
    private String m_pkg;
    private String m_indent = "";
    private static String INDENT_SPACES = "   ";
    /**
     * Collected as a side effect of mapType and declareUse; being a set, each package is imported
     * once.
     */
    private HashSet m_packages = new HashSet();
    
    public DelegatorMaker(Class cls, Renamer renamer, Writer writer)
    {
        m_cls = cls;
        m_renamer = renamer;
        m_out = new PrintWriter(writer);
    }

    public void run()
    {
        String name = m_renamer.newNameOf(m_cls.getName());
        // m_pkg must be set before any addPackage call, because addPackage compares against it.
        m_pkg = packageOf(name);
        String simpleName = simpleClassNameOf(name);
        // Collecting methods before anything is printed ensures every parameter, return and
        // exception type's package is in m_packages when generateImports runs.
        Vector methods = getMethods();
        
        declareUse(m_cls);
        declareUse(LegacyDelegator.class);

        println("package " + m_pkg + ";");
        generateImports();
        println("public class " + simpleName + " implements " + simpleClassNameOf(LegacyDelegator.class));
        println("{");
        indent();
        String targetType = simpleClassNameOf(m_cls);
        // The generated field builds the target with its no-argument constructor, so the generated
        // code depends on the target having one.
        println("private " + targetType + " m_target = new " + targetType + "();");
        generateMethods(methods);
        unindent();
        println("}");
    }

    private void generateImports()
    {
        ArrayList pkgList = new ArrayList(m_packages);
        // Sorting gives a fixed import order, since HashSet iteration order is unspecified.
        Collections.sort(pkgList);
        Iterator it = pkgList.iterator();
        while(it.hasNext())
        {
            String pkg = (String)it.next();
            println("import " + pkg + ".*;");
        }
    }

    private void generateMethods(Vector methods)
    {
        generateLegacyDelegatorMethods();
        for(int i=0; i < methods.size(); i++)
        {
            MethodPrototype m = (MethodPrototype)methods.get(i);
            // print adds no indent of its own, so the signature line is indented by hand and ended
            // with an explicit newline.
            printIndent();
            print("public " + m.returnType + " " + m.name + "(");
            generateParameters(m);
            print(")" + m.throwsClause + "\n");
            println("{");
            indent();
            printIndent();
            // A non-void method returns the target's result; a void one just makes the call.
            if(!"void".equals(m.returnType))
                print("return ");
            print("m_target." + m.name + "(");
            Vector args = m.formalArgs;
            String separator = "";
            for(int argIdx = 0; argIdx < args.size(); argIdx++)
            {
                FormalArgument arg = (FormalArgument)args.get(argIdx);
                print(separator + arg.name);
                // After the first argument the separator becomes ",", so the call reads
                // m_target.f(x0,x1,x2), while generateParameters uses ", ".
                if(argIdx == 0)
                    separator = ",";
            }
            print(");\n");    
            unindent();
            println("}");
        }
        
    }

    private void generateLegacyDelegatorMethods()
    {
        println("public Object getLegacyTarget()");
        println("{");
        indent();
        println("return m_target;");
        unindent();
        println("}");
    }

    private void generateParameters(MethodPrototype m)
    {
        String separator = "";
        for(int i=0; i < m.formalArgs.size(); i++)
        {
            FormalArgument arg = (FormalArgument)m.formalArgs.get(i);
            print(separator + arg.type + " " + arg.name);
            if(i==0)
                separator = ", ";
        }
        
    }

    private String simpleClassNameOf(Class cls)
    {
        String clsname = cls.getName();
        String simpleName = simpleClassNameOf(clsname);
        return simpleName;
    }

    private String simpleClassNameOf(String clsname)
    {
        // A name with no dot, or null, is returned as is; "a.b.C" yields "C".
        int lastDot = clsname == null ? -1 : clsname.lastIndexOf('.');
        String simpleName = lastDot < 0 ? clsname : clsname.substring(lastDot + 1);
        return simpleName;
    }
    
    private String packageOf(String clsname)
    {
        int lastDot = clsname == null ? -1 : clsname.lastIndexOf('.');
        // A name with no dot yields "", which addPackage ignores.
        if(lastDot < 0)
            return "";
        String pkgName = clsname.substring(0,lastDot);
        return pkgName;
    }
            
    private Vector getMethods()
    {
        Vector retval = new Vector();
        Method methods[] = m_cls.getDeclaredMethods();
        for(int i=0; i < methods.length; i++)
        {
            Method m = methods[i];
            int modifiers = m.getModifiers();
            // getDeclaredMethods returns only methods declared by the class itself, so inherited
            // public methods get no delegating method.
            if( (modifiers & Modifier.PUBLIC) != 0 && (modifiers & Modifier.STATIC) == 0)
            {
                MethodPrototype proto = new MethodPrototype();
                proto.method = m;
                proto.name = m.getName();
                // mapType also records the type's package for import as a side effect.
                proto.returnType = mapType(  m.getReturnType() );
                proto.returnTypeClass = m.getReturnType();
                Class argTypes[] = m.getParameterTypes();
                for(int argTypeIdx = 0; argTypeIdx < argTypes.length; argTypeIdx++)
                {
                    Class argType = argTypes[argTypeIdx];
                    String name = ARG_PREFIX + argTypeIdx;
                    proto.addArg(name, mapType( argType ) );
                }
                // The delegated call throws what the target's method throws, so those exception
                // types are declared as they are, not renamed.
                Class exceptionTypes[] = m.getExceptionTypes();
                for(int exceptionIdx = 0; exceptionIdx < exceptionTypes.length; exceptionIdx++)
                {
                    declareUse(exceptionTypes[exceptionIdx]);
                    // For two exception types A and B this builds " throws A, B".
                    proto.throwsClause += (exceptionIdx == 0 ? " throws " : ", ") + simpleClassNameOf(exceptionTypes[exceptionIdx]);
                }
                retval.add(proto);
            }
        }
        return retval;
    }

    /** 
     * Computes a new type name for an existing type.
     * @param t the existing type, which may be a primitive array, a primitive, built-in, or user-defined type 
     * @return the new name for the existing type 
     */
    private String mapType(Class t)
    {
        Class bottomType = t;
        int nestingLevel = 0; 
        // Array types are unwrapped to their element type: int[][] ends with bottomType int and
        // nestingLevel 2, and the result is "int[][]".
        while(bottomType.isArray())
        {
            bottomType = bottomType.getComponentType();
            nestingLevel++;
        }
        String bottomTypeName = bottomType.getName();
        String originalPkg = packageOf(bottomTypeName);
        // A primitive such as int has no dot in its name, so its package is "" and nothing is
        // imported for it.
        boolean isJava = originalPkg.startsWith("java.");
        // Only non-primitive types outside java.* are renamed. The renamer receives the full
        // name; the package of the new name is imported and the code names the type simply.
        boolean shouldMapType = !bottomType.isPrimitive() && !isJava;
        String newNameForNonArrayType = shouldMapType ? m_renamer.newNameOf(bottomTypeName) : bottomTypeName;
        String pkg = packageOf(newNameForNonArrayType);
        addPackage(pkg);
        String name = simpleClassNameOf(newNameForNonArrayType);
        for(int i = 0; i < nestingLevel; i++)
        {
            name = name + "[]";
        }
        return name;
    }

    private void declareUse(Class cls)
    {
        String clsname = cls.getName();
        String pkg = packageOf(clsname);
        addPackage(pkg);
    }
    
    private void addPackage(String pkg)
    {
        // Types in the generated class's own package need no import; the empty package and
        // java.lang are skipped as well.
        if(m_pkg.equals(pkg))
            return;
        if(pkg.length() > 0 && !"java.lang".equals(pkg))
            m_packages.add(pkg);
    }
    private void print(String src)
    {
        m_out.print(src);
    }
    private void println(String src)
    {
        printIndent();
        m_out.println(src);
    }
    private void printIndent()
    {
        m_out.print(m_indent);
    }
    private void indent()
    {
        m_indent += INDENT_SPACES;
    }
    private void unindent()
    {
        // Clamped at zero, so an unmatched unindent leaves an empty indent instead of throwing
        // from substring.
        int newLength = Math.max(0, m_indent.length() - INDENT_SPACES.length());
        m_indent =  m_indent.substring(0,newLength);
    }

    /**
     * Per-method data gathered by getMethods and read by generateMethods: the name, the mapped
     * return type, the formal arguments and the throws clause.
     */
    class MethodPrototype
    {
        public Method method;
        public String name;
        public String returnType;
        public Class returnTypeClass;
        public Vector formalArgs = new Vector();
        public String throwsClause = "";
        public void addArg(String name, String type)
        {
            FormalArgument arg = new FormalArgument();
            arg.name = name;
            arg.type = type;
            formalArgs.add(arg);
        }
        int numArgs()
        {
            int sz = formalArgs.size();
            return sz;
        }
        FormalArgument getArg(int i)
        {
            // An index outside 0..size-1 yields null rather than an exception.
            if(i < 0 || i >= formalArgs.size())
                return null;
            FormalArgument arg = (FormalArgument)formalArgs.get(i);
            return arg;
        }
        /**
         * True for a zero-argument method named get followed by an uppercase letter, such as
         * getName; "get" and "getname" fail.
         */
        boolean isGetter()
        {
            Class parameterTypes[] = this.method.getParameterTypes();
            return parameterTypes.length == 0 
                && name.startsWith("get")
                && name.length() > 3
                && Character.isUpperCase(name.charAt(3));
        }
        boolean isSetter()
        {
            Class parameterTypes[] = this.method.getParameterTypes();
            return parameterTypes.length == 1
                && name.startsWith("set")
                && name.length() > 3
                && Character.isUpperCase(name.charAt(3));
        }
    }
    
    class FormalArgument
    {
        public String name;
        public String type;
    }
    
    public static void main(String[] args)
    {
        // Generates a delegator for DelegatorMaker itself into a StringWriter and prints the
        // source to standard output.
        Class cls = com.fenvetra.remoteservices.util.DelegatorMaker.class;
        StringWriter w = new StringWriter();
        // With this renamer the generated class becomes DelegatorMaker_v23 in the
        // com.fenvetra.remoteservices.util package.
        DelegatorMaker regenerator = new DelegatorMaker(cls, new Renamer(){
            public String newNameOf(String originalName)
            {
                // The demo appends "_v23" to every renamed name, including the type names passed
                // in from mapType.
                return originalName + "_v23";
            }}, w);
        regenerator.run();
        System.out.println(w.toString());
    }
 
    
}
