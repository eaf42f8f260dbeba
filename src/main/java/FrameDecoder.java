import javax.microedition.lcdui.Image;

/**
 * 资源解码：文本表与带调色板的图片包
 */
public final class FrameDecoder {

    public GameEngine engine;
    public byte[] data;
    /**
     * Read cursor of nextFrame; the frames of a pack follow each other from here.
     */
    public int pos;
    /**
     * Text table: the offset of each row's length byte, by column and row.
     */
    public int[][] rowOffsets;
    /**
     * The last row read by readRow, 0-terminated.
     */
    public char[] rowBuffer = new char[128];
    public int[] palette;
    /**
     * False makes palette entry 0 transparent.
     */
    public boolean opaque;

    public FrameDecoder(GameEngine engine) {
        this.engine = engine;
    }

    /**
     * 读取资源数据
     */
    public final void loadData(String path) {
        this.data = this.engine.readResourceBytes(path);
        this.pos = 0;
    }

    /**
     * 建立文本表索引
     */
    public final void parseHeader() {
        // Layout: column count, then each column's row count, then every row of column 0, of
        // column 1 and so on, each as a length byte and that many chars.
        int p = 0;
        final int columns = this.data[p++] & 0xFF;
        this.rowOffsets = new int[columns][];
        for (int c = 0; c < columns; ++c) {
            this.rowOffsets[c] = new int[this.data[p++] & 0xFF];
        }
        for (int c = 0; c < columns; ++c) {
            for (int r = 0; r < this.rowOffsets[c].length; ++r) {
                this.rowOffsets[c][r] = p;
                p += 1 + (this.data[p] & 0xFF);
            }
        }
    }

    /**
     * 读取一行文本到rowBuffer（以0结尾）
     */
    public final void readRow(int row, int column) {
        int p = this.rowOffsets[column][row];
        final int length = this.data[p++] & 0xFF;
        for (int i = 0; i < length; ++i) {
            this.rowBuffer[i] = (char) (this.data[p + i] & 0xFF);
        }
        this.rowBuffer[length] = 0;
    }

    /**
     * 加载图片包及其调色板
     */
    public final void loadWithPalette(String path, boolean opaque) {
        // Layout: palette size, then 3 bytes (red, green, blue) per entry; the frames follow.
        this.loadData(path);
        this.opaque = opaque;
        final int colours = this.data[this.pos++] & 0xFF;
        this.palette = new int[colours];
        for (int i = 0; i < colours; ++i) {
            this.palette[i] = 0xFF000000 | (this.data[this.pos] & 0xFF) << 16 | (this.data[this.pos + 1] & 0xFF) << 8 | this.data[this.pos + 2] & 0xFF;
            this.pos += 3;
        }
        if (!opaque) {
            this.palette[0] = 0;
        }
    }

    /**
     * 解码下一帧
     */
    public final ImageSprite nextFrame() {
        // A frame is its width, its height, then one palette index per pixel, row by row.
        final int w = this.data[this.pos++] & 0xFF;
        final int h = this.data[this.pos++] & 0xFF;
        final int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; ++i) {
            rgb[i] = this.palette[this.data[this.pos++] & 0xFF];
        }
        return new ImageSprite(Image.createRGBImage(rgb, w, h, !this.opaque));
    }

    /**
     * 解码帧到array[first..last]（含两端）
     */
    public final void readFrames(ImageSprite[] array, int first, int last) {
        for (int i = first; i <= last; ++i) {
            array[i] = this.nextFrame();
        }
    }
}
