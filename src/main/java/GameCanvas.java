/*
 * Presents the engine's off-screen buffer on a full-screen canvas at offsetX, offsetY, and hands
 * each key press and release to the engine's pending-key calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布：显示离屏图像并转发按键
 */
public final class GameCanvas extends Canvas {

    // 屏幕尺寸与逻辑区域偏移，由GameEngine.layoutCenter设置
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    /**
     * Frames left in which paint clears the whole screen, so the letterbox is blank.
     */
    public static int startupFrames;

    public GameEngine engine;
    public Image buffer;

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        // Each paint spends one startup frame blacking out the whole canvas first, so the area
        // around the smaller buffer starts blank.
        if (GameCanvas.startupFrames > 0) {
            --GameCanvas.startupFrames;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        g.drawImage(this.buffer, GameCanvas.offsetX, GameCanvas.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int keyCode) {
        this.engine.setPendingKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        this.engine.clearPendingKey(keyCode);
    }
}
