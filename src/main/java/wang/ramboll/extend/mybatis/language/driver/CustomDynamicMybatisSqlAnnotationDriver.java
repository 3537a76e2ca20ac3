/*
 * Rewrites a MyBatis annotation SQL string before MyBatis parses it. Bracketed shorthand tags such
 * as [forEach(...)], [ifNotNull] and [ifTrue(...)] become XML <foreach> and <if> elements.
 * createSqlSource runs the rewrite, wraps the result in <script><![CDATA[...]]></script>, and
 * hands it to the XML driver. Each rewrite handles the first tag it finds and then restarts the
 * whole pipeline on the new string, so every tag gets replaced. Each replacement closes the
 * enclosing CDATA with "]]>" and reopens it after the element, so only the inserted elements are
 * read as XML.
 */
package wang.ramboll.extend.mybatis.language.driver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.scripting.xmltags.XMLLanguageDriver;
import org.apache.ibatis.session.Configuration;

/*
用这个类时，将Annotation配置改成如下（xml不做更改）：
@Lang(CustomDynamicMybatisSqlAnnotationDriver.class)
* [ifNotNull](select * from test where code = #{idVo.code}) 等价于
* <script><![CDATA[ ]]><if test="idVo.code != null"><![CDATA[ select * from test where code = #{idVo.code} ]]></if><![CDATA[ ]]></script>
* [ifTrue(c:idVo != null)](select * from test where code = #{idVo.code}) 等价于
* <script><![CDATA[ ]]><if test="idVo != null"><![CDATA[ select * from test where code = #{idVo.code} ]]></if><![CDATA[ ]]></script>
* 以<script>开头的脚本不会再被包进<script><![CDATA[ ... ]]></script>
*/
public class CustomDynamicMybatisSqlAnnotationDriver extends XMLLanguageDriver implements LanguageDriver {

    /**
     * Matches a #{...} placeholder made of dot-separated word segments, such as #{idVo.code}.
     */
    private static final Pattern tagValue = Pattern.compile("#\\{(\\w+)(\\.\\w+)*\\}");

    @Override
    public SqlSource createSqlSource(Configuration configuration, String script, Class<?> parameterType) {
        // Rewriting comes first, so the inserted "]]>" and "<![CDATA[" pieces land inside the
        // CDATA block added next.
        script = doSpecial(script);
        if (!script.startsWith("<script>")) {
            script = "<script><![CDATA[" + script + "]]></script>";
        }
        return super.createSqlSource(configuration, script, parameterType);
    }

    private static String doSpecial(String source) {
        // forEach runs first on every pass, so all forEach tags are expanded before any ifNotNull
        // or ifTrue tag is touched.
        source = doForEach(source);
        source = doIfNotNull(source);
        source = doIfTrue(source);
        return source;
    }

    /**
     * 变换规则
     * "[forEach(" 之后到与之匹配的右小括号之间是参数，以 | 分隔：c:集合名，s:分隔符
     * 参数的右小括号之后跳过一个字符，从这里到与之匹配的右小括号之间，首尾各去掉一个字符后是sql
     * item 取sql中第一个 #{} 参数的第一段
     * 会被替换成：
     * " ]]><foreach collection="c" separator="s" item="item" open="" close="" index=""><![CDATA[ sql ]]></foreach><![CDATA["
     */
    private static String doForEach(String source) {
        String tag = "[forEach(";
        int startIdx = source.indexOf(tag);
        if (startIdx >= 0) {
            StringBuffer sb = new StringBuffer(source);
            // op 内容
            int opSIdx = startIdx + tag.length();
            // If no matching parenthesis is found this returns -1, and the substring call below
            // then throws StringIndexOutOfBoundsException.
            int opEIdx = getMatchParenthesesIndex(sb, opSIdx);
            String op = sb.substring(opSIdx, opEIdx);
            // Options are split on '|'; an option with neither the "c:" nor the "s:" prefix is
            // ignored, and a missing one leaves an empty attribute.
            String[] ops = op.split("\\|");
            String c = "";
            String s = "";
            for (String o : ops) {
                if (o.startsWith("c:")) {
                    c = o.substring(2);
                } else if (o.startsWith("s:")) {
                    s = o.substring(2);
                }
            }
            // sql 内容
            int sqlSIdx = opEIdx + 2;
            int sqlEIdx = getMatchParenthesesIndex(sb, sqlSIdx);
            // The characters at sqlSIdx and just before sqlEIdx are both dropped from the SQL
            // body.
            String sql = sb.substring(sqlSIdx + 1, sqlEIdx - 1);
            Matcher matcher = tagValue.matcher(sql);
            // The result of find() is not checked, so SQL without any #{} placeholder makes
            // group() throw IllegalStateException.
            matcher.find();
            String tagV = matcher.group();
            tagV = tagV.substring(2, tagV.length() - 1);
            // For example, #{idVo.code} gives "idVo.code", and its first segment "idVo" becomes
            // the foreach item name.
            String item = tagV.split("\\.")[0];
            // replace
            StringBuffer forEach = new StringBuffer(" ]]><foreach collection=\"").append(c).append("\" separator=\"")
                    .append(s).append("\" item=\"").append(item).append("\" open=\"\" close=\"\" index=\"\"><![CDATA[ ")
                    .append(sql).append(" ]]></foreach><![CDATA[");
            // The end of StringBuffer.replace is exclusive, so the character at sqlEIdx stays
            // after the inserted element.
            sb.replace(startIdx, sqlEIdx, forEach.toString());
            source = doSpecial(sb.toString());
        }
        return source;
    }

