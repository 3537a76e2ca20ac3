/*
 * Checks the custom annotation driver against the book table from BookExample. Each test gets a
 * fresh session and mapper, calls BookMapper methods and compares the returned ids. The last test
 * instead builds bare Configurations to check that malformed tags fail when the mapper is added.
 */
package wang.ramboll.extend.mybatis.language.driver;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.ibatis.annotations.Lang;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import wang.ramboll.extend.mybatis.language.driver.example.BookExample;
import wang.ramboll.extend.mybatis.language.driver.example.BookMapper;

class CustomDynamicMybatisSqlAnnotationDriverTest {

    /**
     * Opened before each test and closed after it, so an update made by one test never reaches
     * another.
     */
    private SqlSession session;
    private BookMapper books;

    @BeforeEach
    void open() throws Exception {
        session = BookExample.open();
        books = session.getMapper(BookMapper.class);
    }

    @AfterEach
    void close() {
        // Closing drops the in-memory database, which lets the next open create the book table
        // again.
        session.close();
    }

    @Test
    void plainSqlRunsAsWritten() {
        assertEquals(asList(1), books.thinBooks());
    }

    @Test
    void ifNotNullKeepsFragmentOnlyForValue() {
        assertEquals(asList(1, 2), books.byAuthor("Lu"));
        assertEquals(asList(1, 2, 3), books.byAuthor(null));
    }

    @Test
    void ifTrueKeepsFragmentOnlyWhenConditionHolds() {
        // With 250 the condition holds, so "and pages >= 250" stays and rows 2 (300 pages) and 3
        // (450) match; with null the fragment is dropped.
        assertEquals(asList(2, 3), books.minPages(250));
        assertEquals(asList(1, 2, 3), books.minPages(null));
    }

    @Test
    void forEachRepeatsSqlPerElement() {
        assertEquals(asList(1, 3), books.byIds(asList(1, 3)));
    }

    @Test
    void repeatedAndNestedTagsInSelectAndUpdate() {
        assertEquals(asList(2), books.search("Lu", asList(2, 3)));
        assertEquals(asList(1, 2, 3), books.search(null, null));
        // Only rows 1 and 2 have author Lu within ids 1 to 3, so two rows are counted. Both then
        // have 50 pages, so thinBooks returns 1 and 2.
        assertEquals(2, books.setPages(50, asList(1, 2, 3), "Lu"));
        assertEquals(asList(1, 2), books.thinBooks());
    }

    @Test
    void scriptIsNotWrapped() {
        assertEquals(asList(3), books.byAuthorScript("Ba"));
        assertEquals(asList(1, 2, 3), books.byAuthorScript(null));
    }

    interface ForEachWithoutParameter {
        @Lang(CustomDynamicMybatisSqlAnnotationDriver.class)
        @Select("select id from book where id in ([forEach(c:ids|s:,)](1))")
        Integer find(@Param("ids") Integer ids);
    }

    interface IfNotNullWithoutParameter {
        @Lang(CustomDynamicMybatisSqlAnnotationDriver.class)
        @Select("select id from book where 1 = 1 [ifNotNull](and id = 1)")
        Integer find();
    }

    interface UnclosedTag {
        @Lang(CustomDynamicMybatisSqlAnnotationDriver.class)
        @Select("select id from book where 1 = 1 [ifTrue(c:id != null](and id = #{id})")
        Integer find(@Param("id") Integer id);
    }

    @Test
    void malformedTagsFailAddMapper() {
        // The forEach and ifNotNull bodies here hold no #{} placeholder. UnclosedTag lacks the ")"
        // that closes its condition.
        assertThrows(IllegalStateException.class, () -> new Configuration().addMapper(ForEachWithoutParameter.class));
        assertThrows(IllegalStateException.class, () -> new Configuration().addMapper(IfNotNullWithoutParameter.class));
        assertThrows(StringIndexOutOfBoundsException.class, () -> new Configuration().addMapper(UnclosedTag.class));
    }
}
