/*
 * Converts between JSON-P values and Java objects by reflection, in both directions. Output goes
 * through getBuilderForEntity, which reads the fields of the object's runtime class and its direct
 * superclass and writes strings, wrapper numbers and booleans, dd.MM.yyyy dates, nested JsonOut
 * objects and lists into a JsonObjectBuilder. getJsonForEntity, getJsonEntitiesList and the
 * association variant all use it, and nested objects recurse back into it. Input goes through
 * parseJsonObject, which creates a JsonIn class and fills the fields named by the JSON keys,
 * recursing for nested objects and arrays. It uses the injected EntityManager to turn numeric ids
 * into DescriptorValue and AdmUser references.
 */
package ru.galnolix.archive.extcommons.ejb;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.persistence.EntityManager;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PersistenceContext;

import ru.galnolix.archive.core_model.table.adm.AdmUser;
import ru.galnolix.archive.core_model.table.desc.DescriptorValue;
import ru.galnolix.archive.core_model.view.desc.VDescAttrValue;
import ru.galnolix.archive.extcommons.entity.HasId;
import ru.galnolix.archive.extcommons.json.JsonExclude;
import ru.galnolix.archive.extcommons.json.JsonIn;
import ru.galnolix.archive.extcommons.json.JsonOut;
import ru.galnolix.archive.extcommons.json.JsonReplaceById;
import ru.galnolix.archive.extcommons.webmodel.ScalarItem;

/**
 * Некий набор функций для парсинга json строк
 */
@Stateless(name = "JsonTools")
public class JsonTools {

    /**
     * Used only while parsing: em.find turns numeric ids from JSON into DescriptorValue and
     * AdmUser instances.
     */
    @PersistenceContext
    private EntityManager em;
    
    private Logger logger = Logger.getLogger(getClass().getCanonicalName());

    /**
     * Only fields declared on the runtime class and its immediate superclass are read, so fields
     * two levels up are never written. A null field is left out rather than written as JSON null.
     * A field whose type matches no branch below (a primitive int, a Set, a Map) adds no key.
     */
    public JsonObjectBuilder getBuilderForEntity(JsonOut entity) throws Exception {
        JsonObjectBuilder bdr = Json.createObjectBuilder();
        List<Field> fields = new ArrayList<Field>(Arrays.asList(entity.getClass().getDeclaredFields()));
        fields.addAll(Arrays.asList(entity.getClass().getSuperclass().getDeclaredFields()));

        for (Field f : fields) {
            if (f.getAnnotation(JsonExclude.class) != null) {
                continue;
            }
            // Needed so that f.get can read private fields without an IllegalAccessException.
            f.setAccessible(true);
            if (f.get(entity) != null) {
                // A nested JsonOut is written either as a bare id, when the field is marked
                // JsonReplaceById (the value must then also implement HasId), or as a full nested
                // object. The continue skips the type checks below.
                if (JsonOut.class.isAssignableFrom(f.getType())) {
                    if (f.getAnnotation(JsonReplaceById.class) != null) {
                        bdr.add(f.getName(), (Long) ((HasId) f.get(entity)).getId());
                    } else {
                        bdr.add(f.getName(), getJsonForEntity((JsonOut) f.get(entity)));

                    }
                    continue;
                }
                // Only fields declared exactly as List are handled here. The element type comes
                // from the generic signature, so a raw List field fails the ParameterizedType
                // cast.
                if (List.class.equals(f.getType())) {
                    Type[] tt = ((ParameterizedType) f.getGenericType()).getActualTypeArguments();
                    if (tt.length > 0) {
                        Class<?> clazz;
                        // For List<? extends X> the first upper bound X is used; for example,
                        // List<? extends JsonOut> is treated as a list of JsonOut.
                        if (WildcardType.class.isInstance(tt[0])) {
                            clazz = (Class<?>) ((WildcardType) tt[0]).getUpperBounds()[0];
                        } else {
                            clazz = (Class<?>) tt[0];
                        }
                        // VDescAttrValue rows are flattened into the parent object rather than
                        // written under the field name. A plain row becomes a key equal to its
                        // lower-cased code. Rows flagged as collections are grouped by lower-cased
                        // code into string arrays. Example: rows (NAME,'A',plain),
                        // (TAG,'x',collection), (tag,'y',collection) give name:'A' and
                        // tag:['x','y'].
                        if (VDescAttrValue.class.equals(clazz)) {
                            /* VDescAttrValue нужно особым образом упаковать */
                            Map<String, List<String>> collections = new HashMap<String, List<String>>();
                            for (VDescAttrValue attrValue : (List<VDescAttrValue>) f.get(entity)) {
                                if (attrValue.getIsCollection()) {
                                    List<String> values = collections.get(attrValue.getCode().toLowerCase());
                                    if (values == null) {
                                        values = new ArrayList<String>();
                                        values.add(attrValue.getAttrValue());
                                        collections.put(attrValue.getCode().toLowerCase(), values);
                                    } else {
                                        values.add(attrValue.getAttrValue());
                                    }
                                } else {
                                    // When a plain code repeats, the builder replaces the earlier
                                    // value under the same key, so the last row wins.
                                    bdr.add(attrValue.getCode().toLowerCase(), attrValue.getAttrValue());
                                }
                            }
                            // The grouped arrays are added only after all rows are scanned, so
                            // each array holds every value for its code.
                            for (String collectionAttr : collections.keySet()) {
                                bdr.add(collectionAttr, buildStringList(collections.get(collectionAttr)));
                            }
                        }
                        // Lists of JsonOut become arrays of objects built by getBuilderForEntity.
                        // Lists of String become string arrays. Lists of any other element type
                        // add nothing.
                        if (JsonOut.class.isAssignableFrom(clazz)) {
                            bdr.add(f.getName(), getJsonEntitiesList((List<JsonOut>) f.get(entity)));
                        } else if (String.class.equals(clazz)) {
                            /* Список строк */
                            bdr.add(f.getName(), buildStringList((List<String>) f.get(entity)));
                        }
                    }
                }
                // Only day, month and year are kept; formatJsDate drops the time of day.
                if (Date.class.equals(f.getType())) {
                    bdr.add(f.getName(), formatJsDate((Date) f.get(entity)));
                }
                if (String.class.equals(f.getType())) {
                    bdr.add(f.getName(), f.get(entity).toString());
                }
                // These checks match wrapper types only, so primitive long, int and boolean fields
                // are not written.
                if (Long.class.equals(f.getType())) {
                    bdr.add(f.getName(), (Long) f.get(entity));
                }
                if (Integer.class.equals(f.getType())) {
                    bdr.add(f.getName(), (Integer) f.get(entity));
                }
                if (Boolean.class.equals(f.getType())) {
                    bdr.add(f.getName(), (Boolean) f.get(entity));
                }
            }
        }
        return bdr;
    }

