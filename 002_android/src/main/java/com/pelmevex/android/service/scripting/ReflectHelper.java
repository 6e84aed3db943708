/*
 * Converts between reflected Java types, class names and the "kindParamN" parameter names that the
 * scripting bridge uses. Class names come from Type.toString with a leading "class " removed, and
 * lookups go through Class.forName. Failures are logged and give empty arrays or null instead of
 * throwing. getSimpleParamName writes a primitive or String kind plus the parameter position into
 * a name, and getIndexFromParamName and fromSimpleParamName read it back, so the prefixes must
 * match in all three methods.
 */
package com.pelmevex.android.service.scripting;

import com.pelmevex.android.service.impl.Loggy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ReflectHelper {

    /**
     * This is the prefix Type.toString gives a class. Interfaces print as "interface X" and keep
     * that prefix, which TypeRegistration relies on.
     */
    private static String NAME_PREFIX = "class ";

    public static String getClassName(Type type) {

        // For example, "class java.lang.String" becomes "java.lang.String", while a primitive such
        // as "int" is returned unchanged.
        String fullName = type.toString();
        if (fullName.startsWith(NAME_PREFIX)) {
            return fullName.substring(NAME_PREFIX.length());
        }

        return fullName;
    }

    public static String getSimpleClassName(Type type) {
        String className = getClassName(type);

        // A name with no period gives -1, so the whole name is returned. For example,
        // "java.lang.String" becomes "String".
        int lastPeriod = className.lastIndexOf(".");
        return className.substring(lastPeriod + 1);
    }

    public static Method[] getPublicMethods(Type type) {

        List<Method> methods = new ArrayList<Method>();
        try {
            Class cls = Class.forName(getClassName(type));
            // getMethods already returns only public methods, inherited ones included.
            Method[] items = cls.getMethods();
            for (int i = 0; i < items.length; i++) {
                if (Modifier.isPublic(items[i].getModifiers())) {
                    methods.add(items[i]);
                }
            }
        } catch (Exception e) {
            // An unknown class name or other failure leaves the list empty, so callers get a
            // zero-length array, never null.
            Loggy.log("Reflection", e.toString());
        }

        return methods.toArray(new Method[methods.size()]);
    }

    public static Field[] getPublicFields(Type type) {

        List<Field> fields = new ArrayList<Field>();
        try {
            Class cls = Class.forName(getClassName(type));
            Field[] items = cls.getFields();
            for (int i = 0; i < items.length; i++) {
                if (Modifier.isPublic(items[i].getModifiers())) {
                    fields.add(items[i]);
                }
            }
        } catch (Exception e) {
            Loggy.log("Reflection", e.toString());
        }

        return fields.toArray(new Field[fields.size()]);
    }

    public static String getSimpleParamName(Type type, int index) {
        String className = getClassName(type);

        // An int at position 2 becomes "intParam2". Any other type returns its class name without
        // the index, so two such parameters end up with the same name.
        if (className.equals("long"))
            return "longParam" + index;
        else if (className.equals("float"))
            return "floatParam" + index;
        else if (className.equals("int"))
            return "intParam" + index;
        else if (className.equals("java.lang.String"))
            return "stringParam" + index;
        else
            return className;
    }
    public static int getIndexFromParamName(String paramName) {
    	// Stays 0 when no known prefix matches or the suffix is not a number, so such names sort
    	// as position 0. For example, "intParam12" gives 12.
    	int index = 0;
        try {
            if (paramName.startsWith("longParam")) {
                index = Integer.parseInt(paramName.replace("longParam", ""));
            }
          if (paramName.startsWith("floatParam")) {
              index = Integer.parseInt(paramName.replace("floatParam", ""));
          }
          if (paramName.startsWith("intParam")) {
               index = Integer.parseInt(paramName.replace("intParam", ""));
          }
          if (paramName.startsWith("stringParam")) {
              index = Integer.parseInt(paramName.replace("stringParam", ""));
          }

       }
       catch(NumberFormatException nfe)
       {
           System.out.println("Could not parse " + nfe);
       }
        return index;
    }

    /**
     * Tries to find the type by the simple param name first, if not
     * found it will try to find by the class name.
     */
    public static Class fromSimpleParamName(String name) {
        // These prefix checks mirror getSimpleParamName, and any other name is treated as a full
        // class name.
        if (name.startsWith("longParam")) {
            return long.class;
        } else if (name.startsWith("floatParam")) {
            return float.class;
        } else if (name.startsWith("intParam")) {
            return int.class;
        } else if (name.startsWith("stringParam")) {
            return String.class;
        } else {
            try {
                return Class.forName(name);
            } catch (Exception e) {
                Loggy.log("Reflection", e.toString());
            }
        }

        // Reached only when Class.forName fails.
        return null;
    }

    /**
     * Logs and returns null when the class cannot be loaded.
     */
    public static Class fromClassName(String fullTypeName) {
        try {
            return Class.forName(fullTypeName);
        } catch (Exception e) {
            Loggy.log("Reflection", e.toString());
        }

        return null;
    }

}