    /**
     * 变换规则
     * "wwf[ifNotNull](select * from test where code = #{cv.code})wwf"
     * 会被替换成如下串：
     * "wwf ]]><if test="cv.code != null"><![CDATA[ select * from test where code = #{cv.code} ]]></if><![CDATA[ wwf"
     * 其中wwf是任意字符串
     * 判断的参数取sql中第一个 #{} 参数
     * 最外层的括号是一对，且只有一对，内部的其他括号必须匹配
     */
    private static String doIfNotNull(String source) {
        String tag = "[ifNotNull]";
        int startIdx = source.indexOf(tag);
        if (startIdx >= 0) {
            StringBuffer sb = new StringBuffer(source);
            // sql 内容
            int sqlSIdx = startIdx + tag.length() + 1;
            int sqlEIdx = getMatchParenthesesIndex(sb, sqlSIdx);
            String sql = sb.substring(sqlSIdx, sqlEIdx);
            Matcher matcher = tagValue.matcher(sql);
            matcher.find();
            String tagV = matcher.group();
            // Strips "#{" and "}", so #{cv.code} produces the test "cv.code != null".
            tagV = tagV.substring(2, tagV.length() - 1);
            // replace
            StringBuffer ifElement = new StringBuffer(" ]]><if test=\"").append(tagV).append(" != null\"><![CDATA[ ")
                    .append(sql).append(" ]]></if><![CDATA[ ");
            // Adding 1 also removes the closing ')' of the SQL.
            sb.replace(startIdx, sqlEIdx + 1, ifElement.toString());
            source = doSpecial(sb.toString());
        }
        return source;
    }

    /**
     * 变换规则
     * "[ifTrue(c:condition)](select * from test where code = #{cv.code})wwf"
     * 会被替换成如下串：
     * " ]]><if test="condition"><![CDATA[ select * from test where code = #{cv.code} ]]></if><![CDATA[ wwf"
     * 其中wwf是任意字符串
     *
     * [ifTrue( 之后先是两个字符（如"c:"），之后到与之匹配的右小括号之间是test
     * 该右小括号之后跳过两个字符，sql取到与之匹配的右小括号为止
     */
    private static String doIfTrue(String source) {
        String tag = "[ifTrue(";
        int startIdx = source.indexOf(tag);
        if (startIdx >= 0) {
            StringBuffer sb = new StringBuffer(source);
            // test内部内容
            int tSIdx = startIdx + tag.length();
            int tEIdx = getMatchParenthesesIndex(sb, tSIdx);
            // Adding 2 drops the two-character prefix, so "c:idVo != null" yields the test "idVo
            // != null".
            String test = sb.substring(tSIdx + 2, tEIdx);
            // sql 内容
            int sqlSIdx = tEIdx + 3;
            int sqlEIdx = getMatchParenthesesIndex(sb, sqlSIdx);
            String sql = sb.substring(sqlSIdx, sqlEIdx);
            // replace
            StringBuffer ifElement = new StringBuffer(" ]]><if test=\"").append(test).append("\"><![CDATA[ ")
                    .append(sql).append(" ]]></if><![CDATA[ ");
            sb.replace(startIdx, sqlEIdx + 1, ifElement.toString());
            source = doSpecial(sb.toString());
        }
        return source;
    }

    /*
     * 从startParenthesesIdx(包括)开始，与其前面一个左小括号匹配的右小括号的坐标，找不到时返回-1
     */
    private static int getMatchParenthesesIndex(StringBuffer s, int startParenthesesIdx) {
        // The depth starts at 1 because the caller starts just past an opening parenthesis. Nested
        // pairs raise and lower it, and the first ')' that brings it to 0 is the match.
        int mark = 1;
        for (int i = startParenthesesIdx; i < s.length(); i++) {
            if (s.charAt(i) == '(') {
                mark = mark + 1;
            } else if (s.charAt(i) == ')') {
                mark = mark - 1;
                if (mark == 0) {
                    return i;
                }
            }
        }
        // Reached when the parentheses never balance before the end of the buffer.
        return -1;
    }
}