    /**
     * Упаковка списка строк в массив
     */
    protected JsonArray buildStringList(List<String> values) {
        // An empty list gives []. A null element makes the JSON-P builder throw a
        // NullPointerException.
        JsonArrayBuilder arrBdr = Json.createArrayBuilder();
        for (String s : values) {
            arrBdr.add(s);
        }
        return arrBdr.build();
    }

    /**
     * Форматирует дату с параметрами по-умолчанию для javascript.
     *
     * @param d дата
     * @return отформатированная строковая дата
     */
    public String formatJsDate(Date d) {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
        // not thread-safe. It uses the JVM default time zone and pads day and month to two digits.
        return new SimpleDateFormat("dd.MM.yyyy").format(d);
    }

    /**
     * Starts from the plain field output, then revisits only the fields declared on the runtime
     * class, not the superclass, to add associations. List<DescriptorValue> fields become arrays
     * of ScalarItem objects holding each value's id and text. Set fields of JsonOut elements
     * become arrays of full objects.
     */
    public JsonObjectBuilder getBuilderForEntityWithAssociations(JsonOut entity) throws Exception {
        JsonObjectBuilder bdr = getBuilderForEntity(entity);

        /* Ассоциированные сущности */
        for (Field f : entity.getClass().getDeclaredFields()) {
            // cl is the first type argument of a parameterized field, or the field's own class
            // otherwise. For other generic forms, such as type variables, it stays null.
            Class cl = null;
            Type t = f.getGenericType();
            if (ParameterizedType.class.isAssignableFrom(t.getClass())) {
                cl = (Class) ((ParameterizedType) t).getActualTypeArguments()[0];
            }
            if (Class.class.isAssignableFrom(t.getClass())) {
                cl = (Class) t;
            }
            String fName = f.getName();
            if (List.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                if (cl.equals(DescriptorValue.class)) {
                    // Each descriptor value is reduced to a ScalarItem with its id and its value
                    // as the name, so only those two properties appear in the output. A null list
                    // fails at descValues.size().
                    List<ScalarItem> siArr = new ArrayList<ScalarItem>();
                    List<DescriptorValue> descValues = (List<DescriptorValue>) f.get(entity);
                    logger.info("Количестов элементов в ассоциации: " + fName + " = " + descValues.size());
                    for (DescriptorValue v : descValues) {
                        ScalarItem siItem = new ScalarItem();
                        siItem.setId(v.getId());
                        siItem.setName(v.getValue());
                        siArr.add(siItem);
                    }
                    JsonArray arr = getJsonEntitiesList(siArr);
                    bdr.add(fName, arr);
                }
            }
            if (Set.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                if (JsonOut.class.isAssignableFrom(cl)) {
                    Set<? extends JsonOut> sett = (Set<? extends JsonOut>) f.get(entity);
                    // The set is copied into a list because getJsonEntitiesList takes a List.
                    // Element order follows the set's iteration order.
                    ArrayList<JsonOut> arrList = new ArrayList<JsonOut>();
                    arrList.addAll(sett);
                    JsonArray arr = getJsonEntitiesList(arrList);
                    bdr.add(fName, arr);
                } else {
                    // Sets of non-JsonOut elements are skipped, and only this log line records it.
                    logger.info("class " + cl.getCanonicalName() + " is not assignable from JsonOut interface");
                }
            }
        }

        return bdr;
    }

