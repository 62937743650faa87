/*
 * Scans a bundled UTF-8 text resource for the line whose first comma-separated field equals the
 * given name, and returns the other two fields. A missing resource or a read error ends in the
 * catch and returns null.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 比赛数据：资源/contest.txt中每行一个比赛帐号，格式为“用户名,比赛编号,比赛名称”。
 */
public final class ServerConnector {
    /**
     * @param name 比赛帐号的用户名
     * @return {比赛编号, 比赛名称}；没有这个帐号或数据文件无法读取时为null
     */
    public static String[] findRecord(String name) {
        try {
            InputStream in = ServerConnector.class.getResourceAsStream("/contest.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int ch;
            // A line ends at \n, \r or end of input, so the empty line between \r and \n simply
            // fails the match.
            do {
                ch = reader.read();
                if (ch != '\n' && ch != '\r' && ch != -1) {
                    line.append((char) ch);
                    continue;
                }
                String text = line.toString();
                line.setLength(0);
                int first = text.indexOf(',');
                int second = text.indexOf(',', first + 1);
                // first > 0 rules out an empty name, and second > first requires two commas; for
                // name a, the line a,7,Cup gives {7, Cup}, and any further commas stay in the last
                // field.
                if (first > 0 && second > first && text.substring(0, first).equals(name)) {
                    reader.close();
                    return new String[] {text.substring(first + 1, second), text.substring(second + 1)};
                }
            } while (ch != -1);
            reader.close();
        } catch (Exception ex) {
        }
        return null;
    }
}
