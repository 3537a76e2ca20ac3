/*
 * Builds a MyBatis session over an in-memory H2 database holding three books, and main prints what
 * each BookMapper example returns. The table is created on the session's own connection only after
 * the mapper is registered, so open must run before any mapper call.
 */
package wang.ramboll.extend.mybatis.language.driver.example;

import java.util.Arrays;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/*
 * 示例：内存中的 H2 代替使用者自己的数据库
 * Example: an in-memory H2 database stands in for the user's own database
 */
public class BookExample {

    /*
     * 打开一个会话，其中建好并填好 book 表；会话关闭后数据库随之消失
     * Opens a session over a new book table; the database goes when the session is closed
     */
    public static SqlSession open() throws Exception {
        Configuration configuration = new Configuration(new Environment("example", new JdbcTransactionFactory(),
                new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:books", "sa", "")));
        // Registering the mapper parses every annotated statement through the driver, so a
        // malformed tag fails here rather than at call time.
        configuration.addMapper(BookMapper.class);
        SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession();
        // Runs on the connection the session itself uses, so mapper calls see these uncommitted
        // rows: 1 and 2 by Lu with 120 and 300 pages, and 3 by Ba with 450.
        session.getConnection().createStatement().execute("create table book(id int primary key, author varchar(20),"
                + " pages int); insert into book values (1, 'Lu', 120), (2, 'Lu', 300), (3, 'Ba', 450)");
        return session;
    }

    public static void main(String[] args) throws Exception {
        try (SqlSession session = open()) {
            BookMapper books = session.getMapper(BookMapper.class);
            System.out.println("a. pages < 200: " + books.thinBooks());
            System.out.println("b. author Lu: " + books.byAuthor("Lu") + ", author null: " + books.byAuthor(null));
            System.out.println("c. min 250: " + books.minPages(250) + ", min null: " + books.minPages(null));
            System.out.println("d. ids 1,3: " + books.byIds(Arrays.asList(1, 3)));
            System.out.println("e. author Lu, ids 2,3: " + books.search("Lu", Arrays.asList(2, 3))
                    + ", both null: " + books.search(null, null));
            // Operands are evaluated left to right, so setPages runs before thinBooks and the list
            // shows rows 1 and 2 at 50 pages.
            System.out.println("e. pages of Lu's books set to 50: " + books.setPages(50, Arrays.asList(1, 2, 3), "Lu")
                    + " rows, then pages < 200: " + books.thinBooks());
            System.out.println("f. author Ba: " + books.byAuthorScript("Ba") + ", author null: "
                    + books.byAuthorScript(null));
        }
    }
}
