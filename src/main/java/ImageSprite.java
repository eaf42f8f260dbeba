/*
 * Wraps one lcdui Image, loaded from a PNG resource or given already decoded, and draws it through
 * the static GameEngine.graphics, which MainClass points at the canvas buffer.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 图片精灵：包装一张lcdui图片
 */
public final class ImageSprite {

    public Image image;

    /**
     * 从PNG资源加载
     */
    public ImageSprite(String path) {
        try {
            this.image = Image.createImage(path);
        }
        catch (IOException ex) {
            // Turns a failed load into an unchecked exception carrying the path.
            throw new RuntimeException("cannot load " + path);
        }
    }

    /**
     * 包装已解码的图片
     */
    public ImageSprite(Image image) {
        this.image = image;
    }

    /**
     * 在GameEngine.graphics上绘制（anchor同MIDP Graphics锚点）
     */
    public final void draw(int x, int y, int anchor) {
        GameEngine.graphics.drawImage(this.image, x, y, anchor);
    }

    public final int getWidth() {
        return this.image.getWidth();
    }
}
