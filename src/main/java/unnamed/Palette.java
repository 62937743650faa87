package unnamed;

/** 界面颜色。 */
public final class Palette {
    /** 背景色，切分图片时填充透明像素。 */
    public static int backgroundColor = 0xFFFFFF;
}
