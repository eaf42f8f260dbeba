/*
 * Runs the MIDlet on one worker thread. The first startApp builds the canvas, the game and the
 * off-screen buffer, then starts that thread, whose run loop steps loading with a progress bar and
 * afterwards runs one frame per pass until exit. Later startApp calls only resume the engine, and
 * pauseApp and destroyApp only change state the loop reads, so the game's frame work stays on the
 * worker thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet入口：创建画布与引擎，运行帧循环
 */
public final class MainClass extends MIDlet implements Runnable {

    public GameCanvas canvas;
    public GameEngine2 game;
    /**
     * Cleared by destroyApp to end the loop.
     */
    public boolean running;

    protected final void startApp() {
        // A later startApp, after pauseApp, finds the game already built and only resumes it.
        if (this.game != null) {
            this.game.engine.resume();
            return;
        }
        // GameEngine2's constructor lays out the screen from the canvas size, so that is read
        // first.
        this.canvas = new GameCanvas();
        GameCanvas.screenWidth = this.canvas.getWidth();
        GameCanvas.screenHeight = this.canvas.getHeight();
        this.game = new GameEngine2();
        this.game.midlet = this;
        this.canvas.engine = this.game.engine;
        // The buffer has the engine's logical size, not the screen's; paint places it at the
        // canvas offsets.
        this.canvas.buffer = Image.createImage(this.game.engine.width, this.game.engine.height);
        GameEngine.graphics = this.canvas.buffer.getGraphics();
        Display.getDisplay(this).setCurrent(this.canvas);
        this.running = true;
        new Thread(this).start();
    }

    protected final void pauseApp() {
        this.game.engine.pause();
    }

    protected final void destroyApp(boolean unconditional) {
        this.running = false;
    }

    /**
     * 帧循环：先加载（带进度条），再逐帧运行回合或状态机
     */
    public final void run() {
        final GameEngine engine = this.game.engine;
        while (!this.game.advanceLoad()) {
            engine.drawProgress(false);
            this.showFrame();
        }
        engine.drawProgress(true);
        final GameController controller = this.game.controller;
        controller.changeState(0, true);
        for (;;) {
            // While the host has the MIDlet paused no frame runs; resume() clears the flag.
            if (engine.paused) {
                // Checking running here lets destroyApp end a paused loop, which would otherwise
                // keep sleeping until a resume.
                if (!this.running) {
                    break;
                }
                try {
                    Thread.sleep(50L);
                }
                catch (InterruptedException ex) {}
                continue;
            }
            engine.updateFrameTimer();
            engine.decodeKeys();
            // State -1 with no overlay open is a round in play, which gets its own frame plus a
            // status redraw when marked dirty; every other case goes through the state machine.
            if (controller.state == -1 && !controller.overlayMode) {
                this.game.runFrame();
                if (GameEngine2.dirty) {
                    this.game.drawStatus();
                }
            }
            else {
                engine.tickState();
            }
            // Once destroyApp has run, or state 8 has called notifyDestroyed, the display is gone.
            if (!this.running || controller.state == 8) {
                break;
            }
            this.showFrame();
        }
    }

    public final void showFrame() {
        this.canvas.repaint();
        this.canvas.serviceRepaints();
    }
}
