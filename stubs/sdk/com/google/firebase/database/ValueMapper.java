// Stand-in for Firebase Realtime Database's class mapper (not served by any registry here): turns app objects into the store's value tree and back.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writing: numbers become Long (or Double when not whole), enums their name, Maps and Lists (keys
 * "0", "1", ...) become branches, and any other object a branch of its properties: public getters
 * (getX, or isX for booleans, named x with leading capitals lowered) and public fields. Null values
 * and empty branches are left out. Reading back: a class needs a no-argument constructor (of any
 * visibility); each child is set through the public setter of its name, else the field of that
 * name (public, or one that a public getter reads). Unknown children are skipped.
 */
final class ValueMapper {

    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private ValueMapper() {
    }

    // ---- writing ----

    static Object toTree(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Characters are written as one-letter strings here, while Firebase refuses to serialize a
        // Character.
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Number) {
            return number((Number) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        TreeMap<String, Object> branch = new TreeMap<>(LocalTree.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                putChild(branch, (String) entry.getKey(), entry.getValue());
            }
        } else if (value instanceof Collection) {
            // Any Collection, a Set for example, is written here as a branch keyed "0", "1" and so
            // on, while Firebase serializes only Lists and rejects other Collections.
            int index = 0;
            for (Object element : (Collection<?>) value) {
                putChild(branch, Integer.toString(index++), element);
            }
        } else if (value.getClass().isArray()) {
            // Arrays are written as index-keyed branches here, while Firebase refuses to serialize
            // arrays and asks for Lists.
            for (int i = 0; i < Array.getLength(value); i++) {
                putChild(branch, Integer.toString(i), Array.get(value, i));
            }
        } else {
            // Annotations are ignored here: unlike Firebase, this mapper does not honour @Exclude
            // or @PropertyName, so every public getter and field is written under its own derived
            // name.
            Bean bean = bean(value.getClass());
            for (Map.Entry<String, Method> getter : bean.getters.entrySet()) {
                putChild(branch, getter.getKey(), invoke(getter.getValue(), value));
            }
            for (Map.Entry<String, Field> field : bean.publicFields.entrySet()) {
                if (!bean.getters.containsKey(field.getKey())) {
                    putChild(branch, field.getKey(), get(field.getValue(), value));
                }
            }
        }
        return branch.isEmpty() ? null : branch;
    }

    private static void putChild(TreeMap<String, Object> branch, String key, Object value) {
        // Bad keys and bad values throw IllegalArgumentException or IllegalStateException in this
        // stub, where Firebase throws its own DatabaseException.
        if (key.isEmpty() || key.matches(".*[/.#$\\[\\]].*")) {
            throw new IllegalArgumentException("Invalid key: " + key + ". Keys must not be empty or contain '/', '.', '#', '$', '[', or ']'");
        }
        Object child = toTree(value);
        if (child != null) {
            branch.put(key, child);
        }
    }

