/*
 * Converts objects and their fields to and from javax.json trees by reflection, choosing each
 * conversion by the field's declared type: primitives and boxed numbers, String, Date, the
 * java.time local types, enums, Lists and JavaFX properties. The field-level methods getProperty,
 * writeProperty, readObject and readProperty each handle one Field of an instance at a time.
 * Nested values and list elements of any other class are handed to a ConnectMetadata obtained from
 * getOrCreateObjectMetadata. A separate pair, writeProperty(builder, key, value) and
 * deserializeMapInfo, stores a loose value inside a wrapper that records its type name, so it can
 * be rebuilt without knowing the target class. The metadata cache is static and shared by every
 * caller, with String and Map entries preset before any lookup.
 */
package com.gluonhq.impl.cloudlink.client.data.metadata;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;

/**
 * All members are static, so the class holds no per-instance state.
 */
public class SerializationUtils {
    private static final Logger LOG = Logger.getLogger(SerializationUtils.class.getName());
    /**
     * Both factories are created once with a null configuration map and reused for every writer
     * and builder made here, so output uses the default writer settings.
     */
    private static final JsonWriterFactory writerFactory = Json.createWriterFactory(null);
    private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
    
    /**
     * Keyed by the exact class passed to getOrCreateObjectMetadata, so one map holds metadata for
     * every nested and element class met during serialization.
     */
    private static final Map<Class<?>, ConnectMetadata> metadataCache = new HashMap<>();
    
    static {
        // Preset so that String and Map lookups never reach ConnectObjectIntrospector; any Map
        // implementation is redirected to the Map.class key in getOrCreateObjectMetadata.
        metadataCache.put(String.class, new ConnectMetadataString());
        metadataCache.put(Map.class, new ConnectMetadataMap());
    }
    
    /**
     * Results are cached per class in metadataCache, so each class is introspected at most once. Every
     * Map implementation shares the single Map entry, which is why the isAssignableFrom check must
     * come before the exact-class lookup.
     */
    public static <T> ConnectMetadata<T> getOrCreateObjectMetadata(Class<T> clazz) {
        if (Map.class.isAssignableFrom(clazz)) { // clazz is a Map class
            return metadataCache.get(Map.class);
        }
        ConnectMetadata<T> metadata = metadataCache.get(clazz);
        if (metadata == null) {
            // On a miss the class is introspected and the result is stored under that exact class,
            // so a subclass gets its own entry instead of sharing its superclass's.
            metadata = new ConnectObjectIntrospector(clazz).introspect();
                        
            metadataCache.put(clazz, metadata);
        }
        
        return metadata;
    }
    
    /**
     * The JsonWriter is closed by try-with-resources before the StringWriter's contents are read,
     * so the returned string holds the complete output.
     */
    public static String serializeToString(JsonObject jsonObject) {
        StringWriter writer = new StringWriter();
        try (JsonWriter jsonWriter = writerFactory.createWriter(writer)) {
            jsonWriter.write(jsonObject);
        }
        
        return writer.toString();
    }
        
    /**
     * Returns a field's current value without producing JSON. Plain values and List are returned
     * as stored, with primitives boxed by Field.get. The numeric, boolean and string JavaFX
     * properties are unwrapped to their current value. The result is null for a null property and
     * for every type without a branch here, including enums and ObjectProperty fields.
     */
    public static <T> Object getProperty(Field field, T t) throws IllegalAccessException {
        if (boolean.class.equals(field.getType())) {
            return field.get(t);
        } else if (Boolean.class.equals(field.getType())) {
            return field.get(t);
        } else if (double.class.equals(field.getType())) {
            return field.get(t);
        } else if (Double.class.equals(field.getType())) {
            return field.get(t);
        } else if (float.class.equals(field.getType())) {
            return field.get(t);
        } else if (Float.class.equals(field.getType())) {
            return field.get(t);
        } else if (int.class.equals(field.getType())) {
            return field.get(t);
        } else if (Integer.class.equals(field.getType())) {
            return field.get(t);
        } else if (long.class.equals(field.getType())) {
            return field.get(t);
        } else if (Long.class.equals(field.getType())) {
            return field.get(t);
        } else if (String.class.equals(field.getType())) {
            return field.get(t);
        } else if (Date.class.equals(field.getType())) {
            return field.get(t);
        } else if (LocalDate.class.equals(field.getType())) {
            return field.get(t);
        } else if (LocalDateTime.class.equals(field.getType())) {
            return field.get(t);
        } else if (LocalTime.class.equals(field.getType())) {
            return field.get(t);
        } else if (List.class.equals(field.getType())) {
            return field.get(t);
        } else if (BooleanProperty.class.equals(field.getType())) {
            // A property field yields its wrapped value, so an int field and an IntegerProperty
            // field both holding 3 come back as Integer 3; a null property falls through to the
            // final return null.
            BooleanProperty boolProperty = (BooleanProperty)field.get(t);
            if (boolProperty != null) {
                return boolProperty.get();
            }
        } else if (DoubleProperty.class.equals(field.getType())) {
            DoubleProperty doubleProperty = (DoubleProperty)field.get(t);
            if (doubleProperty != null) {
                return doubleProperty.get();
            }
        } else if (FloatProperty.class.equals(field.getType())) {
            FloatProperty floatProperty = (FloatProperty)field.get(t);
            if (floatProperty != null) {
                return floatProperty.get();
            }
        } else if (IntegerProperty.class.equals(field.getType())) {
            IntegerProperty intProperty = (IntegerProperty)field.get(t);
            if (intProperty != null) {
                return intProperty.get();
            }
        }else if (LongProperty.class.equals(field.getType())) {
            LongProperty longProperty = (LongProperty)field.get(t);
            if (longProperty != null) {
                return longProperty.get();
            }
        }else if (StringProperty.class.equals(field.getType())) {
            StringProperty stringProperty = (StringProperty)field.get(t);
            if (stringProperty != null) {
                return stringProperty.get();
            }
        }
        return null;
    }
    
