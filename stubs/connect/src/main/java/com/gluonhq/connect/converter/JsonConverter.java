// Stand-in for the maker's data-connection library: maps JSON values onto Java objects.
package com.gluonhq.connect.converter;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.xml.bind.annotation.XmlElement;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps a JSON value onto a type: strings, numbers, booleans, enums (by name), lists, sets and
 * maps (with their generic element types), and beans, whose public setters are filled from the
 * JSON keys named after the property or after its {@code @XmlElement(name)}. Unknown keys are
 * ignored; a missing key leaves the property unset.
 */
final class JsonConverter {

    /**
     * This stub only reads JSON, through static methods on a class that cannot be instantiated,
     * unlike the library's public JsonConverter, which is created for a target class and also
     * writes objects back to JSON.
     */
    private JsonConverter() {
    }

    /** Reads one JSON value, or null when the stream is null or holds only white space. */
    static JsonValue readValue(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            String text = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            if (text.isBlank()) {
                return null;
            }
            try (JsonReader reader = Json.createReader(new StringReader(text))) {
                return reader.readValue();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Converts the value; JSON null or a null value gives null (or the primitive's default). */
    static Object fromJson(JsonValue value, Type type) {
        Class<?> raw = rawClass(type);
        if (value == null || value == JsonValue.NULL) {
            return raw.isPrimitive() ? primitiveDefault(raw) : null;
        }
        if (JsonValue.class.isAssignableFrom(raw)) {
            return value;
        }
        if (raw == String.class) {
            return value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
        }
        if (raw == Boolean.class || raw == boolean.class) {
            return value == JsonValue.TRUE || (value instanceof JsonString && Boolean.parseBoolean(((JsonString) value).getString()));
        }
        if (raw.isEnum()) {
            return enumValue(raw, value instanceof JsonString ? ((JsonString) value).getString() : value.toString());
        }
        if (Number.class.isAssignableFrom(raw) || raw.isPrimitive()) {
            return number(raw, value instanceof JsonNumber ? ((JsonNumber) value).bigDecimalValue()
                    : new BigDecimal(((JsonString) value).getString()));
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> collection = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
            for (JsonValue element : (JsonArray) value) {
                collection.add(fromJson(element, typeArgument(type, 0)));
            }
            return collection;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JsonObject) value).forEach((key, element) -> map.put(key, fromJson(element, typeArgument(type, 1))));
            return map;
        }
        if (raw == Object.class) {
            return plain(value);
        }
        return bean((JsonObject) value, raw);
    }

    private static Object bean(JsonObject json, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Method setter : type.getMethods()) {
                String name = setter.getName();
                if (name.length() > 3 && name.startsWith("set") && setter.getParameterCount() == 1
                        && !Modifier.isStatic(setter.getModifiers())) {
                    String property = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                    String key = jsonName(type, property, setter);
                    if (json.containsKey(key)) {
                        setter.invoke(bean, fromJson(json.get(key), setter.getGenericParameterTypes()[0]));
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot map JSON onto " + type.getName(), e);
        }
    }

    /** The JSON key of a property: an {@code @XmlElement} name on its field, setter or getter, else the property name. */
    private static String jsonName(Class<?> type, String property, Method setter) {
        XmlElement element = setter.getAnnotation(XmlElement.class);
        for (Class<?> c = type; element == null && c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(property);
                element = field.getAnnotation(XmlElement.class);
                break;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        if (element == null) {
            String suffix = setter.getName().substring(3);
            for (String getter : new String[]{"get" + suffix, "is" + suffix}) {
                try {
                    element = type.getMethod(getter).getAnnotation(XmlElement.class);
                    break;
                } catch (NoSuchMethodException ignored) {
                    // try the next getter form
                }
            }
        }
        return element == null || "##default".equals(element.name()) ? property : element.name();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private static Object number(Class<?> type, BigDecimal number) {
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        } else if (type == long.class || type == Long.class) {
            return number.longValue();
        } else if (type == double.class || type == Double.class) {
            return number.doubleValue();
        } else if (type == float.class || type == Float.class) {
            return number.floatValue();
        } else if (type == short.class || type == Short.class) {
            return number.shortValue();
        } else if (type == byte.class || type == Byte.class) {
            return number.byteValue();
        } else if (type == BigInteger.class) {
            return number.toBigInteger();
        }
        return number;
    }

    private static Object primitiveDefault(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        return type == char.class ? '\0' : number(type, BigDecimal.ZERO);
    }

    /** Converts to plain Java values: String, BigDecimal, Boolean, List and Map. */
    private static Object plain(JsonValue value) {
        switch (value.getValueType()) {
            case STRING: return ((JsonString) value).getString();
            case NUMBER: return ((JsonNumber) value).bigDecimalValue();
            case TRUE: return true;
            case FALSE: return false;
            case ARRAY: return fromJson(value, List.class);
            case OBJECT: return fromJson(value, Map.class);
            default: return null;
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            return index < arguments.length ? arguments[index] : Object.class;
        }
        return Object.class;
    }
}