    private static Object number(Number number) {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new IllegalArgumentException("NaN and infinite numbers cannot be stored");
            }
            if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) {
                return (long) d;
            }
            return d;
        }
        return number.longValue();
    }

    // ---- reading ----

    /** The node as String, Long, Double, Boolean, HashMap or ArrayList. */
    static Object toPlain(Object node) {
        if (!(node instanceof SortedMap)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean allIndexes = true;
        for (Object key : map.keySet()) {
            Integer index = LocalTree.asInt((String) key);
            if (index == null || index < 0) {
                allIndexes = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (allIndexes && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toPlain(map.get(Integer.toString(i))));
            }
            return list;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            plain.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object node, Class<T> type) {
        return (T) convert(node, type);
    }

    private static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        if (type instanceof WildcardType) {
            return convert(node, ((WildcardType) type).getUpperBounds()[0]);
        }
        Class<?> raw = rawClass(type);
        if (raw == Object.class) {
            return toPlain(node);
        }
        if (raw == String.class) {
            if (node instanceof Map) {
                throw failed(node, raw);
            }
            // Any non-branch node is turned into a String here, so a stored Long 42 reads as "42",
            // while Firebase fails to convert a non-String value to String.
            return node.toString();
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (node instanceof Boolean) {
                return node;
            }
            throw failed(node, raw);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (!(node instanceof Number)) {
                throw failed(node, raw);
            }
            Number n = (Number) node;
            if (raw == int.class || raw == Integer.class) {
                // intValue keeps only the low 32 bits, so a stored 4294967297 reads back as 1,
                // while Firebase throws when a numeric value falls outside the 32-bit integer
                // range.
                return n.intValue();
            } else if (raw == long.class || raw == Long.class) {
                return n.longValue();
            } else if (raw == double.class || raw == Double.class) {
                return n.doubleValue();
            } else if (raw == float.class || raw == Float.class) {
                return n.floatValue();
            } else if (raw == short.class || raw == Short.class) {
                return n.shortValue();
            } else if (raw == byte.class || raw == Byte.class) {
                return n.byteValue();
            } else if (raw == Number.class) {
                return n;
            }
            throw failed(node, raw);
        }
        if (raw == Character.class || raw == char.class) {
            String s = node.toString();
            if (s.length() != 1) {
                throw failed(node, raw);
            }
            return s.charAt(0);
        }
        if (raw.isEnum()) {
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(node)) {
                    return constant;
                }
            }
            throw failed(node, raw);
        }
        if (!(node instanceof Map)) {
            throw failed(node, raw);
        }
        Map<?, ?> branch = (Map<?, ?>) node;
        if (Map.class.isAssignableFrom(raw)) {
            Type valueType = typeArgument(type, 1);
            Map<String, Object> map = raw.isAssignableFrom(HashMap.class) ? new HashMap<String, Object>()
                    : new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : branch.entrySet()) {
                map.put((String) entry.getKey(), convert(entry.getValue(), valueType));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Type elementType = typeArgument(type, 0);
            List<Object> list = new ArrayList<>();
            for (Object child : branch.values()) {
                list.add(convert(child, elementType));
            }
            return list;
        }
        if (raw.isArray() || raw.isInterface() || Modifier.isAbstract(raw.getModifiers())) {
            throw new IllegalArgumentException("Cannot read a value as " + raw.getName());
        }
        return toBean(branch, raw);
    }

    private static Object toBean(Map<?, ?> branch, Class<?> raw) {
        Object instance;
        try {
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            instance = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class " + raw.getName()
                    + " does not define a no-argument constructor. If you are using ProGuard, make sure these constructors are not stripped.");
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Could not create " + raw.getName(), e);
        }
        Bean bean = bean(raw);
        // A child with neither a setter nor a settable field is dropped without a word here, while
        // Firebase logs a warning that no setter or field was found for it.
        for (Map.Entry<?, ?> entry : branch.entrySet()) {
            String name = (String) entry.getKey();
            Method setter = bean.setters.get(name);
            Field field = bean.settableFields.get(name);
            try {
                if (setter != null) {
                    setter.invoke(instance, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    Object value = convert(entry.getValue(), field.getGenericType());
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(instance, value);
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Could not set " + name + " of " + raw.getName(), e);
            }
        }
        return instance;
    }

    private static RuntimeException failed(Object node, Class<?> type) {
        return new IllegalArgumentException("Failed to convert value of type "
                + (node instanceof Map ? "java.util.Map" : node.getClass().getName()) + " to " + type.getName());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            return Object[].class;
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        return Object.class;
    }

    // ---- properties ----

    private static Bean bean(Class<?> type) {
        Bean bean = BEANS.get(type);
        if (bean == null) {
            bean = new Bean(type);
            BEANS.put(type, bean);
        }
        return bean;
    }

    static String propertyName(String nameWithoutPrefix) {
        char[] chars = nameWithoutPrefix.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static Object invoke(Method getter, Object target) {
        try {
            return getter.invoke(target);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Could not read " + getter.getName(), e);
        }
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Could not read " + field.getName(), e);
        }
    }

    private static final class Bean {
        final Map<String, Method> getters = new TreeMap<>();
        final Map<String, Field> publicFields = new TreeMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> settableFields = new HashMap<>();

        Bean(Class<?> type) {
            for (Method method : type.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.isSynthetic()
                        || method.getDeclaringClass() == Object.class) {
                    continue;
                }
                String name = method.getName();
                int params = method.getParameterTypes().length;
                Class<?> returns = method.getReturnType();
                if (params == 0 && name.startsWith("get") && name.length() > 3 && returns != void.class) {
                    getters.put(propertyName(name.substring(3)), method);
                } else if (params == 0 && name.startsWith("is") && name.length() > 2
                        && (returns == boolean.class || returns == Boolean.class)) {
                    getters.put(propertyName(name.substring(2)), method);
                } else if (params == 1 && name.startsWith("set") && name.length() > 3) {
                    setters.put(propertyName(name.substring(3)), method);
                }
            }
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    publicFields.put(field.getName(), field);
                    if (!Modifier.isFinal(field.getModifiers())) {
                        settableFields.put(field.getName(), field);
                    }
                }
            }
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || Modifier.isFinal(modifiers)
                            || !getters.containsKey(field.getName()) || settableFields.containsKey(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    settableFields.put(field.getName(), field);
                }
            }
        }
    }
}
