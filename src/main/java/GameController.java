/**
 * 屏幕控制：状态切换、面板、标题画面、覆盖菜单与高分存档
 */
public final class GameController {

    /**
     * Record store that keeps the high-score table.
     */
    public static final String SCORE_STORE = "scores";

    public GameEngine2 game;
    public int state;
    /**
     * True while the round is held by a menu or the end screens.
     */
    public boolean focusLocked;
    /**
     * True while the overlay menu is open.
     */
    public boolean overlayMode;
    /**
     * Index 1 is the title picture.
     */
    public ImageSprite[] sprites = new ImageSprite[2];

    public GameController(GameEngine2 game) {
        this.game = game;
        final GameEngine engine = game.engine;
        engine.screen = this;
        engine.initScores();
        // Same layout as saveData: the values, then 8 chars per name.
        if (engine.loadRecord(GameController.SCORE_STORE)) {
            for (int i = 0; i < engine.scoreRows; ++i) {
                engine.scoreValues[i] = engine.readVarInt();
            }
            for (int i = 0; i < engine.scoreRows; ++i) {
                for (int j = 0; j < 8; ++j) {
                    engine.scoreNames[i][j] = (char) engine.readByte();
                }
            }
        }
        // The round's arrays must exist before the first runFrame, even for "continue".
        game.resetAll();
    }

    /**
     * 状态切换
     */
    public final void changeState(int newState, boolean transition) {
        this.game.engine.changeState(newState, transition);
    }

    /**
     * 绘制面板（填充并描边）
     */
    public final void drawPanelBox(int x, int y, int w, int h) {
        GameEngine.setDrawColor(4266771);
        GameEngine.fillRectClipped(x, y, w, h);
        GameEngine.setDrawColor(16777215);
        GameEngine.drawRectOutline(x, y, w, h);
    }

    /**
     * 重绘菜单框
     */
    public final void paintContent() {
        final GameEngine engine = this.game.engine;
        this.drawPanelBox(engine.boxX, engine.boxY, engine.boxW, engine.boxH);
    }

    /**
     * 清屏后绘制当前状态的框与页脚
     */
    public final void drawStateOverlay() {
        final GameEngine engine = this.game.engine;
        GameEngine.setDrawColor(0);
        GameEngine.fillRectClipped(0, 0, engine.width, engine.height);
        engine.layoutForState(this.state);
        engine.drawFooter();
    }

    /**
     * 绘制标题画面
     */
    public final void drawLogo() {
        // GameEngine2.ensureImages may have released the picture.
        if (this.sprites[1] == null) {
            this.sprites[1] = new ImageSprite("/t");
        }
        this.sprites[1].draw(0, 0, 0);
    }

    /**
     * 打开覆盖菜单
     */
    public final void openOverlay() {
        this.game.engine.initOverlayMenu();
    }

    /**
     * 覆盖菜单的一帧
     */
    public final void updateOverlay() {
        this.game.engine.handlePendingAction();
    }

    /**
     * 保存高分表
     */
    public final void saveData() {
        final GameEngine engine = this.game.engine;
        engine.beginWrite(GameController.SCORE_STORE);
        for (int i = 0; i < engine.scoreRows; ++i) {
            engine.writeVarInt(engine.scoreValues[i]);
        }
        for (int i = 0; i < engine.scoreRows; ++i) {
            for (int j = 0; j < 8; ++j) {
                engine.writeByte((byte) engine.scoreNames[i][j]);
            }
        }
        engine.saveRecord();
    }
}