    public boolean isJsonArray(String s) {
        // Looks only at the first non-whitespace character and does not validate the rest. A null
        // string throws NullPointerException.
        return s.trim().startsWith("[");
    }

    /**
     * Возвращает массив json'ов
     */
    public JsonArray getJsonArray(String s) {
        if(s==null){
            throw new IllegalArgumentException("Здесь не должен быть null!");
        }
        // readArray throws a JsonException subtype if the text is malformed or its top-level value
        // is not an array.
        return Json.createReader(new StringReader(s)).readArray();
    }

    public JsonObject getJsonObject(String s) {
        // Same as getJsonArray, but the top-level value must be an object, and there is no
        // explicit null check: StringReader itself rejects null.
        return Json.createReader(new StringReader(s)).readObject();
    }

    @Deprecated
    public <T extends JsonIn> T parseEntity(String json, Class<T> targetClass) throws Exception {
        if (json == null) {
            throw new IllegalArgumentException("Null is not allowed here");
        }
        JsonReader rdr = Json.createReader(new StringReader(json));

        JsonObject obj = rdr.readObject();
        return (T) parseJsonObject(obj, targetClass);
    }

    public <T extends JsonIn> T parseEntity(JsonObject jo, Class<T> targetClass) throws Exception {
        // The unchecked cast holds because parseJsonObject returns an instance of targetClass
        // itself.
        return (T) parseJsonObject(jo, targetClass);
    }

    @Deprecated
    public <T extends JsonIn> List<T> parseEntitiesList(String json, Class<T> targetClass) throws Exception {
        ArrayList<T> result = new ArrayList<T>();
        JsonReader rdr = Json.createReader(new StringReader(json));
        JsonArray arr = rdr.readArray();
        // Every array element must be a JSON object; getJsonObject throws ClassCastException for a
        // number or string element.
        for (int i = 0; i < arr.size(); i++) {
            result.add((T) parseJsonObject(arr.getJsonObject(i), targetClass));
        }
        return result;
    }

    public <T extends JsonIn> List<T> parseEntitiesList(JsonArray arr, Class<T> targetClass) throws Exception {
        ArrayList<T> result = new ArrayList<T>();
        for (int i = 0; i < arr.size(); i++) {
            result.add((T) parseJsonObject(arr.getJsonObject(i), targetClass));
        }
        return result;
    }

    /**
     * Each element goes through getBuilderForEntity. An empty list gives [].
     */
    public JsonArray getJsonEntitiesList(List<? extends JsonOut> entitiesList) throws Exception {
        JsonArrayBuilder arBdr = Json.createArrayBuilder();
        for (JsonOut m : entitiesList) {
            JsonObjectBuilder ob = getBuilderForEntity(m);
            arBdr.add(ob);
        }
        return arBdr.build();
    }

