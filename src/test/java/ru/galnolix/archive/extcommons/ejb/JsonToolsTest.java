/*
 * Unit tests of JsonTools on hand-made classes, where Doc and Card stand for the entities of a
 * calling application, with fields chosen to hit each conversion rule. entityToJson checks output
 * of plain fields, dates, excluded and id-replaced fields, and nested and collection fields,
 * including which of them appear only with associations. jsonToEntity checks parsing into fields,
 * dates in two formats, back-references set through mappedBy, and the helper parsers.
 * jsonToEntityErrors checks the error messages.
 */
package ru.galnolix.archive.extcommons.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.junit.Test;

import ru.galnolix.archive.core_model.table.desc.DescriptorValue;
import ru.galnolix.archive.extcommons.entity.HasId;
import ru.galnolix.archive.extcommons.json.JsonExclude;
import ru.galnolix.archive.extcommons.json.JsonIn;
import ru.galnolix.archive.extcommons.json.JsonOut;
import ru.galnolix.archive.extcommons.json.JsonReplaceById;
import ru.galnolix.archive.extcommons.webmodel.FailMessage;
import ru.galnolix.archive.extcommons.webmodel.LoadedFileInfo;
import ru.galnolix.archive.extcommons.webmodel.SearchResult;

public class JsonToolsTest {

    private final JsonTools tools = new JsonTools();

    /**
     * Общая часть сущностей вызывающего приложения
     */
    public static class Base {
        /**
         * Declared in the superclass, so inherited fields must be read and written too; the
         * expected output puts id last.
         */
        Long id;
    }

    /**
     * Сущность вызывающего приложения
     */
    public static class Doc extends Base implements JsonOut, JsonIn, HasId {
        String title;
        Date created;
        Integer pages;
        Boolean secret;
        Object ref;
        /**
         * Absent from every expected output.
         */
        @JsonExclude
        String password;
        /**
         * Output as the owner's id only, 7 in entityToJson.
         */
        @JsonReplaceById
        Doc owner;
        /**
         * mappedBy doc makes parsing set card.doc back to the parent, as jsonToEntity asserts with
         * assertSame.
         */
        @OneToOne(mappedBy = "doc")
        Card card;
        /**
         * Carries no annotations and is parsed as a nested object; it is null in entityToJson and
         * is then left out of the output, as ref is.
         */
        Card single;
        List<String> tags;
        @OneToMany(mappedBy = "doc")
        List<Card> cards;
        /**
         * An unannotated Set, which appears only in the output with associations.
         */
        Set<Card> extra;
        /**
         * A one-to-many without mappedBy; the test checks only that its element is parsed.
         */
        @OneToMany
        List<Card> loose;
        /**
         * Appears only with associations, each value output as id plus name taken from the value
         * field.
         */
        List<DescriptorValue> kinds;

        public Object getId() {
            return id;
        }
    }

    /**
     * Связанная сущность
     */
    public static class Card implements JsonOut, JsonIn {
        String number;
        Doc doc;
    }

