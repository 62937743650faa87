/*
 * Static helpers shared by the game's screens. They convert text between Java strings and byte
 * encodings, check user names and passwords, and load, slice and compose images from packed
 * streams. They also draw common widgets inside a 208-by-208 area, show dialogs and open the
 * server connection with retries. The static fields world, dialog, session and connection must be
 * set by other code before the methods that read them run. Several drawing helpers reset the clip
 * to the whole 208-by-208 area when done, so a caller's own clip does not survive them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

public final class UiHelper {
    /** 本对象中，多处会访问本属性。 */
    public static GLWorld world;
    /** 弹出对话框。 */
    public static DialogBox dialog;

    /** 按键码表。 */
    public static final short[] keyCodesPaired = {'/', 12, '5', 17, ';', '<'},
    /** 按键码表。 */ keyCodes = {17, '*', ',', '-', '1', '4', '8'};

    static {
        // The height is discarded; reading ScreenUtil.font forces ScreenUtil to initialize when
        // UiHelper is loaded.
        ScreenUtil.font.getHeight();
    }

    /** 游戏状态，其中含连接重试上限。 */
    public static GameState session;
    /** 系统标志字段。 */
    public static boolean debugFlag;
    /** 连接重试时逐次递增或递减的序号。 */
    public static byte direction = 0;

    /** 风格一的复选框图片：左侧13像素为选中状态，右侧13像素为未选中状态。
     * @see #drawCheckbox(Graphics, String, boolean, int, int, int) */
    public static Image checkedIcon;
    /** 背景上居中显示的图片。 */
    public static Image splashImage;
    /** 风格二的复选框图片：左侧13像素为选中状态，右侧13像素为未选中状态。
     * @see #drawCheckbox(Graphics, String, boolean, int, int, int) */
    public static Image uncheckedIcon;
    /** 标题栏右侧的图标。
     * @see #drawHeader(Graphics, String) */
    public static Image headerIcon;
    /**
     * Non-null once tryConnect succeeds; tryConnect sets it back to null when it gives up, so the
     * next call builds a fresh connection.
     */
    public static Connection connection;
    /** 连接失败次数统计。 */
    public static byte resendCount = 0;
    /** 非零：待重新登录。 */
    public static byte pendingFlag = 0;

    /**
     * 生成Unicode串的二进制表示。
     * @param dest 原始字符串
     * @return 字符串的unicode表示，如果dest为null,则返回null
     */
    public static final byte[] toUnicodeBytes(String dest) {
        // A null input gives null; an empty string gives an empty array.
        if (null == dest) {
            return null;
        }
        // Two bytes per char, low byte first: "A" (0x0041) becomes {0x41, 0x00}.
        byte[] tar = new byte[	dest.length() * 2];
        for (int i = 0; i < dest.length(); ++i) {
            char ch = dest.charAt(i);
            tar[i * 2 + 1] = (byte) ((ch >> 8) & 0xFF);
            tar[i * 2] = (byte) (ch & 0xFF);
        }
        return tar;
    }

    /**
     * 从Unicode的bytes组中获取前length个bytes的表示的字符串。
     * @param srcData byte数组。
     * @param start byte数组中开始位置
     * @param length 要转换的字节个数，必须是双数
     * @return 转换完成的字串。
     */
    public static final String unicodeBytesToString(byte[] srcData, int start, int length) {
        // Sized from the requested length; the loop below may fill fewer slots when it stops at a
        // terminator or at the end of the array.
        char[] outChars = new char[	length / 2];
        int index = 0;
        // This tests the whole array, not the start/length range: an empty or odd-sized array
        // yields null.
        if ((0 == srcData.length) || (0 != srcData.length % 2)) {
            return null;
        }
        for (int i = start; (i < (start + length)) && (i < srcData.length); i += 2) {
            // A 0x00 0x00 pair ends the string early, so {0x41,0x00,0x00,0x00} gives "A".
            if ((0 == srcData[i]) && (0 == srcData[i + 1])) {
                break;
            }
            // Reverses toUnicodeBytes: the second byte is the high half, and the masks stop sign
            // extension of negative bytes.
            outChars[index++] = (char) (0 | ((srcData[i + 1] << 8) & 0x0000FF00) | (srcData[i] & 0xFF));
        }
        return new String(outChars, 0, index);
    }

    /**
     * 将大图片分割成适当大小的图片的二维矩阵。
     * @param srcImage 原始大图片
     * @param imageWidth 分割结果中每张图的宽度
     * @param imageHeight 分割结果中每张图的高度
     * @param imageCountX 大图片包含的小图片列数
     * @param imageCountY 大图片包含的小图片行数
     * @return 分割结果的二维数组
     */
    public static final Image[][] splitImageGrid(Image srcImage, int imageWidth, int imageHeight, int imageCountX, int  imageCountY) {
        // Indexed [column][row], so result[i][j] is the tile at column i, row j.
        Image[][] result = new Image[imageCountX][imageCountY];
        for (int i = 0; i < imageCountX; i++) {
            for (int j = 0; j < imageCountY; j++) {
                result[i][j] = Image.createImage(imageWidth, imageHeight);
                Graphics grp = result[i][j].getGraphics();
                // Filling first means transparent pixels of the source show the background colour
                // rather than the blank tile.
                grp.setColor(Palette.backgroundColor);
                grp.fillRect(0, 0, imageWidth, imageHeight);
                // Drawing at a negative offset brings the tile's area to the origin: with 16x16
                // tiles, tile (2,1) draws the source at (-32,-16), and the tile bounds clip the
                // rest.
                grp.drawImage(srcImage, -i * imageWidth, -j * imageHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        return result;
    }

    /**
     * 将大图片分割成适当大小的图片的一维矩阵。
     * @param srcImage 原始大图片
     * @param imageWidth 分割结果中每张图的宽度
     * @param imageHeight 分割结果中每张图的高度
     * @param imageCountX 大图片包含的小图片列数
     * @param imageCountY 提取位置在大图片中的纵向偏移(像素)
     * @return 分割结果的一维数组
     */
    public static final Image[] splitImageRow(Image srcImage, int imageWidth, int imageHeight, int imageCountX, int imageCountY) {
        Image[] result = new Image[imageCountX];
        for (int i = 0; i < imageCountX; ++i) {
            result[i] = Image.createImage(imageWidth, imageHeight);
            Graphics grp = result[i].getGraphics();
            grp.setColor(Palette.backgroundColor);
            grp.fillRect(0, 0, imageWidth, imageHeight);
            // Unlike the grid version, the last parameter is a pixel offset: every tile is taken
            // from the band starting imageCountY pixels down.
            grp.drawImage(srcImage, -i * imageWidth, -imageCountY, Graphics.TOP | Graphics.LEFT);
        }
        return result;
    }

    /**
     * 如果允许振动，那么发送振动命令。
     * @param msDuration 振动事件持续时间。
     * @see GameState#vibrateEnabled
     * @see ScreenUtil#vibrate(int)
     */
    public static final void sendCommand(int msDuration) {
        if (GameState.vibrateEnabled) {
            ScreenUtil.vibrate(msDuration);
        }
    }

    /**
     * 构造弹出式会话。
     * @param caption 对话框标题
     * @param text 对话框正文
     * @param menuListener 返回调用入口
     * @param iconType 该弹出框的图标类型
     */
    public static final void showDialogWithCallback(String caption, String text, MenuListener menuListener, int iconType) {
        // Each of these wrappers builds a new DialogBox, while showTimedMessage reuses the shared
        // dialog field.
        DialogBox box = new DialogBox();
        box.show(caption, text, menuListener, iconType);
    }

    /**
     * 显示信息对话框。
     * @param title 对话框标题
     * @param message 对话框正文
     */
    public static final void showNotice(String title, String message) {
        DialogBox box = new DialogBox();
        box.showInfo(title, message);
    }

    /**
     * 显示提示对话框，关闭后返回retDispable。
     * @param caption 对话框标题
     * @param text 对话框正文
     * @param retDispable 返回入口
     */
    public static final void showAlert(String caption, String text, Displayable retDispable) {
        DialogBox box = new DialogBox();
        box.showAlert(caption, text, retDispable);
    }

    /**
     * 显示确认对话框。
     * @param caption 对话框标题
     * @param text 对话框正文
     * @param menuListener 返回调用入口
     * @param iconType 该弹出框的图标类型
     */
    public static final void showConfirm(String caption, String text, MenuListener menuListener, int iconType) {
        DialogBox box = new DialogBox();
        box.showQuestion(caption, text, menuListener, iconType);
    }

    /**
     * 弹出消息。
     * @param text 显示信息
     */
    public static final void showTip(String text) {
        showScreen(text, 56);
    }

    /**
     * 先置位DialogBox.dismissed，再弹出消息。返回后调用menuListener。
     * @param text 显示信息
     * @param menuListener 返回调用入口
     */
    public static final void showBriefMessage(String text, SelectionListener menuListener) {
        // The flag is set before showing, so it already holds when the message appears.
        DialogBox.dismissed = true;
        showTimedMessage(text, 56, menuListener);
    }

    /**
     * 显示信息面板
     * @param text 待显示字符串。
     * @param timeout 显示时长(秒)
     */
    public static final void showScreen(String text, int timeout) {
        showTimedMessage(text, timeout, null);
    }

    /**
     * 弹出消息。用text显示timeout秒。然后根据menuListener进行跳转。
     * @param text 显示信息
     * @param timeout 显示时长(秒)
     * @param menuListener 信息显示结束后调用入口
     */
    public static final void showTimedMessage(String text, int timeout, SelectionListener menuListener) {
        dialog.text = text;
        // The shared dialog is reused, so the tick counter and finished flag are reset to start
        // each message from zero.
        dialog.elapsed = 0;
        // 以100毫秒为周期计数
        dialog.duration = (timeout * 1000) / 100;
        dialog.finished = false;
        dialog.start(100L, menuListener);
        // Requires world and dialog to be set; the dialog becomes the current screen only after
        // start has been called on it.
        world.display.setCurrent(dialog);
    }

    /**
     * 返回描述一个用户的多行字符串。
     * @param user 用户记录。
     * @param self true，如果user是用户自己。
     * @return 用户描述信息，多行字符串。
     */
    public static final String buildUserInfo(UserRecord user, boolean self) {
        StringBuffer buf = new StringBuffer();
        // Contest mode hides the account name and omits the nickname line.
        if (world.session.contestMode) {
        	buf.append (self ? "自己:" : "用户:").append("比赛用户").append("\n");
        } else {
        	buf.append (self ? "自己:" : "用户:").append(user.userName).append("\n");
        	buf.append ("昵称:").append(user.nickname).append("\n");
        }
        // Only the value 11 gets the first label; every other device type gets the second.
        buf.append("类型:").append(user.deviceType == 11 ? "手机用户\n" : "PC机用户\n");
        buf.append("级别:").append(user.level).append("\n");
        buf.append("积分:").append(user.score).append("\n");
        buf.append("局数:").append(user.gameCount()).append("\n");
        buf.append("胜率:").append(user.winRate()).append("%\n");
        // Integer division drops the fraction: a stored 1234 prints as 12%.
        buf.append("断线:").append(user.disconnectRate / 100).append("%\n");
        return buf.toString();
    }

    /**
     * 检查用户名，通过则返回null，否则返回报警字符串。
     * 用户名不允许含有非ASCII字符，长度不能超过19个字符。
     * 如果检查注册用户名(strict参数为真)，则只接受小写英文字母、数字、（下划线：_）组成的字符串。
     * @param user 待检查的用户名。
     * @param strict true，只接受小写字母、数字和下划线；否则接受任何ASCII字符
     * @return 通过则返回null，否则返回对应提示信息。
     */
    public static final String checkUsername(String user, boolean strict) {
        // The name must not be null; an empty name gets its own message, while a name that is too
        // long shares the format message.
        int len = user.length();
        boolean ok = true;

        if (0 == len) {
            return "用户名必须填写。";
        }
        if (len > 19) {
            return "用户名只能由英文字母、数字、或下划线组成," +
                    "长度不能超过19个字符。";
        }
        for (int i = 0; i < len; ++i) {
            char ch = user.charAt(i);
            // Any char above 0x7F fails in both modes.
            if (ch > '\u007f') {
                ok = false;
                break;
            }
            if (strict) {
                // Strict mode accepts only '0'-'9', 'a'-'z' and '_': "Abc" fails at 'A' but passes
                // when not strict.
                if (((ch < '0') || (ch > '9')) &&
                        ((ch < 'a') || (ch > 'z')) &&
                        (ch != '_')) {
                    ok = false;
                    break;
                }
            }
        }
        if (ok) {
            return null;
        } else {
            return "用户名只能由英文字母、数字、或下划线组成," +
                    "长度不能超过19个字符。";
        }
    }

    /**
     * 检查密码，通过则返回null，否则返回报警字符串。
     * 密码只能含可打印的ASCII字符。
     * 严格检查时，密码中不能有'和;，长度须在5-15之间；否则长度须在3-15之间。
     * @param s 待检查的密码串。
     * @param strict true，进行严格检查
     * @return 通过则返回null，否则返回对应提示信息。
     */
    public static final String checkPassword(String s, boolean strict) {
        int len = s.length();
        boolean ok = true;

        if (0 == len) {
            return "密码必须填写。";
        }
        // Together the two tests mean strict accepts lengths 5-15 and non-strict 3-15; a 4-char
        // password fails only when strict.
        if ((strict && (len < 5 || len > 15)) || (len < 3 || len > 15)) {
            ok = false;
        } else {
            for (int i = 0; i < len; ++i) {
                char ch = s.charAt(i);
                // Chars 0x20 to 0x7F are allowed; strict also rejects the quote and semicolon, so
                // "ab;cd" fails only when strict.
                if (ch > '\u007f' || ch < '\u0020' || (strict && (ch == '\'' || ch == ';'))) {
                    ok = false;
                    break;
                }
            }
        }
        if (ok) {
            return null;
        }
        // Length and character failures get the same message, chosen only by mode.
        if (strict) {
            return "密码的长度必须在5-15之间,密码中不能有中文或下面两个字符“'”“ ;”。";
        } else {
            return "密码的长度必须在3-15之间,密码中不能有中文或下面两个字符“'”“ ;”。";
        }
    }

    /**
     * 比较两byte数组是否相同。
     * @param array1 数组1
     * @param array2 数组2
     * @return 如果相同，返回真；否则返回假。
     */
    public static final boolean arraysEqual(byte[] array1, byte[] array2) {
        // Both arrays must be non-null; a length mismatch returns at once without comparing
        // contents.
        if (array1.length != array2.length) {
            return false;
        }
        for (int i = 0; i < array1.length; ++i) {
            if (array1[i] != array2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 创建全零byte数组。
     * @param length 数组长度
     */
    public static final synchronized byte[] newZeroedBytes(int length) {
        byte[] tar = new byte[length];
        for (int i = 0; i < length; ++i) {
            tar[i] = 0;
        }
        return tar;
    }

    /**
     * 从src indexed位置获取c格式字符串，
     * 也就是系列字节，以'\0'结尾。
     * @param srcData c数据数组
     * @param index 开始位置
     * @return unicode字串字符串
     */
    public static final String readCString(byte[] srcData, int index) {
        // Returns null when index is past the end; otherwise it always returns a string, possibly
        // empty.
        if (index >= srcData.length) {
            return null;
        }
        // Sized by measureCString, which counts a two-byte sequence as one char, so the array
        // matches the chars written below.
        char[] outChars = new char[	measureCString(srcData, index)];
        int i = index, j = 0;
        while ((i < srcData.length) && (0 != srcData[i])) {
            // A byte with its high bit set starts a two-byte char: {0x41,0x8E,0x40,0x00} gives
            // 'A', then 0x8E40 passed through gbkToUnicode.
            if (0 != (srcData[i] & 0x80)) {
                // Casting a negative byte to char sign-extends (0x8E becomes 0xFF8E), so the mask
                // keeps only the low 8 bits before shifting.
                outChars[j] = (char) ((((char) srcData[i]) & 0x00FF) << 8);
                ++i;
                outChars[j] |= (((char) srcData[i]) & 0x00FF);
                outChars[j] = gbkToUnicode(outChars[j]);
            } else {
                outChars[j] = (char) srcData[i];
            }
            ++i;
            ++j;
        }
        return new String(outChars);
    }

    /**
     * 返回从index处开始的c字符串所含字符数，双字节字符计为一个，不含结尾的'\0'。
     * @param srcData srcData数组
     * @param index 开始位置
     * @return 字符数。
     */
    public static final int measureCString(byte[] srcData, int index) {
        int i, n;
        // Stops at a zero byte or the array end; {0x41,0x8E,0x40,0x00} from 0 counts 2 chars.
        for (i = index, n = 0; (i < srcData.length) && (0 != srcData[i]); ++n) {
            if (0 != (0x80 & srcData[i])) {
                i += 2; // 汉字
            } else {
                i++; // 单字符
            }
        }
        return n;
    }

    /**
     * (内部方法) 按区段将双字节编码字符映射为unicode码，如果无法转换则返回特殊符号。
     * @param ch 原双字节编码字符
     * @return unicode字符
     */
    private static final char gbkToUnicode(char ch) {
        // Single-byte values pass through unchanged.
        if (ch <= '\u00ff') {
            return ch;
        }
        final int unicodeChar = (int) 0 | ch;
        // Each range shifts by a fixed offset: 0x8010 minus 32624 gives 0x00A0, and 0x8E40 minus
        // 16448 gives 0x4E00.
        if ((unicodeChar & 0xffff) >= 0x8010 && (unicodeChar & 0xffff) <= 0x83CF) {
            return (char) (unicodeChar - 32624);
        } else if ((unicodeChar & 0xffff) >= 0x83D0 && (unicodeChar & 0xffff) <= 0x87BF) {
            return (char) (unicodeChar - 25536);
        } else if ((unicodeChar & 0xffff) >= 0x87C0 && (unicodeChar & 0xffff) <= 0x8A5F) {
            return (char) (unicodeChar - 25440);
        } else if ((unicodeChar & 0xffff) >= 0x8A60 && (unicodeChar & 0xffff) <= 0x8E3F) {
            return (char) (unicodeChar - 23136);
        } else if ((unicodeChar & 0xffff) >= 0x8E40 && (unicodeChar & 0xffff) <= 0xDFEF) {
            return (char) (unicodeChar - 16448);
        } else if ((unicodeChar & 0xffff) >= 0xE000 && (unicodeChar & 0xffff) <= 0xE8FF) {
            return (char) unicodeChar;
        } else if ((unicodeChar & 0xffff) >= 0xE910 && (unicodeChar & 0xffff) <= 0xEB1F) {
            return (char) (unicodeChar + 4064);
        } else if ((unicodeChar & 0xffff) >= 0xEB30 && (unicodeChar & 0xffff) <= 0xECFF) {
            return (char) (unicodeChar + 4864);
        } else {
            return '\u25a1';
        }
    }

    /**
     * 在(x, y)处绘制image中从(tx, ty)开始、大小为w*h的区域，
     * 绘制后将剪裁区恢复为整个屏幕。
     * @param x 目标位置x坐标
     * @param y 目标位置y坐标
     * @param w 区域的宽度
     * @param h 区域的高度
     * @param image 来源图像
     * @param tx 来源图像中区域的x坐标
     * @param ty 来源图像中区域的y坐标
     * @param t 目标二维画布
     * @param clip true，剪去多余部分
     */
    public static final void drawClippedImage(int x, int y, int w, int h, Image image, int tx, int ty, Graphics t, boolean clip) {
        if (clip) {
            t.setClip(x, y, w, h);
        }
        // Offsetting by (tx, ty) puts that point of the source at (x, y): with x=10 and tx=13, the
        // image is drawn at -3, so its columns 13-25 appear at 10-22.
        t.drawImage(image, x - tx, y - ty, Graphics.LEFT | Graphics.TOP);
        // The reset runs even when clip is false, so any clip the caller had set is replaced.
        t.setClip(0, 0, 208, 208);
    }

    /**
     * 在number等于array中某一short量时，返回真，否则假。
     * @param number 数字量
     * @param array 短整数数组
     * @return true，number在array中。
     */
    public static final boolean containsShort(short number, short[] array) {
        // Linear scan; an empty array gives false.
        for (int i = 0; i < array.length; ++i) {
            if (number == array[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从in中，读取一个整数，int类型。
     * @param in 输入流
     * @return 读取的整数。
     * @throws java.lang.Exception 任何异常。
     */
    private static final int readInt(InputStream in) throws Exception {
        // Big-endian: bytes 00 00 01 02 give 258. At end of stream read() returns -1, and the mask
        // turns that into 0xFF, so no exception is raised here.
        return (in.read() & 0xFF) << 24 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8 | (in.read() & 0xFF);
    }

    /**
     * 从输入流中读取全部图片数据，读取后关闭输入流并进行垃圾回收。
     * @param in 输入流
     * @return 读取的多个图片标的，读取失败返回null
     * @see #readImagesSelective(InputStream, int, int[])
     */
    public static final Image[] readImages(InputStream in) {
        // Mode 0 ignores the index array, so null is accepted.
        return readImagesSelective(in, 0, null);
    }

    /**
     * 从输入流中只读取一张图片，读取后关闭输入流并进行垃圾回收。
     * @param in 输入流
     * @param wanted 用户所需图片号。
     * @return 读取的第wanted号图片
     * @see #readImagesSelective(InputStream, int, int[])
     */
    public static final Image readImage(InputStream in, int wanted) {
        // The returned array holds only the wanted image; every other slot is null.
        return readImagesSelective(in, 1, new int[]{wanted})[wanted];
    }

    /**
     * 从输入流中读取选择性多个图片数据，读取后关闭输入流并进行垃圾回收。
     * @param in 输入流
     * @param includeMode 0，读取全部；1，只读取imageIndices中的图片；2，跳过imageIndices中的图片
     * @param imageIndices 要读取或者要跳过的图片号
     * @return 读取的多个图片标的，读取失败返回null
     */
    public static final Image[] readImagesSelective(InputStream in, int includeMode, int[] imageIndices) {
        int i, k;

        try {
            // Stream layout: an int count k, then k pairs of ints whose second value is the byte
            // length of that image, then the k images' bytes in order.
            boolean[] fprobe = new boolean[	k = readInt(in)];
            int[] sprobe = new int[k];
            int[] whbytes = new int[k];
            Image[] result = new Image[k];
            for (i = 0; i < k; i++) {
                sprobe[i] = readInt(in);
                whbytes[i] = readInt(in);
                // Mode 1 starts with nothing selected and turns on the listed indices; every other
                // mode starts with all selected, and mode 2 then turns the listed ones off.
                if (includeMode == 1) {
                    fprobe[i] = false;
                } else {
                    fprobe[i] = true;
                }
            }
            if (includeMode == 1) {
                for (i = 0; i < imageIndices.length; ++i) {
                    // An index outside 0..k-1 throws, which the catch below turns into a null
                    // result.
                    fprobe[imageIndices[i]] = true;
                }
            } else if (includeMode == 2) {
                for (i = 0; i < imageIndices.length; ++i) {
                    fprobe[imageIndices[i]] = false;
                }
            }
            // 读取图片数据，不需要的跳过
            DataInputStream stream = new DataInputStream(in);
            for (i = 0; i < k; i++) {
                // Skipped images stay null in the result, but their bytes must still be consumed
                // to reach the next image.
                if (fprobe[i]) {
                    byte[] data = new byte[whbytes[i]];
                    stream.readFully(data);
                    result[i] = Image.createImage(data, 0, data.length);
                } else {
                    stream.skipBytes(whbytes[i]);
                }
            }
            // The stream is closed only on this success path; on an exception it is left open.
            in.close();

            System.gc();
            return result;
        } catch (Exception ex) {
        }
        System.gc();
        return null;
    }

    /**
     * 构造按钮图像，如果template不为null,采用template像素点按钮模板。
     * @param characterImage 按钮上的字符图片
     * @param imageWidth 按钮宽度(像素)
     * @param imageHeight 按钮高度(像素)
     * @param imageCountX 按钮横向个数
     * @param imageCountY 按钮纵向个数，纵向按钮的背景不同。
     * @param template 为null表示采用默认按钮样式
     * @return 建立的图片数组。
     */
    public static final Image[][] buildButtonImages(Image characterImage, int imageWidth, int imageHeight, int imageCountX, int imageCountY, Image template) {
        // Indexed [column][row]; rows differ only in background, columns only in the character
        // slice.
        Image[][] result = new Image[imageCountX][imageCountY];
        int[] mlt = new int[]{0x68E8, 0xFFFFFF, 0xCCCCCC};
        boolean flag = true;
        if (null == template) {
            flag = false;
        }
        try {
            if (!flag) {
                template = Image.createImage(imageWidth, imageHeight);
            }
            for (int i = 0; i < imageCountX; i++) {
                for (int j = 0; j < imageCountY; j++) {
                    result[i][j] = Image.createImage(imageWidth, imageHeight);
                    Graphics grp = result[i][j].getGraphics();
                    if (flag) {
                        // The template is treated as stacked halves: row j draws it shifted up by
                        // j half-heights, so row 0 shows the top half and row 1 the bottom.
                        grp.drawImage(template, 0, -j * (template.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
                    } else {
                        grp.setColor(mlt[0]);
                        grp.fillRect(0, 0, imageWidth, imageHeight);
                        // Without a template, row j's inner colour is mlt[j], so more than three
                        // rows throw; the catch then leaves later entries null and returns the
                        // array as filled so far.
                        grp.setColor(mlt[j]);
                        grp.fillRoundRect(1, 1, imageWidth - 3, imageHeight - 3, 3, 3);
                    }
                    // Column i shows the slice of characterImage starting at i*imageWidth, drawn
                    // over the background.
                    grp.drawImage(characterImage, -i * imageWidth, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 在d上描绘一个标签，标签格式为 name value，并在value下方划线。
     * @param d 写设备
     * @param name 标签名字
     * @param value 标签值
     * @param x 画标签事x坐标
     * @param y 画标签事y坐标
     */
    public static final void drawLabelValue(Graphics d, String name, String value, int x, int y) {
        d.setColor(0x000000);
        // The clip width shrinks with x on both sides: x=10 gives 186.
        d.setClip(x, y, 208 - x - x - 2, 208);
        d.drawString(name + " " + value, x, y, Graphics.LEFT | Graphics.TOP);
        // The underline starts at the end of the name, so it runs under the space and the value
        // out to x=202.
        d.drawLine(x + ScreenUtil.font.stringWidth(name), y + ScreenUtil.fontHeight, 202, y + ScreenUtil.fontHeight);
        d.setClip(0, 0, 208, 208);
    }

    /**
     * 在d上描绘带下划线的text字串，自动换行。
     * @param d 显存
     * @param text 字符串
     * @param x, y 第一个字符绘制的位置。
     */
    public static final void drawWrappedText(Graphics d, String text, int x, int y) {
        String[] sa = null;
        d.setColor(0x336699);
        // Rounds 208 down to a whole number of font heights: a 15-px font gives 195.
        int xTmp = (208 / ScreenUtil.fontHeight) * ScreenUtil.fontHeight;
        sa = DialogBox.wrapText(text, ScreenUtil.font, xTmp, xTmp);
        for (int j = 0; j < sa.length; ++j) {
            d.drawString(sa[j], x, y, Graphics.LEFT | Graphics.TOP);
            // Each line is underlined to its own measured width, and y moves down one font height
            // per line.
            d.drawLine(x, y + ScreenUtil.fontHeight, x + ScreenUtil.font.stringWidth(sa[j]), y + ScreenUtil.fontHeight);
            y += ScreenUtil.fontHeight;
        }
    }

    /**
     * 绘制游戏背景。
     * @param t 绘图目标
     */
    public static final void drawBackground(Graphics t) {
        t.setColor(0x00FFFFFF);
        t.fillRect(0, 0, 208, 208);
        // Centres the splash: a 120-px-wide image is placed at x=44. splashImage must be set
        // first.
        t.drawImage(UiHelper.splashImage, (208 - splashImage.getWidth()) >> 1, (208 - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制按钮。
     * @param charg 绘制目标
     * @param text 按钮文本
     * @param x 左上坐标
     * @param y 
     * @param btnWidth 按钮的宽度
     * @param btnHeight 按钮的高度
     */
    public static final void drawButton(Graphics charg, String text, int x, int y, int btnWidth, int btnHeight) {
        charg.setColor(0xF3F3F3);
        charg.fillRoundRect(x, y, btnWidth, btnHeight, 8, 8);
        // Refilling only the top half in white over the gray fill gives a two-tone face.
        charg.setClip(x, y, btnWidth, btnHeight >> 1);
        charg.setColor(0xFFFFFF);
        charg.fillRoundRect(x, y, btnWidth, btnHeight, 8, 8);
        charg.setClip(x, y, 208, 208);
        charg.setColor(0xC4C4C4);
        charg.drawRoundRect(x, y, btnWidth - 1, btnHeight, 8, 8);
        charg.setColor(0x000000);
        charg.setClip(0, 0, 208, 208);

        // Vertical centring: height 24 with a 16-px font puts the text at y+4.
        charg.drawString(text, x + btnWidth / 2, y + ((btnHeight - ScreenUtil.fontHeight) >> 1), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * 绘制被选中边框。
     * @param t 绘图目标
     * @param x 左上坐标
     * @param y 
     * @param w 边框的长度、宽度
     * @param h
     */
    public static final void drawSelectionBorder(Graphics t, int x, int y, int w, int h) {
        t.setColor(0xFF0000);
        // MIDP round rects cover w+1 by h+1 pixels.
        t.drawRoundRect(x, y, w, h, 10, 10);
    }

    /**
     * 绘制检查框和后面的文本字符。
     * @param t 绘图目标
     * @param text 按钮文本
     * @param ok true,绘制选中状态；否则绘制未选中状态
     * @param x 左上坐标
     * @param y 
     * @param style 风格，一（0）或二（1）
     */
    public static final void drawCheckbox(Graphics t, String text, boolean ok, int x, int y, int style) {
        t.setColor(0x000000);
        // The icon is 26 px wide; the unchecked half (offset 13) is always drawn first, and the
        // checked half (offset 0) is drawn over it only when ok. Style 0 uses checkedIcon and any
        // other style uses uncheckedIcon. Minus binds tighter than >>, so rowHeight 20 gives an
        // offset of 3.
        drawClippedImage(x, y + (ScreenUtil.rowHeight-13 >> 1), 13, 13, style==0?checkedIcon:uncheckedIcon, 13, 0, t, true);
        if (ok) {
            drawClippedImage(x, y + (ScreenUtil.rowHeight-13 >> 1), 13, 13, style==0?checkedIcon:uncheckedIcon, 0, 0, t, true);
        }
        // Text starts 2 px after the 13-px icon, centred vertically in the row.
        t.drawString(text, x + 15,
                y + (ScreenUtil.rowHeight - ScreenUtil.fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 绘制标题。
     * @param t 绘图目标
     * @param text 按钮文本
     */
    public static final void drawHeader(Graphics t, String text) {
        t.setColor(0xFFA557);
        t.fillRoundRect(0, 2, 208, ScreenUtil.rowHeight, 8, 8);
        t.setColor(0xFFA557);
        t.fillRoundRect(0, 2, 208, ScreenUtil.rowHeight, 8, 8);
        Font oldFont = t.getFont();
        // The bold font is used only for the title; the caller's font is restored before the icon
        // is drawn.
        t.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        t.setColor(0x792801);
        t.drawString(text, 8, 5, Graphics.LEFT | Graphics.TOP);
        t.setFont(oldFont);
        // The icon's right edge sits 12 px left of the right edge; headerIcon must be set.
        t.drawImage(headerIcon, 208 - headerIcon.getWidth() - 12, 2, Graphics.LEFT | Graphics.TOP);
        t.setColor(0);
    }

    /**
     * 请小心使用。会破坏原有数据：每个字节加上tx的4倍，并交换首尾两个字节。
     * @param tmp 数据
     * @param tx 因子
     */
    public static final void scrambleBytes(byte[] tmp, int tx) {
        int i;
        for (i = 0; i < tmp.length; ++i) {
            // Byte arithmetic wraps: tx=1 turns {1,2,3} into {5,6,7}, and the swap then gives
            // {7,6,5}.
            tmp[i] += (tx <<2);
        }
        // The array must be non-empty; with one element the swap changes nothing.
        byte c = tmp[tmp.length - 1];
        tmp[tmp.length - 1] = tmp[0];
        tmp[0] = c;
    }

    /**
     * 绘制滚动箭头。
     * @param t 绘图目标
     * @param size 队列的长度
     * @param current 当前队列头的开始位置
     */
    public static final void drawScrollArrows(Graphics t, int size, int current) {
        if (size == 1) {
            return;
        }
        t.setColor(0xFF4A05);
        int ty = 208 - ScreenUtil.rowHeight + 1;
        // The up arrow is omitted only when current is 1 and below size; the down arrow below
        // shows when current is 1 or below size. For size 3: current 1 shows only down, 2 shows
        // both, 3 shows only up.
        if (current >= size || (current < size && current != 1)) {
            t.fillTriangle(104, ty, 104 - ( ScreenUtil.rowHeight >>1), ty + ( ScreenUtil.rowHeight >>1) - 2, 104 + (ScreenUtil.rowHeight >> 1), ty + (ScreenUtil.rowHeight >> 1) - 2);
        }
        // Moves to the bottom of the last row, where the down arrow's tip sits.
        ty = ty + ( ScreenUtil.rowHeight - 1);
        if (current == 1 || current < size) {
            t.fillTriangle(104, ty, 104 - ( ScreenUtil.rowHeight >> 1), ty - (ScreenUtil.rowHeight >> 1) + 2, 104 + ( ScreenUtil.rowHeight >> 1), ty - (ScreenUtil.rowHeight >> 1) + 2);
        }
        t.setColor(0x000000);
    }

    /**
     * 原样返回参数。
     * @param q 输入值
     */
    public static final int passThrough(int q) {
        return q;
    }

    /**
     * 如果当前连接为空，那么尝试建立连接，否则什么也不做。
     * 失败次数达到session.retryLimit时认为连接失败。
     * @return 返回True,连接成功；否则返回FALSE。
     */
    public static final boolean tryConnect() {
        boolean doAdd = false;

        // An existing connection counts as success, with no new attempt.
        if (UiHelper.connection != null) {
            return true;
        }
        UiHelper.connection = new Connection();
        UiHelper.connection.open((short) 1);
        // The direction of stepping is fixed once per attempt: up if the counter was 0, down
        // otherwise.
        doAdd = (0 == UiHelper.direction);
        while (!UiHelper.connection.awaitReply()) {
            ++resendCount;
            // With a limit of 3, the third failed wait gives up, and the counter is reset so the
            // next call starts fresh.
            if (resendCount >= UiHelper.session.retryLimit) {
                resendCount = 0;
                // The connection is closed and cleared before returning false, so the next call
                // opens a new one.
                UiHelper.connection.close(true);
                UiHelper.connection = null;
                return false;
            }
            if (doAdd) {
                ++UiHelper.direction;
            } else {
                --UiHelper.direction;
            }
        }
        resendCount = 0;
        pendingFlag = 0;
        // The retry limit comes from UiHelper.session, but these checks read world.session, which
        // is a separate field.
        if (UiHelper.world.canvas.autoPlay && null != UiHelper.world.session) {
            if (UiHelper.world.session.relogin) {
                // A pending relogin is only flagged here; otherwise autoPlay skips a turn at once.
                pendingFlag = 1;
            } else {
                UiHelper.world.canvas.skipTurn();
            }
        }
        if (null != UiHelper.world.session) {
            // Cleared after every successful connect, even when autoPlay is off.
            UiHelper.world.session.relogin = false;
        }
        return true;
    }
}