    /**
     * Creates targetClass through its no-argument constructor and fills it key by key. Each key
     * must name a field declared directly on targetClass; superclass fields are not searched, so
     * any other key throws NoSuchFieldException. The key "targetClass" is skipped. A JSON null, or
     * a value whose type matches no branch, leaves the field at its constructor default.
     */
    public JsonIn parseJsonObject(JsonObject obj, Class<? extends JsonIn> targetClass) throws Exception {
        // Typed callers always pass this check. The exception at the end is reached only through
        // raw Class arguments.
        if (JsonIn.class.isAssignableFrom(targetClass)) {
            JsonIn newEntity = targetClass.newInstance();
            for (String fieldName : obj.keySet()) {
                if ("targetClass".equals(fieldName)) {
                    continue;
                }
                JsonValue fieldValue = obj.get(fieldName);
                Field f = targetClass.getDeclaredField(fieldName);
                f.setAccessible(true);
                // Field.set throws IllegalArgumentException if the field cannot hold a boolean.
                if (JsonValue.ValueType.TRUE.equals(fieldValue.getValueType())) {
                    f.set(newEntity, true);
                }
                if (JsonValue.ValueType.FALSE.equals(fieldValue.getValueType())) {
                    f.set(newEntity, false);
                }
                if (JsonValue.ValueType.STRING.equals(fieldValue.getValueType())) {
                    // A Date field accepts two string forms. Text without 'T' is read as
                    // dd.MM.yyyy. Text with 'T' is cut before the 'T', and the remaining part is
                    // read as yyyy-MM-dd.
                    if (Date.class.equals(f.getType())) {
                        JsonString jStr = (JsonString) fieldValue;
                        String unparsedDate = jStr.getString();
                        SimpleDateFormat sdf;
                        if (unparsedDate.indexOf('T') == -1) {
                            /* Дата пришла простой строкой */
                            sdf = new SimpleDateFormat("dd.MM.yyyy");
                        } else {
                            /* Время после 'T' отбрасывается */
                            unparsedDate = unparsedDate.substring(0, unparsedDate.indexOf('T'));
                            sdf = new SimpleDateFormat("yyyy-MM-dd");
                        }
                        // SimpleDateFormat is lenient by default, so an out-of-range day such as
                        // 32 rolls into the next month instead of failing. Unparseable text throws
                        // ParseException.
                        Date d = sdf.parse(unparsedDate);
                        f.set(newEntity, d);

                    } else {
                        JsonString jStr = (JsonString) fieldValue;
                        f.set(newEntity, jStr.getString());
                    }
                }
                if (JsonValue.ValueType.NUMBER.equals(fieldValue.getValueType())) {
                    // The conversion depends on the declared field type, and longValue and
                    // intValue drop any fraction (3.9 becomes 3). A field type matching none of
                    // these cases is left unset.
                    JsonNumber num = (JsonNumber) fieldValue;
                    if (Long.class.equals(f.getType())) {
                        f.set(newEntity, num.longValue());
                    }
                    if (Integer.class.equals(f.getType())) {
                        f.set(newEntity, num.intValue());
                    }
                    if (Object.class.equals(f.getType())) {
                        /* Число без каких-либо сомнений считаем Long'ом */
                        f.set(newEntity, num.longValue());
                    }
                    /* Далее какая-то конкретика, если она есть */
                    if (DescriptorValue.class.equals(f.getType())) {
                        // em.find returns null for an unknown id, so the field becomes null rather
                        // than the parse failing.
                        f.set(newEntity, em.find(DescriptorValue.class, num.longValue()));
                    }
                    if (AdmUser.class.equals(f.getType())) {
                        f.set(newEntity, em.find(AdmUser.class, num.longValue()));
                    }
                }
                // A nested JSON object is parsed recursively only when the field's declared type
                // implements JsonIn; otherwise it is ignored.
                if (JsonValue.ValueType.OBJECT.equals(fieldValue.getValueType())
                        && JsonIn.class.isAssignableFrom(f.getType())) {
                    JsonIn entity = parseJsonObject((JsonObject) fieldValue, (Class) f.getType());
                    f.set(newEntity, entity);
                    logger.info("linked entity: " + entity.getClass().getCanonicalName());
                    /* Установка ассоциированного поля в целевой сущности, если
                     связь One To One с mappedBy */
                    OneToOne oto = f.getAnnotation(OneToOne.class);
                    // For a one-to-one with mappedBy, the child's back-reference field named by
                    // mappedBy is pointed at the parent under construction, so both sides
                    // reference each other.
                    if (oto != null && !oto.mappedBy().isEmpty()) {
                        Field linkedField = entity.getClass().getDeclaredField(oto.mappedBy());
                        linkedField.setAccessible(true);
                        linkedField.set(entity, newEntity);
                    }
                }
                if (JsonValue.ValueType.ARRAY.equals(fieldValue.getValueType())) {
                    Class type = f.getType();
                    JsonArray arr = (JsonArray) fieldValue;
                    // Arrays fill only fields declared exactly as List or Set. The element type
                    // must be a plain class, because tt[0] is cast to Class before the length
                    // check.
                    if (List.class.equals(type) || Set.class.equals(type)) {
                        /* Возможно это List JsonIn или List<DescriptorValue>*/
                        Type[] tt = ((ParameterizedType) f.getGenericType()).getActualTypeArguments();
                        Class<?> listElementsClass = (Class<?>) tt[0];
                        if (tt.length > 0 && JsonIn.class.isAssignableFrom(listElementsClass)) {
                            /* List or Set элементов заданной сущности. Сейчас
                             одному списку ставится в соответсвие одна сущность*/

                            /* Заранее подготовим поле для списка */
                            Field pf = null;
                            // When the collection is a one-to-many with mappedBy, pf is the
                            // child's back-reference field, and each parsed child gets the parent
                            // assigned to it.
                            OneToMany otm = f.getAnnotation(OneToMany.class);
                            if (otm != null && !otm.mappedBy().isEmpty()) {
                                pf = listElementsClass.getDeclaredField(otm.mappedBy());
                                if (pf != null) {
                                    pf.setAccessible(true);
                                }
                            }

                            if (type.equals(List.class)) {
                                List<JsonIn> lst = new ArrayList<JsonIn>();
                                // Array elements that are not JSON objects are skipped silently.
                                for (JsonValue val : arr) {
                                    if (JsonValue.ValueType.OBJECT.equals(val.getValueType())) {
                                        JsonIn entity = parseJsonObject((JsonObject) val,
                                                (Class) tt[0]);
                                        if (pf != null) {
                                            pf.set(entity, newEntity);
                                        }
                                        lst.add(entity);
                                    }
                                }
                                f.set(newEntity, lst);
                            }
                            if (type.equals(Set.class)) {
                                // Set membership uses the element class's equals and hashCode, so
                                // a parsed child equal to one already added is dropped.
                                Set<JsonIn> set = new HashSet<JsonIn>();
                                for (JsonValue v : arr) {
                                    if (JsonValue.ValueType.OBJECT.equals(v.getValueType())) {
                                        JsonIn entity = parseJsonObject((JsonObject) v,
                                                (Class) tt[0]);
                                        if (pf != null) {
                                            pf.set(entity, newEntity);
                                        }
                                        set.add(entity);
                                    }
                                }
                                f.set(newEntity, set);
                            }
                        }

                        // Each element is parsed as a ScalarItem, but only its id is used to load
                        // the DescriptorValue. An unknown id adds null to the list. Every element
                        // must be a JSON object.
                        if (listElementsClass.equals(DescriptorValue.class)) {
                            List<DescriptorValue> dvList = new ArrayList<DescriptorValue>();

                            for (JsonValue val : arr) {
                                ScalarItem item = (ScalarItem) parseJsonObject((JsonObject) val, ScalarItem.class);
                                DescriptorValue dv = em.find(DescriptorValue.class, item.getId());
                                dvList.add(dv);
                            }
                            f.set(newEntity, dvList);
                        }
                    }
                }
            }
            return newEntity;
        }

        throw new IllegalArgumentException("Unknown json entity: " + targetClass.getCanonicalName());
    }