    /**
     * Adds one field of t under its field name, choosing the JSON form by the declared type.
     * Primitive fields are read with the typed Field getters and are always written. A null
     * String, Date, java.time value, enum, boxed number or property reference leaves the key out
     * entirely. A null List, an ObjectProperty holding null and a StringProperty holding null are
     * written as explicit JSON null, the same three cases readProperty accepts as null. A declared
     * type with no branch writes nothing.
     */
    public static <T> void writeProperty(JsonObjectBuilder jsonObjectBuilder, Field field, T t) throws IllegalAccessException {
        if (boolean.class.equals(field.getType())) {
            jsonObjectBuilder.add(field.getName(), field.getBoolean(t));
        } else if (double.class.equals(field.getType())) {
            jsonObjectBuilder.add(field.getName(), field.getDouble(t));
        } else if (float.class.equals(field.getType())) {
            // The float is widened to double for the JSON number, so 0.1f is written as
            // 0.10000000149011612; the readers narrow it back with floatValue, which restores 0.1f
            // exactly.
            jsonObjectBuilder.add(field.getName(), Float.valueOf(field.getFloat(t)).doubleValue());
        } else if (int.class.equals(field.getType())) {
            jsonObjectBuilder.add(field.getName(), field.getInt(t));
        } else if (long.class.equals(field.getType())) {
            jsonObjectBuilder.add(field.getName(), field.getLong(t));
        } else if (String.class.equals(field.getType())) {
            String str = (String)field.get(t);
            if (str != null) {
                jsonObjectBuilder.add(field.getName(), str);
            }
        } else if (Date.class.equals(field.getType())) {
            Date d = (Date)field.get(t);
            if (d != null) {
                // Stored as epoch milliseconds, the inverse of the new Date(long) used by the
                // readers.
                jsonObjectBuilder.add(field.getName(), d.getTime());
            }
        } else if (LocalDate.class.equals(field.getType())) {
            LocalDate ld = (LocalDate)field.get(t);
            if (ld != null) {
                // The readers parse with the same ISO_LOCAL_DATE formatter, so the writer and the
                // readers must be changed together; the text carries no zone or offset.
                jsonObjectBuilder.add(field.getName(), ld.format(DateTimeFormatter.ISO_LOCAL_DATE));
            }
        } else if (LocalDateTime.class.equals(field.getType())) {
            LocalDateTime ldt = (LocalDateTime)field.get(t);
            if (ldt != null) {
                jsonObjectBuilder.add(field.getName(), ldt.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            }
        } else if (LocalTime.class.equals(field.getType())) {
            LocalTime lt = (LocalTime)field.get(t);
            if (lt != null) {
                // ISO_LOCAL_TIME always prints seconds and prints a fraction only when nanoseconds
                // are nonzero, so 9:30 becomes 09:30:00 and half a second later becomes
                // 09:30:00.5.
                jsonObjectBuilder.add(field.getName(), lt.format(DateTimeFormatter.ISO_LOCAL_TIME));
            }
        } else if (List.class.equals(field.getType())) {
            List list = (List)field.get(t);
            if (list != null) {
                // Get List class type
                ParameterizedType listType = (ParameterizedType)field.getGenericType();
                // The element class comes from the declared type argument, so the field must be
                // declared with a concrete class argument such as List<Integer>. A raw List fails
                // the ParameterizedType cast with ClassCastException, and a type-variable argument
                // fails the Class cast the same way.
                Class<?> listClass = (Class<?>)listType.getActualTypeArguments()[0];
                // Create JsonArray for list
                JsonArrayBuilder jsonArrayBuilder = builderFactory.createArrayBuilder();
                for (Object obj : list) {
                    // Elements are written in the list's iteration order, and each one is
                    // converted by the element-class overload below.
                    writeProperty(jsonArrayBuilder, listClass, obj);
                }
                // Add the JsonArray to the JsonObject
                jsonObjectBuilder.add(field.getName(), jsonArrayBuilder);
            } else {
                jsonObjectBuilder.addNull(field.getName());
            }
        } else if (field.getType().isEnum()) {
            // Enums are stored by name() rather than by ordinal, so reordering constants keeps
            // stored data readable, but renaming a constant breaks Enum.valueOf on read.
            Enum enumValue = (Enum)field.get(t);
            if (enumValue != null) {
                jsonObjectBuilder.add(field.getName(), enumValue.name());
            }
        } else if (ObjectProperty.class.equals(field.getType())) {
            // Get object class type      
            ParameterizedType objectType = (ParameterizedType)field.getGenericType();
            // The rule for List applies here too: the ObjectProperty must be declared with a
            // concrete class argument.
            Class<?> objectClass = (Class<?>)objectType.getActualTypeArguments()[0];
            
            ObjectProperty objectProperty = (ObjectProperty)field.get(t);
            if (objectProperty != null) {
                Object value = objectProperty.get();
                if (value != null) {
                    if (objectClass.isEnum()) {                        
                        jsonObjectBuilder.add(field.getName(), objectProperty.get() != null ? ((Enum)objectProperty.get()).name() : null);
                    } else {
                        // Metadata is looked up by the declared argument class rather than by
                        // value.getClass(), so a subclass instance is serialized with the metadata
                        // of its declared type.
                        ConnectMetadata metadata = getOrCreateObjectMetadata(objectClass);
                        jsonObjectBuilder.add(field.getName(), metadata.serialize(value));
                    }
                } else {
                    jsonObjectBuilder.addNull(field.getName());
                }
            }
        } else if (Boolean.class.equals(field.getType())) {
            // Boxed types are checked after the primitive ones; Field.getType distinguishes int
            // from Integer, so each field matches exactly one branch.
            Boolean obj = (Boolean)field.get(t);
            if (obj != null) {
                jsonObjectBuilder.add(field.getName(), obj.booleanValue());
            }
        } else if (Double.class.equals(field.getType())) {
            Double obj = (Double)field.get(t);
            if (obj != null) {
                jsonObjectBuilder.add(field.getName(), obj.doubleValue());
            }
        } else if (Float.class.equals(field.getType())) {
            Float obj = (Float)field.get(t);
            if (obj != null) {
                jsonObjectBuilder.add(field.getName(), obj.floatValue());
            }
        } else if (Integer.class.equals(field.getType())) {
            Integer obj = (Integer)field.get(t);
            if (obj != null) {
                jsonObjectBuilder.add(field.getName(), obj.intValue());
            }
        } else if (Long.class.equals(field.getType())) {
            Long obj = (Long)field.get(t);
            if (obj != null) {
                jsonObjectBuilder.add(field.getName(), obj.longValue());
            }
        } else if (BooleanProperty.class.equals(field.getType())) {
            BooleanProperty boolProperty = (BooleanProperty)field.get(t);
            if (boolProperty != null) {
                jsonObjectBuilder.add(field.getName(), boolProperty.get());
            }
        } else if (DoubleProperty.class.equals(field.getType())) {
            DoubleProperty doubleProperty = (DoubleProperty)field.get(t);
            if (doubleProperty != null) {
                jsonObjectBuilder.add(field.getName(), doubleProperty.get());
            }
        } else if (FloatProperty.class.equals(field.getType())) {
            FloatProperty floatProperty = (FloatProperty)field.get(t);
            if (floatProperty != null) {
                jsonObjectBuilder.add(field.getName(), Float.valueOf(floatProperty.get()).doubleValue());
            }
        } else if (IntegerProperty.class.equals(field.getType())) {
            IntegerProperty intProperty = (IntegerProperty)field.get(t);
            if (intProperty != null) {
                jsonObjectBuilder.add(field.getName(), intProperty.get());
            }
        } else if (LongProperty.class.equals(field.getType())) {
            LongProperty longProperty = (LongProperty)field.get(t);
            if (longProperty != null) {
                jsonObjectBuilder.add(field.getName(), longProperty.get());
            }
        } else if (StringProperty.class.equals(field.getType())) {
            StringProperty stringProperty = (StringProperty)field.get(t);
            if (stringProperty != null) {
                String str = stringProperty.get();
                if (str != null) {
                    jsonObjectBuilder.add(field.getName(), str);
                } else {
                    jsonObjectBuilder.addNull(field.getName());  
                }
            }
        }
    }
    
    /**
     * Converts one list element using the list's declared element class. Enums are written by
     * name. Any class without a branch, including Date and the java.time types, is passed to
     * getOrCreateObjectMetadata like a nested object.
     */
    private static void writeProperty(JsonArrayBuilder jsonArrayBuilder, Class<?> listClass, Object value) {
        if (Boolean.class.equals(listClass)) {
            jsonArrayBuilder.add(((Boolean)value).booleanValue());
        } else if (Double.class.equals(listClass)) {
            jsonArrayBuilder.add(((Double)value).doubleValue());
        } else if (Float.class.equals(listClass)) {
            jsonArrayBuilder.add(((Float)value).floatValue());
        } else if (Integer.class.equals(listClass)) {
            jsonArrayBuilder.add(((Integer)value).intValue());
        } else if (Long.class.equals(listClass)) {
            jsonArrayBuilder.add(((Long)value).longValue());
        } else if (String.class.equals(listClass)) {
            jsonArrayBuilder.add((String)value);
        } else if (listClass.isEnum()) {
            jsonArrayBuilder.add(((Enum)value).name());
        } else {
            ConnectMetadata metadata = getOrCreateObjectMetadata(listClass);
            jsonArrayBuilder.add(metadata.serialize(value));
        }
    }
    
    /**
     * Builds a self-describing wrapper for a loose value. Integer 5 under key "n" becomes
     * "n":{"value":5,"type":"java.lang.Integer"}, which deserializeMapInfo turns back into Integer
     * 5. The branch is chosen by the runtime type of value. A null or unsupported value leaves the
     * wrapper empty, and the key is still added with {}.
     */
    public static void writeProperty(JsonObjectBuilder jsonObjectBuilder, String key, Object value) {
        JsonObjectBuilder jsonInfoBuilder = builderFactory.createObjectBuilder();
       
        if (value instanceof Boolean) {
            jsonInfoBuilder.add("value", ((Boolean)value).booleanValue()).add("type", Boolean.class.getName());
        } else if (value instanceof Double) {
            jsonInfoBuilder.add("value", ((Double)value).doubleValue()).add("type", Double.class.getName());
        } else if (value instanceof Float) {
            jsonInfoBuilder.add("value", ((Float)value).floatValue()).add("type", Float.class.getName());
        } else if (value instanceof Integer) {
            jsonInfoBuilder.add("value", ((Integer)value).intValue()).add("type", Integer.class.getName());
        } else if (value instanceof Long) {
            jsonInfoBuilder.add("value", ((Long)value).longValue()).add("type", Long.class.getName());
        } else if (value instanceof String) {
            jsonInfoBuilder.add("value", (String)value).add("type", String.class.getName());
        } else if (value instanceof Enum) {
            // The extra "enum" entry holds the value's class name, so deserializeMapInfo can load
            // the class with Class.forName before looking up the constant by name.
            jsonInfoBuilder.add("value", ((Enum)value).name()).add("type", Enum.class.getName()).add("enum", value.getClass().getName());
        } else if (value instanceof BooleanProperty) {
            // Property values are snapshots: the wrapper records the current value and the
            // property interface name, so a SimpleIntegerProperty is typed as
            // javafx.beans.property.IntegerProperty.
            jsonInfoBuilder.add("value", ((BooleanProperty)value).get()).add("type", BooleanProperty.class.getName());
        } else if (value instanceof DoubleProperty) {
            jsonInfoBuilder.add("value", ((DoubleProperty)value).get()).add("type", DoubleProperty.class.getName());
        } else if (value instanceof FloatProperty) {
            jsonInfoBuilder.add("value", Float.valueOf(((FloatProperty)value).get()).doubleValue()).add("type", FloatProperty.class.getName());
        } else if (value instanceof IntegerProperty) {
            jsonInfoBuilder.add("value", ((IntegerProperty)value).get()).add("type", IntegerProperty.class.getName());
        }  else if (value instanceof LongProperty) {
            jsonInfoBuilder.add("value", ((LongProperty)value).get()).add("type", LongProperty.class.getName());
        } else if (value instanceof StringProperty) {
            // A null value is written as an explicit JSON null, as for a StringProperty field.
            String str = ((StringProperty)value).get();
            (str == null ? jsonInfoBuilder.addNull("value") : jsonInfoBuilder.add("value", str)).add("type", StringProperty.class.getName());
        }
        
        jsonObjectBuilder.add(key, jsonInfoBuilder.build());
    }
    
    /**
     * Produces a new value for the field's declared type from the key named after the field,
     * without touching any instance. Property types come back as new Simple property objects. Any
     * type with no branch of its own is treated as a nested object and rebuilt through its
     * metadata. The typed JsonObject getters throw if the key is missing or holds a different JSON
     * type.
     */
    public static Object readObject(JsonObject jsonObject, Field field) {
        if (boolean.class.equals(field.getType())) {
            return jsonObject.getBoolean(field.getName());
        } else if (Boolean.class.equals(field.getType())) {
            return jsonObject.getBoolean(field.getName());
        } else if (double.class.equals(field.getType())) {
            return jsonObject.getJsonNumber(field.getName()).doubleValue();
        } else if (Double.class.equals(field.getType())) {
            return jsonObject.getJsonNumber(field.getName()).doubleValue();
        } else if (float.class.equals(field.getType())) {
            return Double.valueOf(jsonObject.getJsonNumber(field.getName()).doubleValue()).floatValue();
        } else if (Float.class.equals(field.getType())) {
            return Double.valueOf(jsonObject.getJsonNumber(field.getName()).doubleValue()).floatValue();
        } else if (int.class.equals(field.getType())) {
            // getInt goes through JsonNumber.intValue, which truncates, so 2.9 in the JSON yields
            // 2.
            return jsonObject.getInt(field.getName());
        } else if (Integer.class.equals(field.getType())) {
            return jsonObject.getInt(field.getName());
        } else if (long.class.equals(field.getType())) {
            // Longs are read through JsonNumber.longValue rather than getInt, so a value such as
            // 3000000000 survives intact.
            return jsonObject.getJsonNumber(field.getName()).longValue();
        } else if (Long.class.equals(field.getType())) {
            return jsonObject.getJsonNumber(field.getName()).longValue();
        } else if (String.class.equals(field.getType())) {
            return jsonObject.getString(field.getName());
        } else if (Date.class.equals(field.getType())) {
            // Epoch milliseconds are turned back into a Date; a fractional number is truncated by
            // longValue.
            return new Date(jsonObject.getJsonNumber(field.getName()).longValue());
        } else if (LocalDate.class.equals(field.getType())) {
            // LocalDate.from extracts the date from the parsed temporal; text that is not in
            // ISO_LOCAL_DATE form throws DateTimeParseException.
            return LocalDate.from(DateTimeFormatter.ISO_LOCAL_DATE.parse(jsonObject.getString(field.getName())));
        } else if (LocalDateTime.class.equals(field.getType())) {
            return LocalDateTime.from(DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(jsonObject.getString(field.getName())));
        } else if (LocalTime.class.equals(field.getType())) {
            return LocalTime.from(DateTimeFormatter.ISO_LOCAL_TIME.parse(jsonObject.getString(field.getName())));
        } else if (field.getType().isEnum()) {
            // Enum.valueOf matches the stored name exactly and throws IllegalArgumentException for
            // a name the enum does not declare.
            return Enum.valueOf(field.getType().asSubclass(Enum.class), jsonObject.getString(field.getName()));
        } else if (BooleanProperty.class.equals(field.getType())) {
            return new SimpleBooleanProperty(jsonObject.getBoolean(field.getName()));
        } else if (DoubleProperty.class.equals(field.getType())) {
            return new SimpleDoubleProperty(jsonObject.getJsonNumber(field.getName()).doubleValue());
        } else if (FloatProperty.class.equals(field.getType())) {
            return new SimpleFloatProperty(Double.valueOf(jsonObject.getJsonNumber(field.getName()).doubleValue()).floatValue());
        } else if (IntegerProperty.class.equals(field.getType())) {
            return new SimpleIntegerProperty(jsonObject.getInt(field.getName()));
        } else if (LongProperty.class.equals(field.getType())) {
            return new SimpleLongProperty(jsonObject.getJsonNumber(field.getName()).longValue());
        }else if (StringProperty.class.equals(field.getType())) {
            return new SimpleStringProperty(jsonObject.getString(field.getName()));
        } else if (ObjectProperty.class.equals(field.getType())) {
            // Get object class type      
            ParameterizedType objectType = (ParameterizedType)field.getGenericType();
            Class<?> objectClass = (Class<?>)objectType.getActualTypeArguments()[0];
            if (objectClass.isEnum()) {
                // The constant is wrapped in a new property; no existing property on any instance
                // is updated.
                return new SimpleObjectProperty(Enum.valueOf(objectClass.asSubclass(Enum.class), jsonObject.getString(field.getName())));
            }
            ConnectMetadata metadata = getOrCreateObjectMetadata(objectClass);
            // A non-enum argument class is rebuilt from a nested JSON object and wrapped in a
            // fresh SimpleObjectProperty.
            return new SimpleObjectProperty(metadata.deserialize(jsonObject.getJsonObject(field.getName())));
        } else {
            ConnectMetadata metadata = getOrCreateObjectMetadata(field.getType());
            return metadata.deserialize(jsonObject.getJsonObject(field.getName()));
        }
    }
    
    /**
     * Sets one field of t from the key named after the field, the counterpart of writeProperty.
     * Plain fields are overwritten. Property fields are not replaced: the property the field
     * already holds is updated in place, so listeners on it see the change, and that property must
     * be non-null.
     */
    public static <T> void readProperty(JsonObject jsonObject, Field field, T t) throws IllegalAccessException {
        if (boolean.class.equals(field.getType())) {
            field.setBoolean(t, jsonObject.getBoolean(field.getName()));
        } else if (double.class.equals(field.getType())) {
            field.setDouble(t, jsonObject.getJsonNumber(field.getName()).doubleValue());
        } else if (float.class.equals(field.getType())) {
            field.setFloat(t, Double.valueOf(jsonObject.getJsonNumber(field.getName()).doubleValue()).floatValue());
        } else if (int.class.equals(field.getType())) {
            field.setInt(t, jsonObject.getInt(field.getName()));
        } else if (long.class.equals(field.getType())) {
            field.setLong(t, jsonObject.getJsonNumber(field.getName()).longValue());
        } else if (String.class.equals(field.getType())) {
            field.set(t, jsonObject.getString(field.getName()));
        } else if (Date.class.equals(field.getType())) {
            field.set(t, new Date(jsonObject.getJsonNumber(field.getName()).longValue()));
        } else if (LocalDate.class.equals(field.getType())) {
            field.set(t, LocalDate.from(DateTimeFormatter.ISO_LOCAL_DATE.parse(jsonObject.getString(field.getName()))));
        } else if (LocalDateTime.class.equals(field.getType())) {
            field.set(t, LocalDateTime.from(DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(jsonObject.getString(field.getName()))));            
        } else if (LocalTime.class.equals(field.getType())) {
            field.set(t, LocalTime.from(DateTimeFormatter.ISO_LOCAL_TIME.parse(jsonObject.getString(field.getName()))));
        } else if (List.class.equals(field.getType())) {
            JsonValue jsonValue = jsonObject.get(field.getName());
            // Only the NULL and ARRAY JSON types are acted on; any other JSON type leaves the
            // field as it was.
            if (jsonValue.getValueType() == JsonValue.ValueType.NULL) {
                field.set(t, null);
            } else if (jsonValue.getValueType() == JsonValue.ValueType.ARRAY) {
                // Get List class type
                ParameterizedType listType = (ParameterizedType)field.getGenericType();
                Class<?> listClass = (Class<?>)listType.getActualTypeArguments()[0];
                // Read objects from JsonArray
                JsonArray array = jsonObject.getJsonArray(field.getName());
                // A fresh LinkedList replaces the field's previous list, whatever its
                // implementation, and keeps the array's element order.
                List<Object> list = new LinkedList<>();
                for (int i = 0; i < array.size(); i++) {
                    list.add(readProperty(array, i, listClass));
                }
                // Set list
                field.set(t, list);
            }
        } else if (field.getType().isEnum()) {
            field.set(t, Enum.valueOf(field.getType().asSubclass(Enum.class), jsonObject.getString(field.getName())));
        } else if (ObjectProperty.class.equals(field.getType())) {
            // Get object class type      
            ParameterizedType objectType = (ParameterizedType)field.getGenericType();
            Class<?> objectClass = (Class<?>)objectType.getActualTypeArguments()[0];
            
            // The field must already hold a property, and only its value is replaced. NULL is
            // checked before the enum case, so a JSON null becomes null instead of reaching
            // Enum.valueOf.
            ObjectProperty<Object> objectProperty = (ObjectProperty<Object>)field.get(t);
            JsonValue jsonValue = jsonObject.get(field.getName());
            if (jsonValue.getValueType() == JsonValue.ValueType.NULL) {
                objectProperty.set(null);               
            } else if (objectClass.isEnum()) {
                objectProperty.set(Enum.valueOf(objectClass.asSubclass(Enum.class), jsonObject.getString(field.getName())));
            } else {
                ConnectMetadata metadata = getOrCreateObjectMetadata(objectClass);                       
                objectProperty.set(metadata.deserialize(jsonObject.getJsonObject(field.getName())));
            }
        } else if (Boolean.class.equals(field.getType())) {
            field.set(t, jsonObject.getBoolean(field.getName()));
        } else if (Double.class.equals(field.getType())) {
            field.set(t, jsonObject.getJsonNumber(field.getName()).doubleValue());
        } else if (Float.class.equals(field.getType())) {
            field.set(t, Double.valueOf(jsonObject.getJsonNumber(field.getName()).doubleValue()).floatValue());
        } else if (Integer.class.equals(field.getType())) {
            field.set(t, jsonObject.getJsonNumber(field.getName()).intValue());
        } else if (Long.class.equals(field.getType())) {
            field.set(t, jsonObject.getJsonNumber(field.getName()).longValue());
        } else if (BooleanProperty.class.equals(field.getType())) {
            boolean b = jsonObject.getBoolean(field.getName());
            BooleanProperty property = (BooleanProperty)field.get(t);
            property.set(b);
        } else if (DoubleProperty.class.equals(field.getType())) {
            double d = jsonObject.getJsonNumber(field.getName()).doubleValue();
            DoubleProperty property = (DoubleProperty)field.get(t);
            property.set(d);
        } else if (FloatProperty.class.equals(field.getType())) {
            float f = Double.valueOf(jsonObject.getJsonNumber(field.getName()).doubleValue()).floatValue();
            FloatProperty property = (FloatProperty)field.get(t);
            property.set(f);
        } else if (IntegerProperty.class.equals(field.getType())) {
            int i = jsonObject.getInt(field.getName());
            IntegerProperty property = (IntegerProperty)field.get(t);
            property.set(i);
        } else if (LongProperty.class.equals(field.getType())) {
            long l = jsonObject.getJsonNumber(field.getName()).longValue();
            LongProperty property = (LongProperty)field.get(t);
            property.set(l);
        } else if (StringProperty.class.equals(field.getType())) {
            // As for List, a JSON type other than NULL or STRING leaves the property's current
            // value unchanged.
            JsonValue jsonValue = jsonObject.get(field.getName());
            StringProperty property = (StringProperty)field.get(t);
            if (jsonValue.getValueType() == JsonValue.ValueType.NULL) {
                property.set(null);
            } else if (jsonValue.getValueType() == JsonValue.ValueType.STRING) {
                property.set(jsonObject.getString(field.getName()));
            }
        }
    }
    
    /**
     * Converts the bare value under key to the class the caller names; unlike deserializeMapInfo,
     * no type wrapper is read. Property classes come back as new Simple properties. Date, the
     * java.time types, nested objects and any other class without a branch return null.
     */
    public static Object readMapObject(JsonObject jsonObject, String key, Class<?> valueClass) {
        if (boolean.class.equals(valueClass)) {
            return jsonObject.getBoolean(key);
        } else if (Boolean.class.equals(valueClass)) {
            return jsonObject.getBoolean(key);
        } else if (double.class.equals(valueClass)) {
            return jsonObject.getJsonNumber(key).doubleValue();
        } else if (Double.class.equals(valueClass)) {
            return jsonObject.getJsonNumber(key).doubleValue();
        } else if (float.class.equals(valueClass)) {
            return Double.valueOf(jsonObject.getJsonNumber(key).doubleValue()).floatValue();
        } else if (Float.class.equals(valueClass)) {
            return Double.valueOf(jsonObject.getJsonNumber(key).doubleValue()).floatValue();
        } else if (int.class.equals(valueClass)) {
            return jsonObject.getInt(key);
        } else if (Integer.class.equals(valueClass)) {
            return jsonObject.getInt(key);
        } else if (long.class.equals(valueClass)) {
            return jsonObject.getJsonNumber(key).longValue();
        } else if (Long.class.equals(valueClass)) {
            return jsonObject.getJsonNumber(key).longValue();
        } else if (String.class.equals(valueClass)) {
            return jsonObject.getString(key);
        } else if (valueClass.isEnum()) {
            return Enum.valueOf(valueClass.asSubclass(Enum.class), jsonObject.getString(key));
        } else if (BooleanProperty.class.equals(valueClass)) {
            return new SimpleBooleanProperty(jsonObject.getBoolean(key));
        } else if (DoubleProperty.class.equals(valueClass)) {
            return new SimpleDoubleProperty(jsonObject.getJsonNumber(key).doubleValue());
        } else if (FloatProperty.class.equals(valueClass)) {
            return new SimpleFloatProperty(Double.valueOf(jsonObject.getJsonNumber(key).doubleValue()).floatValue());
        } else if (IntegerProperty.class.equals(valueClass)) {
            return new SimpleIntegerProperty(jsonObject.getInt(key));
        } else if (LongProperty.class.equals(valueClass)) {
            return new SimpleLongProperty(jsonObject.getJsonNumber(key).longValue());
        }else if (StringProperty.class.equals(valueClass)) {
            return new SimpleStringProperty(jsonObject.getString(key));
        }
        return null;
    }

    /**
     * Reads element i of the array as listClass, mirroring the array writer: boxed numbers and
     * String directly, enums by name, and any other class as a nested JSON object through its
     * metadata.
     */
    private static Object readProperty(JsonArray array, int i, Class<?> listClass) {
        if (Boolean.class.equals(listClass)) {
            return array.getBoolean(i);
        } else if (Double.class.equals(listClass)) {
            return array.getJsonNumber(i).doubleValue();
        } else if (Float.class.equals(listClass)) {
            return Double.valueOf(array.getJsonNumber(i).doubleValue()).floatValue();
        } else if (Integer.class.equals(listClass)) {
            return array.getInt(i);
        } else if (Long.class.equals(listClass)) {
            return array.getJsonNumber(i).longValue();
        } else if (String.class.equals(listClass)) {
            return array.getString(i);
        } else if (listClass.isEnum()) {
            return Enum.valueOf(listClass.asSubclass(Enum.class), array.getString(i));
        }
        ConnectMetadata metadata = getOrCreateObjectMetadata(listClass);
        return metadata.deserialize(array.getJsonObject(i));        
    }
    
    /**
     * Decodes each key's wrapper into outputMap. outputMap is not cleared first, so existing
     * entries stay unless the same key is decoded, and keys whose wrapper decodes to null are
     * skipped. For {"a":{"value":1,"type":"java.lang.Integer"},"b":{}} only a=1 is put. Every
     * value must be a JSON object, or getJsonObject throws.
     */
    public static void deserializeJsonObjectToMap(JsonObject jsonObject, Map<String, Object> outputMap) {
        Iterator<String> keysIt = jsonObject.keySet().iterator();
        while (keysIt.hasNext()) {
            String key = keysIt.next();
            Object obj = deserializeMapInfo(jsonObject.getJsonObject(key));
            if (obj != null) {
                outputMap.put(key, obj);
            }
        }
    }
    
    /**
     * Reverses the wrapper built by writeProperty(JsonObjectBuilder, String, Object), keyed on the
     * stored "type" name. It returns null for an unknown or missing type name (the empty wrapper of
     * a null or unsupported value), and for an enum whose class cannot be loaded.
     */
    public static Object deserializeMapInfo(JsonObject jsonObject) {
        String type = jsonObject.getString("type", "");
        if (type.equals(Boolean.class.getName())) {
            return jsonObject.getBoolean("value");
        } else if (type.equals(Double.class.getName())) {
            return jsonObject.getJsonNumber("value").doubleValue();
        } else if (type.equals(Float.class.getName())) {
            return Double.valueOf(jsonObject.getJsonNumber("value").doubleValue()).floatValue();
        } else if (type.equals(Integer.class.getName())) {
            return jsonObject.getInt("value");
        } else if (type.equals(Long.class.getName())) {
            return jsonObject.getJsonNumber("value").longValue();
        } else if (type.equals(String.class.getName())) {
            return jsonObject.getString("value");
        } else if (type.equals(Enum.class.getName())) {
            // The name written under "enum" is loaded with Class.forName, which uses this class's
            // own class loader. A ClassNotFoundException is logged as a warning, and control falls
            // through to the final return null.
            String enumClassString = jsonObject.getString("enum");
            try {
                Class<?> enumClass = Class.forName(enumClassString);
                return Enum.valueOf(enumClass.asSubclass(Enum.class), jsonObject.getString("value"));
            } catch (ClassNotFoundException ex) {
                LOG.log(Level.WARNING, null, ex);
            }
        } else if (type.equals(BooleanProperty.class.getName())) {
            // Property types are recreated as new Simple instances that hold the stored value; the
            // original property object and its listeners are not restored.
            return new SimpleBooleanProperty(jsonObject.getBoolean("value"));
        } else if (type.equals(DoubleProperty.class.getName())) {
            return new SimpleDoubleProperty(jsonObject.getJsonNumber("value").doubleValue());
        } else if (type.equals(FloatProperty.class.getName())) {
            return new SimpleFloatProperty(Double.valueOf(jsonObject.getJsonNumber("value").doubleValue()).floatValue());
        } else if (type.equals(IntegerProperty.class.getName())) {
            return new SimpleIntegerProperty(jsonObject.getInt("value"));
        }  else if (type.equals(LongProperty.class.getName())) {
            return new SimpleLongProperty(jsonObject.getJsonNumber("value").longValue());
        }else if (type.equals(StringProperty.class.getName())) {
            // The null default lets an explicit JSON null, as written for a StringProperty holding
            // null, come back as a property holding null instead of throwing.
            return new SimpleStringProperty(jsonObject.getString("value", null));
        }     
        return null;
    }
}