    /**
     * Writes a private field by reflection and returns the target for chaining; only fields
     * declared on the exact class are found.
     */
    private static Object set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
        return target;
    }

    private static Card card(String number) {
        Card c = new Card();
        c.number = number;
        return c;
    }

    @Test
    public void entityToJson() throws Exception {
        Doc owner = new Doc();
        owner.id = 7L;
        Doc d = new Doc();
        d.id = 1L;
        d.title = "Акт";
        // Month 0 is January in GregorianCalendar; the expected output shows the date as
        // day.month.year with no time.
        d.created = new GregorianCalendar(2024, 0, 31).getTime();
        d.pages = 3;
        d.secret = true;
        d.password = "x";
        d.owner = owner;
        d.card = card("A1");
        d.tags = Arrays.asList("a", "b");
        d.cards = Collections.singletonList(card("C1"));
        d.extra = Collections.singleton(card("E1"));
        d.kinds = Collections.singletonList((DescriptorValue) set(set(new DescriptorValue(), "id", 5L), "value", "Вид"));
        // Expected field order follows the declarations with the inherited id last, and password,
        // ref, single, extra and kinds are missing from the plain output.
        String plain = "{\"title\":\"Акт\",\"created\":\"31.01.2024\",\"pages\":3,\"secret\":true,\"owner\":7,"
                + "\"card\":{\"number\":\"A1\"},\"tags\":[\"a\",\"b\"],\"cards\":[{\"number\":\"C1\"}],\"id\":1";
        assertEquals(plain + "}", tools.getJsonForEntity(d).toString());
        assertEquals(plain + ",\"extra\":[{\"number\":\"E1\"}],\"kinds\":[{\"id\":5,\"name\":\"Вид\"}]}",
                tools.getJsonForEntityWithAssociations(d).toString());
        SearchResult sr = new SearchResult();
        sr.setResults(10);
        // The list output is a JSON array; both messages carry a success flag, which
        // LoadedFileInfo sets to true.
        sr.setValues(Arrays.asList(new FailMessage(false, "нет"), new LoadedFileInfo(2)));
        assertEquals("[{\"results\":10,\"values\":[{\"success\":false,\"msg\":\"нет\"},{\"success\":true,\"loadedFiles\":2}]}]",
                tools.getJsonEntitiesList(Collections.singletonList(sr)).toString());
    }

    @Test
    public void jsonToEntity() throws Exception {
        // targetClass names the class by its simple name; ref is typed Object and receives the
        // number 9 as a Long.
        Doc d = tools.parseEntity("{\"targetClass\":\"Doc\",\"title\":\"Акт\",\"pages\":3,\"ref\":9,\"secret\":false,"
                + "\"created\":\"31.01.2024\",\"card\":{\"number\":\"A1\"},"
                + "\"cards\":[{\"number\":\"C1\"},{\"number\":\"C2\"}],\"extra\":[{\"number\":\"E1\"}],"
                + "\"single\":{\"number\":\"S\"},\"loose\":[{\"number\":\"L\"}]}", Doc.class);
        assertEquals("Акт", d.title);
        assertEquals(Integer.valueOf(3), d.pages);
        assertEquals(9L, d.ref);
        assertFalse(d.secret);
        assertEquals(new GregorianCalendar(2024, 0, 31).getTime(), d.created);
        assertSame(d, d.card.doc);
        assertEquals("C2", d.cards.get(1).number);
        assertSame(d, d.cards.get(1).doc);
        assertEquals("E1", d.extra.iterator().next().number);
        assertEquals("S", d.single.number);
        assertEquals("L", d.loose.get(0).number);
        // The first element uses ISO form with a time of day but must equal the date-only value
        // parsed above, so the time is dropped.
        List<Doc> docs = tools.parseEntitiesList("[{\"created\":\"2024-01-31T10:00:00\"},{\"title\":\"Б\"}]", Doc.class);
        assertEquals(d.created, docs.get(0).created);
        assertEquals("Б", tools.parseEntity(tools.getJsonObject("{\"title\":\"Б\"}"), Doc.class).title);
        assertEquals(Arrays.asList(1L, 2L), tools.parseLongList("[1,2]"));
        // A timestamp late in the day with a zone suffix is also expected to yield the same
        // date-only value.
        assertEquals(d.created, tools.parseBadStringDate("2024-01-31T23:59:00Z"));
        assertTrue(tools.isJsonArray("[1]"));
        assertFalse(tools.isJsonArray("{}"));
    }

    @Test
    public void jsonToEntityErrors() throws Exception {
        try {
            // Null input is rejected with IllegalArgumentException and this message.
            tools.getJsonArray(null);
            throw new AssertionError("null accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Здесь не должен быть null!", e.getMessage());
        }
        try {
            // The raw Class cast lets a class that is not JsonIn reach the check.
            tools.parseJsonObject(tools.getJsonObject("{}"), (Class) String.class);
            throw new AssertionError("not JsonIn accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Unknown json entity: java.lang.String", e.getMessage());
        }
        try {
            // An unknown JSON key throws NoSuchFieldException whose message is the key.
            tools.parseEntity("{\"nothing\":1}", Doc.class);
            throw new AssertionError("unknown field accepted");
        } catch (NoSuchFieldException e) {
            assertEquals("nothing", e.getMessage());
        }
    }
}