    /**
     * Преобразовать JPA-шную сущность в json объект.
     */
    public JsonObject getJsonForEntity(JsonOut entity) throws Exception {
        // Builds the flat JSON object through getBuilderForEntity.
        return getBuilderForEntity(entity).build();
    }

    /**
     * Преобразовать JPA-шную сущность в json объект + ассоциированные поля.
     */
    public JsonObject getJsonForEntityWithAssociations(JsonOut entity) throws Exception {
        // Same as getJsonForEntity, plus the association fields added by
        // getBuilderForEntityWithAssociations.
        return getBuilderForEntityWithAssociations(entity).build();
    }

    public List<Long> parseLongList(JsonArray arr) {
        List<Long> res = new ArrayList<Long>();
        for (int i = 0; i < arr.size(); i++) {
            // Every element must be a number; getJsonNumber throws ClassCastException otherwise.
            // Fractions are truncated, so 3.9 becomes 3.
            res.add(arr.getJsonNumber(i).longValue());
        }
        return res;
    }

    public List<Long> parseLongList(String json) {
        // Parses the text as a top-level array, then converts it with the JsonArray overload.
        JsonReader reader = Json.createReader(new StringReader(json));
        JsonArray arr = reader.readArray();
        return parseLongList(arr);
    }
    
    /* Метод парсинга неожиданной в json строковой даты вида yyyy-MM-ddT...,
    * время после 'T' отбрасывается.
    */
    public Date parseBadStringDate(String st) throws Exception {
        // Precondition: st contains 'T'. Otherwise indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException. The cut and parse are the same as in the 'T' branch of
        // parseJsonObject.
        st = st.substring(0, st.indexOf('T'));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.parse(st);
    }
}
