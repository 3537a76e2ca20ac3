package wang.ramboll.extend.mybatis.language.driver.example;

import java.util.List;

import org.apache.ibatis.annotations.Lang;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

import wang.ramboll.extend.mybatis.language.driver.CustomDynamicMybatisSqlAnnotationDriver;

/*
 * 示例 mapper：每个方法对应驱动的一种用法
 * Example mapper: one method per use of the driver
 */
public interface BookMapper {

    // a. 不带标签的 sql 原样执行，"<" 也可以 / plain SQL runs as written, "<" included
    @Lang(CustomDynamicMybatisSqlAnnotationDriver.class)
    @Select("select id from book where pages < 200 order by id")
    List<Integer> thinBooks();

    // b. author 为 null 时去掉条件 / the condition is dropped when author is null
    @Lang(CustomDynamicMybatisSqlAnnotationDriver.class)
    @Select("select id from book where 1 = 1 [ifNotNull](and author = #{author}) order by id")
    List<Integer> byAuthor(@Param("author") String author);

    // c. 条件成立时才保留 / kept only when the condition holds
    @Lang(CustomDynamicMybatisSqlAnnotationDriver.class)
    @Select("select id from book where 1 = 1 [ifTrue(c:min != null and min > 0)](and pages >= #{min}) order by id")
    List<Integer> minPages(@Param("min") Integer min);

    // d. 每个元素一份 sql，以逗号分隔 / one copy per element, joined by commas
    @Lang(CustomDynamicMybatisSqlAnnotationDriver.class)
    @Select("select id from book where id in ([forEach(c:ids|s:,)](#{id})) order by id")
    List<Integer> byIds(@Param("ids") List<Integer> ids);

    // e. 重复与嵌套的标签 / repeated and nested tags
    @Lang(CustomDynamicMybatisSqlAnnotationDriver.class)
    @Select("select id from book where 1 = 1 [ifNotNull](and author = #{author})"
            + " [ifTrue(c:ids != null)](and id in ([forEach(c:ids|s:,)](#{id}))) order by id")
    List<Integer> search(@Param("author") String author, @Param("ids") List<Integer> ids);

    @Lang(CustomDynamicMybatisSqlAnnotationDriver.class)
    @Update("update book set pages = #{pages} where id in ([forEach(c:ids|s:,)](#{id}))"
            + " [ifNotNull](and author = #{author})")
    int setPages(@Param("pages") int pages, @Param("ids") List<Integer> ids, @Param("author") String author);

    // f. 以 <script> 开头的脚本不再包装 / a statement starting with <script> is not wrapped
    @Lang(CustomDynamicMybatisSqlAnnotationDriver.class)
    @Select("<script>select id from book <where><if test='author != null'>author = #{author}</if></where>"
            + " order by id</script>")
    List<Integer> byAuthorScript(@Param("author") String author);
}
