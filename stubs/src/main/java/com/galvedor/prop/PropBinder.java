/* Stand-in for the platform class com.galvedor.prop.PropBinder: copies a plain object's fields to and from child props by reflection. */
package com.galvedor.prop;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class PropBinder {
    /** The outcome of a binding. */
    public static class Result {
        private int successCount;

        /** The number of fields bound. */
        public int getSuccessCount() {
            return successCount;
        }
    }

    /** Sets each bindable field from the child prop of its name, when that exists and converts. */
    public static Result populatePOJO(Object pojo, PropCnr cnr) throws PropException {
        Result r = new Result();
        for (Field f : fields(pojo.getClass())) {
            GProp<?> p = cnr.getProp(f.getName());
            if (p == null) {
                continue;
            }
            Object v = p.getPropValue();
            Object converted;
            try {
                converted = convert(v, f.getType());
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (converted == null && f.getType().isPrimitive()) {
                continue;
            }
            try {
                f.set(pojo, converted);
            } catch (IllegalAccessException e) {
                throw new PropException(cnr, "Cannot set field " + f.getName(), e);
            }
            r.successCount++;
        }
        return r;
    }

    /** Sets a child prop of each bindable field's name from the field; a null removes it. */
    public static Result populateProp(Object pojo, PropCnr cnr) throws PropException {
        Result r = new Result();
        for (Field f : fields(pojo.getClass())) {
            Object v;
            try {
                v = f.get(pojo);
            } catch (IllegalAccessException e) {
                throw new PropException(cnr, "Cannot read field " + f.getName(), e);
            }
            String name = f.getName();
            if (v == null) {
                cnr.removeProp2(name);
            } else if (v instanceof Boolean) {
                cnr.setBool(name, (Boolean) v);
            } else if (v instanceof Integer) {
                cnr.setInt(name, (Integer) v);
            } else {
                cnr.setString(name, v.toString());
            }
            r.successCount++;
        }
        return r;
    }

    private static boolean isBindable(Class<?> t) {
        return t == boolean.class || t == Boolean.class || t == int.class || t == Integer.class
                || t == long.class || t == Long.class || t == String.class;
    }

    private static List<Field> fields(Class<?> cls) {
        ArrayList<Field> list = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && isBindable(f.getType())) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    /** Converts a prop value to the field type; IllegalArgumentException when it cannot. */
    private static Object convert(Object v, Class<?> t) {
        if (v == null) {
            return null;
        }
        String s = v.toString().trim();
        if (t == String.class) {
            return v.toString();
        }
        if (t == boolean.class || t == Boolean.class) {
            if (v instanceof Boolean) {
                return v;
            }
            if (s.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (s.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException(s);
        }
        if (t == int.class || t == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
    }
}
