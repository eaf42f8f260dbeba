/*
 * Runs a small MIDP game's shared machinery: static drawing helpers on one Graphics, a byte buffer
 * saved to and loaded from a RecordStore, key decoding into action codes, a table-driven random
 * picker, a frame timer, MMAPI sound, bitmap-font text and a numbered state machine for the title
 * menu, text pages, score table, name entry and overlay menu. Each frame, decodeKeys turns pending
 * keys into primaryAction and secondaryAction. tickState then dispatches on screen.state, and that
 * state's update method draws incrementally and reads those actions. changeState sets up layout
 * and menu items for a state, diverting first to a sound prompt and optionally through a wipe.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 游戏引擎：绘图、存档、按键、音效、文本与菜单
 */
public final class GameEngine {
    
    // 全局变量
    public static Graphics graphics;
    /**
     * Walked cyclically by pickRandom starting after randIndex; entries above the current limit
     * are skipped.
     */
    public static final byte[] randomTable = { 41, 67, 34, 0, 69, 24, 78, 58, 62, 64, 5, 45, 81, 27, 61, 91, 95, 42, 36, 4, 2, 53, 92, 82, 21, 16, 18, 47, 26, 71, 38, 12, 99, 35, 94, 3, 11, 22, 33, 73, 68, 44, 57, 37, 59, 23, 29, 90, 88, 6, 40, 48, 46, 70, 50, 1, 93, 84, 54, 56, 66, 76, 31, 8, 39, 15, 30, 77, 86, 72, 97, 55, 74, 52, 7, 87, 83, 9, 13, 10, 20, 96, 28, 17, 14, 51, 49, 19, 98, 89, 85, 43, 80, 79, 75, 32, 25, 60, 63, 65 };
    
    // 构造函数
    public GameEngine(GameEngine2 game) {
        // Keeps the owning game for later calls such as the MIDlet property lookup in updateText;
        // the gc call is only a request to the VM.
        this.game = game;
        Runtime.getRuntime().gc();
        this.initialized = false;
    }
    
    /**
     * 设置绘制颜色
     */
    public static final void setDrawColor(int color) {
        graphics.setColor(color);
    }
    
    /**
     * 填充矩形（宽或高小于1时跳过）
     */
    public static final void fillRectClipped(int x, int y, int w, int h) {
        // Non-positive sizes are dropped here, so callers may pass computed widths, such as a
        // progress bar of 0, without drawing anything.
        if (w < 1 || h < 1) {
            return;
        }
        graphics.fillRect(x, y, w, h);
    }
    
    /**
     * 画矩形边框
     */
    public static final void drawRectOutline(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }
    
    /**
     * 将矩形限制在屏幕内后设置裁剪区域
     */
    public final void clampClip(int x, int y, int w, int h) {
        // mx and my hold the negative overshoot so the size shrinks by the part cut off: x = -10,
        // w = 50 becomes x = 0, w = 40.
        int mx = 0;
        int my = 0;
        
        if (x < 0) {
            mx = x;
            x = 0;
            w += mx;
        }
        if (x > this.width) {
            w = 0;
        }
        
        // A rectangle running past the right edge is cut back: with width 240, x = 230 and w = 30
        // give w = 10.
        if (x + w > this.width) {
            w = this.width - x;
        }
        if (y < 0) {
            my = y;
            y = 0;
            h += my;
        }
        if (y > this.height) {
            h = 0;
        }
        
        if (y + h > this.height) {
            h = this.height - y;
        }
        // Graphics.setClip replaces the current clip outright rather than intersecting with it.
        GameEngine.setClipRect(x, y, w, h);
    }
    
    /**
     * 设置裁剪矩形
     */
    public static final void setClipRect(int x, int y, int w, int h) {
        GameEngine.graphics.setClip(x, y, w, h);
    }
    
    /**
     * 裁剪到矩形
     */
    public static final void clipToRect(int x, int y, int w, int h) {
        // clipRect intersects with the current Graphics clip, so drawGlyph calls it after
        // setClipRect to confine a glyph cell to the text window.
        GameEngine.graphics.clipRect(x, y, w, h);
    }
    
    /**
     * 限制数值范围
     */
    public final int clamp(int value, int min, int max) {
        // Example: clamp(249, 70, 90) returns 90, as used by layoutOption for a box height.
        int result = value;
        if (value < min) {
            result = min;
        }
        else if (value > max) {
            result = max;
        }
        return result;
    }
    
    /**
     * 暂停游戏
     */
    public final void pause() {
        // Only the flag changes here; resume later sets dirty, which tickState and
        // checkOverlayRequest react to.
        if (!this.paused) {
            this.paused = true;
        }
    }
    
    /**
     * 恢复游戏
     */
    public final void resume() {
        // Setting dirty makes the next tickState rebuild the current state and lets
        // checkOverlayRequest open the overlay menu.
        if (this.paused) {
            this.paused = false;
            this.dirty = true;
        }
    }
    
    /**
     * 从char数组读取C风格字符串
     */
    public final String readCString(char[] chars) {
        // Scans for the first 0 char and returns the chars before it; the array must contain a 0,
        // since indexing past its end throws.
        String result = null;
        int i = 0;
        while (i >= 0) {
            if (chars[i] == 0) {
                result = new String(chars, 0, i);
                break;
            }
            i++;
        }
        return result;
    }
    
    /**
     * 屏幕居中布局
     */
    public final void layoutCenter() {
        // Centres the logical area, capped at 240x320 by layoutScreen, on the real screen: a
        // 360x640 screen gives offsetX 60 and offsetY 160, and a screen no larger than the cap
        // gives 0.
        GameCanvas.startupFrames = 5;
        GameCanvas.offsetX = (GameCanvas.screenWidth - this.width) / 2;
        GameCanvas.offsetY = (GameCanvas.screenHeight - this.height) / 2;
        // One thirteenth of the height, 24 for a 320-high area.
        this.rowUnit = this.height / 13;
        // The title menu is centred in the panel: titleY sits 9 px above its middle, and each of
        // three rows gets a third of the panel height, 25 px for the 75 px panel.
        this.titleX = this.panelX + this.panelWidth / 2;
        this.titleY = this.panelY + this.panelHeight / 2 - 9;
        this.titleRowHeight = this.panelHeight / 3;
    }
    
    /**
     * 屏幕布局设置
     */
    public final void layoutScreen() {
        // The logical area takes the screen size but never exceeds 240 wide or 320 high; every
        // other layout value below derives from these two.
        this.width = GameCanvas.screenWidth;
        this.height = GameCanvas.screenHeight;
        
        if (this.width > 240) {
            this.width = 240;
        }
        
        if (this.height > 320) {
            this.height = 320;
        }
        
        this.headerHeight = 30;
        this.listTop = 0;
        this.topOffset = 0;
        this.contentWidth = this.width;
        this.contentBottom = this.height - this.headerHeight;
        this.scrollStart = 0;
        this.scrollEnd = this.height - this.headerHeight;
        this.listRight = this.width;
        this.animating = false;
        this.panelWidth = this.width;
        this.panelX = 0;
        this.panelHeight = 75;
        // panelY keeps the title panel at 203 on a 320-high area and moves it up by half the
        // missing height otherwise: height 208 gives 203 - 56 = 147. offsetY is the same shift as
        // a negative number, -56.
        this.panelY = 203 - (320 - this.height) / 2;
        this.offsetY = (this.height - 320) / 2;
        // Called last because layoutCenter reads width, height and the panel values just set.
        this.layoutCenter();
    }
    
    /**
     * 开始写入缓冲区
     */
    public final void beginWrite(String sectionData) {
        // Starts a new record image of 256 bytes with the cursor at 0; sectionData becomes the
        // record store name used by saveRecord, so this must run before any write.
        this.bufferSize = 256;
        this.buffer = new byte[this.bufferSize];
        this.writePos = 0;
        this.recordName = sectionData;
    }
    
    /**
     * 确保缓冲区容量
     */
    public final void ensureCapacity(int n) {
        // Grows to exactly writePos + n, not by doubling, copying the old bytes: with bufferSize
        // 256 and writePos 255, ensureCapacity(4) makes a 259-byte buffer.
        if (this.writePos + n <= this.bufferSize) {
            return;
        }
        byte[] newBuffer = new byte[this.writePos + n];
        for (int i = 0; i < this.bufferSize; i++) {
            newBuffer[i] = this.buffer[i];
        }
        this.bufferSize = this.writePos + n;
        this.buffer = newBuffer;
    }
    
    /**
     * 写字节
     */
    public final void writeByte(byte b) {
        this.ensureCapacity(1);
        this.buffer[this.writePos] = b;
        ++this.writePos;
    }
    
    /**
     * 写变长整数
     */
    public final void writeVarInt(int n) {
        // Stores n as four 7-bit groups, low group first, always four bytes, so only the low 28
        // bits survive: 300 is written as 44, 2, 0, 0. Reserving four bytes up front turns the
        // four growth checks in writeByte into no-ops.
        this.ensureCapacity(4);
        this.writeByte((byte)(n & 0x7F));
        this.writeByte((byte)(n >> 7 & 0x7F));
        this.writeByte((byte)(n >> 14 & 0x7F));
        this.writeByte((byte)(n >> 21 & 0x7F));
    }
    
    /**
     * 保存持久化数据
     */
    public final boolean saveRecord() {
        // Writes the whole buffer of bufferSize bytes, including any zero tail past writePos, as
        // record 1: the first save adds it and later saves overwrite it.
        this.recordStore = null;
        try {
            this.recordStore = RecordStore.openRecordStore(this.recordName, true);
            final int n = this.recordStore.getNumRecords();
            if (n == 0) {
                this.recordStore.addRecord(this.buffer, 0, this.bufferSize);
            }
            else {
                this.recordStore.setRecord(1, this.buffer, 0, this.bufferSize);
            }
            this.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            // The buffer is dropped on both failure and success, so beginWrite is needed again
            // before the next save.
            this.buffer = null;
            if (this.recordStore != null) {
                try {
                    this.recordStore.closeRecordStore();
                }
                catch (RecordStoreException ex2) {
                }
            }
            return false;
        }
        this.buffer = null;
        return true;
    }
    
    /**
     * 读取持久化数据
     */
    public final boolean loadRecord(String sectionData) {
        // writePos is reset because readByte and readVarInt use it as the read cursor. Opening
        // without createIfNecessary makes a missing store throw, which returns false.
        this.writePos = 0;
        this.recordStore = null;
        try {
            this.recordStore = RecordStore.openRecordStore(sectionData, false);
            if (this.recordStore == null) {
                return false;
            }
            // Only record 1 is read, matching what saveRecord writes; the buffer takes the stored
            // length.
            this.buffer = this.recordStore.getRecord(1);
            this.recordStore.closeRecordStore();
            return true;
        }
        catch (RecordStoreException ex) {
            if (this.recordStore != null) {
                try {
                    this.recordStore.closeRecordStore();
                }
                catch (RecordStoreException ex2) {
                }
            }
            return false;
        }
    }
    
    /**
     * 读字节
     */
    public final byte readByte() {
        // Shares writePos with the write side, so reads must follow loadRecord and mirror the
        // order of the writes.
        final byte b = this.buffer[this.writePos];
        ++this.writePos;
        return b;
    }
    
    /**
     * 读变长整数
     */
    public final int readVarInt() {
        // Rebuilds the value from four bytes weighted 1, 128, 16384 and 2097152: bytes 44, 2, 0, 0
        // give 44 + 256 = 300. Each stored byte is 0..127, so the result is never negative.
        final int n = this.buffer[this.writePos];
        ++this.writePos;
        final int n2 = n + (this.buffer[this.writePos] << 7);
        ++this.writePos;
        final int n3 = n2 + (this.buffer[this.writePos] << 14);
        ++this.writePos;
        final int n4 = n3 + (this.buffer[this.writePos] << 21);
        ++this.writePos;
        return n4;
    }
    
    /**
     * 清空缓冲区
     */
    public final void clearBuffer() {
        // Releases the record bytes once reading is done; writePos is left as it is.
        this.buffer = null;
    }
    
    /**
     * 按键事件处理 - 设置待处理的按键
     */
    public final void setPendingKey(int key) {
        // The key is recorded both as held and as a one-shot press, each narrowed to a byte;
        // decodeKeys picks up both on the next frame, so a press shorter than a frame is still
        // seen.
        this.pendingKey = (byte)key;
        this.pendingPress = (byte)key;
    }
    
    /**
     * 标记按键事件（清除待处理按键）
     */
    public final void clearPendingKey(int key) {
        // Clears only the held key; pendingPress still carries the press into the next
        // decodeKeys.
        this.pendingKey = 0;
    }
    
    /**
     * 解码按键事件
     */
    public final void decodeKeys() {
        // lastKey is the held key. lastPress is a one-shot press: it is cleared here, so each
        // press is seen by exactly one frame.
        this.lastKey = this.pendingKey;
        this.lastPress = this.pendingPress;
        this.pendingPress = 0;
        // With keys disabled, both are zeroed, so every action decodes to 0 for this frame and the
        // press is still consumed.
        if (!this.keysEnabled) {
            this.lastPress = 0;
            this.lastKey = 0;
        }
        // Action codes as used elsewhere: 3 and 4 move the menu cursor up and down, 5 confirms, 6
        // exits or opens the overlay.
        this.primaryAction = 0;
        this.secondaryAction = 0;
        // Later matches overwrite earlier ones.
        if (this.lastKey == Canvas.KEY_NUM5 || this.lastKey == -6 || this.lastKey == -5) {
            this.primaryAction = 5;
        }
        if (this.lastKey == -7) {
            this.primaryAction = 6;
        }
        if (this.lastKey == Canvas.KEY_NUM4 || this.lastKey == -3) {
            this.primaryAction = 1;
        }
        if (this.lastKey == Canvas.KEY_NUM6 || this.lastKey == -4) {
            this.primaryAction = 2;
        }
        if (this.lastKey == Canvas.KEY_NUM2 || this.lastKey == -1) {
            this.primaryAction = 3;
        }
        if (this.lastKey == Canvas.KEY_NUM8 || this.lastKey == -2) {
            this.primaryAction = 4;
        }
        // secondaryAction comes from the one-shot press and is what menus and text pages read, so
        // holding a key moves a cursor only once. It also maps KEY_NUM7 to 7 and key -8 to 8,
        // which the held mapping lacks.
        if (this.lastPress == Canvas.KEY_NUM5 || this.lastPress == -6 || this.lastPress == -5) {
            this.secondaryAction = 5;
        }
        if (this.lastPress == Canvas.KEY_NUM4 || this.lastPress == -3) {
            this.secondaryAction = 1;
        }
        if (this.lastPress == Canvas.KEY_NUM6 || this.lastPress == -4) {
            this.secondaryAction = 2;
        }
        if (this.lastPress == Canvas.KEY_NUM2 || this.lastPress == -1) {
            this.secondaryAction = 3;
        }
        if (this.lastPress == Canvas.KEY_NUM8 || this.lastPress == -2) {
            this.secondaryAction = 4;
        }
        if (this.lastPress == -7) {
            this.secondaryAction = 6;
        }
        if (this.lastPress == Canvas.KEY_NUM7) {
            this.secondaryAction = 7;
        }
        if (this.lastPress == -8) {
            this.secondaryAction = 8;
        }
    }
    
    /**
     * 随机数生成
     */
    public final int pickRandom(int n) {
        // Returns a value in 0..n-1, or 0 for n <= 0. i is the smallest count with n * i >= 100: n
        // = 30 gives i = 4 and a limit of 120.
        if (n <= 0) {
            return 0;
        }
        int i = 1;
        while (n * i < 100) {
            ++i;
        }
        // randIndex persists across calls and advances at least once per call, wrapping at 100;
        // entries above the limit n * i are passed over before the remainder by n is taken.
        ++this.randIndex;
        this.randIndex %= 100;
        while (GameEngine.randomTable[this.randIndex] > n * i) {
            ++this.randIndex;
            this.randIndex %= 100;
        }
        return GameEngine.randomTable[this.randIndex] % n;
    }
    
    /**
     * 帧率计时器 - 更新时间
     */
    public final void updateFrameTimer() {
        // If more than one interval has passed, frameDelta is the real gap and the anchor jumps to
        // now, so a slow frame is not followed by a burst of catch-up frames.
        long currentTimeMillis = System.currentTimeMillis();
        final long frameIntervalMs = this.frameIntervalMs;
        if (currentTimeMillis > this.lastFrameTime + frameIntervalMs) {
            this.frameDelta = (int)(currentTimeMillis - this.lastFrameTime);
            this.lastFrameTime = currentTimeMillis;
            return;
        }
        // A clock that went backwards re-anchors to now.
        if (currentTimeMillis < this.lastFrameTime) {
            this.lastFrameTime = currentTimeMillis;
        }
        // Otherwise it sleeps out the rest of the interval and advances the anchor by exactly one
        // interval, keeping a steady cadence: with interval 50, anchor 1000 and now 1030, it
        // sleeps 20 ms, frameDelta is about 50 and the anchor becomes 1050.
        if (currentTimeMillis < this.lastFrameTime + frameIntervalMs) {
            try {
                Thread.sleep(this.lastFrameTime + frameIntervalMs - currentTimeMillis);
            }
            catch (Exception ex) {}
            currentTimeMillis = System.currentTimeMillis();
        }
        this.frameDelta = (int)(currentTimeMillis - this.lastFrameTime);
        this.lastFrameTime += frameIntervalMs;
    }
    
    /**
     * 设置帧间隔时间
     */
    public final void setFrameInterval(int n) {
        // Uses n for this one wait only; later frames go back to 50 ms until a state sets
        // frameIntervalMs again.
        this.frameIntervalMs = n;
        this.updateFrameTimer();
        this.frameIntervalMs = 50L;
    }
    
    /**
     * 从资源文件读取字节数据（按0x7F异或解码）
     */
    public final byte[] readResourceBytes(String s) {
        // The first three bytes give the payload length weighted 1, 128 and 16384, so 10, 1, 0
        // means 138 bytes; each payload byte is then XORed with 127. Read errors are ignored, and
        // a byte whose read failed stays 0.
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
        int i = 0;
        int n = 0;
        try {
            i = (byte) resourceAsStream.read();
            i += resourceAsStream.read() << 7;
            i += resourceAsStream.read() << 14;
        }
        catch (IOException ex) {}
        final byte[] array = new byte[i];
        for (int j = 0; j < i; ++j) {
            try {
                n = resourceAsStream.read();
                array[j] = (byte)n;
                array[j] ^= 127;
            }
            catch (IOException ex2) {}
        }
        try {
            resourceAsStream.close();
        }
        catch (IOException ex3) {}
        return array;
    }
    
    /**
     * 从资源加载音效标志
     */
    public final void loadSoundFlags(String s) {
        // The decoded data holds the sound count in its first byte, followed by one flag per
        // sound; playSound skips flag 0 and creates a WAV player for flag 1 and an AMR player for
        // flag 4. Loading also turns sound on.
        final FrameDecoder decoder = new FrameDecoder(this);
        decoder.loadData(s);
        // 读取音效数
        this.soundCount = decoder.data[0];
        this.soundFlags = new byte[this.soundCount];
        for (int i = 0; i < this.soundCount; ++i) {
            this.soundFlags[i] = decoder.data[1 + i];
        }
        this.soundEnabled = true;
    }
    
    /**
     * 播放音效
     */
    public final void playSound(int index, int loopCount, boolean restart) {
        if (!this.soundEnabled) {
            return;
        }
        if (this.soundFlags[index] == 0) {
            return;
        }
        if (index >= this.soundCount) {
            return;
        }
        // Replaying the sound that already has a player reuses it with stop and start, ignoring
        // state errors.
        if (index == this.currentSound && this.soundPlayer != null) {
            try {
                this.soundPlayer.stop();
                this.soundPlayer.start();
            }
            catch (IllegalStateException ex) {
                return;
            }
            catch (MediaException ex2) {
                return;
            }
            return;
        }
        // A different sound closes the previous player first, so at most one player is open at a
        // time.
        if (this.currentSound >= 0 && this.soundPlayer != null) {
            this.soundPlayer.close();
            this.soundPlayer = null;
        }
        // currentSound is set before loading, so stopSound and the reuse check refer to this index
        // even if loading fails.
        this.currentSound = index;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/sound_" + this.currentSound + ".snd");
            if (resourceAsStream != null) {
                // The flag picks the content type passed to Manager.createPlayer; the player is
                // then stepped through the MMAPI states, with volume raised to 100 where a
                // VolumeControl is offered.
                switch (this.soundFlags[this.currentSound]) {
                    case 1: {
                        this.soundPlayer = Manager.createPlayer(resourceAsStream, "audio/x-wav");
                        break;
                    }
                    case 4: {
                        this.soundPlayer = Manager.createPlayer(resourceAsStream, "audio/amr");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.soundPlayer.realize();
                final VolumeControl volumeControl;
                if ((volumeControl = (VolumeControl)this.soundPlayer.getControl("VolumeControl")) != null) {
                    volumeControl.setLevel(100);
                }
                this.soundPlayer.prefetch();
                this.soundPlayer.setLoopCount(this.loopCount);
                this.soundPlayer.start();
            }
        }
        catch (MediaException ex3) {
            return;
        }
        catch (IOException ex4) {
            return;
        }
    }
    
    /**
     * 停止音效
     */
    public final void stopSound() {
        // currentSound = -1 means no player is open; a sound whose player could not be made has
        // none either.
        if (this.currentSound == -1 || this.soundPlayer == null) {
            return;
        }
        // close releases the player; resetting currentSound makes the next playSound create a
        // fresh one instead of reusing or closing it again.
        this.soundPlayer.close();
        this.currentSound = -1;
    }
    
    /**
     * 初始化缓冲区
     */
    public final void initBuffers() {
        // lineBuf receives formatted numbers from formatInt and digitBuf their reversed chars; the
        // text window is reset to the whole logical area, so width and height from layoutScreen
        // must already be set.
        this.lineBuf = new char[128];
        this.digitBuf = new char[16];
        this.setClip(0, 0, this.width, this.height);
    }
    
    /**
     * 设置字形表
     */
    public final void setGlyphTable(ImageSprite glyphSprite, byte[] glyphData, int lineHeightParam, int baseChar, int offsetParam, int spacingParam) {
        // glyphTable holds three bytes per glyph, indexed from glyphBase: the glyph's x and y in
        // the sheet image and its width. glyphOffset is added to char codes below 10 before
        // lookup.
        this.lineHeight = (byte)lineHeightParam;
        this.glyphImage = glyphSprite;
        this.glyphTable = glyphData;
        this.glyphBase = (byte)baseChar;
        this.glyphOffset = offsetParam;
        this.glyphSpacing = (byte)spacingParam;
    }
    
    /**
     * 读取字形表
     */
    public final int readGlyphTable(ImageSprite image, FrameDecoder textBuf, int pos) {
        // The header is five bytes: glyph count, line height, spacing, first char code and code
        // offset, followed by count * 3 table bytes. The returned position is just past the table,
        // so the caller can keep reading from there.
        byte count = textBuf.data[pos];
        ++pos;
        byte height = textBuf.data[pos];
        ++pos;
        byte spacing = textBuf.data[pos];
        ++pos;
        byte baseChar = textBuf.data[pos];
        ++pos;
        int offset = textBuf.data[pos];
        ++pos;
        // Java bytes are signed, so values 128..255 come back negative; this restores them: -56
        // becomes 72 + 128 = 200.
        if (offset < 0) {
            offset = (offset & 0x7F) + 128;
        }
        final byte[] array = new byte[count * 3];
        for (int i = 0; i < count * 3; ++i) {
            array[i] = textBuf.data[pos];
            ++pos;
        }
        this.setGlyphTable(image, array, height, baseChar, offset, spacing);
        return pos;
    }
    
    /**
     * 绘制单个字符
     */
    public final int drawGlyph(char c, int x, int y) {
        // '^' draws nothing and makes the next char use the glyph 63 entries later; measureString
        // applies the same shift.
        if (c == '^') {
            this.shiftNext = true;
            return 0;
        }
        if (c < 10) {
            // 小于'\n'的字符：按字形偏移取字形，与上一个字形居中对齐绘制
            c = (char)(c + this.glyphOffset);
            final int n = c - this.glyphBase;
            int n2 = this.glyphTable[n * 3 + 1];
            if (n2 < 0) {
                n2 = (n2 & 0x7F) + 128;
            }
            // The glyph is centred on the previous glyph's cell: with x = 50, previous advance 8,
            // width 4 and spacing 1, it is drawn from 50 - 6 - 1 = 43. It returns 0, so the pen
            // does not move.
            final int n3 = x - (this.lastGlyphAdv + this.glyphTable[n * 3 + 2]) / 2;
            final int n4 = n3 - this.glyphSpacing;
            // Each glyph is drawn by clipping to its cell, intersected with the text window, and
            // drawing the whole sheet offset so the glyph lands in the cell. The clip is then
            // reset to the full logical area, replacing any clip the caller had.
            GameEngine.setClipRect(n4, y, this.glyphTable[n * 3 + 2], this.lineHeight);
            GameEngine.clipToRect(this.clipLeft, this.clipTop, this.clipWidth, this.clipHeight);
            this.glyphImage.draw(n4 - this.glyphTable[n * 3], y - n2, 0);
            GameEngine.setClipRect(0, 0, this.width, this.height);
            return 0;
        }
        // 普通字符
        if (!this.forceDraw) {
            if (y > this.clipTop + this.clipHeight - 3) {
                return 0;
            }
            if (y < this.clipTop - this.lineHeight + 3) {
                return 0;
            }
        }
        this.forceDraw = false;
        int n = c - this.glyphBase;
        if (this.shiftNext) {
            this.shiftNext = false;
            n += 63;
        }
        GameEngine.setClipRect(x, y, this.glyphTable[n * 3 + 2], this.lineHeight);
        GameEngine.clipToRect(this.clipLeft, this.clipTop, this.clipWidth, this.clipHeight);
        int n4 = this.glyphTable[n * 3 + 1];
        if (n4 < 0) {
            n4 = (n4 & 0x7F) + 128;
        }
        this.glyphImage.draw(x - this.glyphTable[n * 3], y - n4, 0);
        GameEngine.setClipRect(0, 0, this.width, this.height);
        // The advance is remembered so that a following code below 10 can centre over this glyph;
        // the return is width plus spacing, which callers add to their pen.
        this.lastGlyphAdv = this.glyphTable[n * 3 + 2];
        return this.lastGlyphAdv + this.glyphSpacing;
    }
    
    /**
     * 绘制字符串
     */
    public final int drawString(char[] chars, int x, int y, int align) {
        // Align bits are the MIDP Graphics anchors.
        int i = 0;
        // chars must end with a 0 char. Vertical anchors shift y before the visibility test, so a
        // BOTTOM-anchored line is tested where it will really be drawn.
        final int startX = x;
        if ((align & Graphics.BOTTOM) != 0x0) {
            y -= this.lineHeight;
        }
        if ((align & Graphics.VCENTER) != 0x0) {
            y -= this.lineHeight / 2;
        }
        // A line outside the window returns 0 and draws nothing.
        if (y > this.clipTop + this.clipHeight - 3) {
            return 0;
        }
        if (y < this.clipTop - this.lineHeight + 3) {
            return 0;
        }
        // Horizontal anchors move the start left by the measured width or half of it, so the
        // returned x - startX is the advance past the anchor: the full width when left-anchored,
        // half of it when centred and about 0 when right-anchored.
        if ((align & Graphics.HCENTER) != 0x0) {
            x -= this.measureString(chars) / 2;
        }
        if ((align & Graphics.RIGHT) != 0x0) {
            x -= this.measureString(chars);
        }
        while (chars[i] != 0) {
            this.forceDraw = true;
            x += this.drawGlyph(chars[i], x, y);
            ++i;
        }
        return x - startX;
    }
    
    /**
     * 整数格式化
     */
    public final int formatInt(int value, int flags) {
        // flags bit 0 appends '%', bit 1 pads a lone digit with a leading 0, and bit 2 prefixes
        // '+' for non-negative values; negatives get '-' instead. Chars are collected last-first
        // in digitBuf and then reversed into lineBuf with a 0 terminator; the return is the
        // length.
        int n = 0;
        
        if ((flags & 0x1) != 0x0) {
            this.digitBuf[0] = '%';
            n++;
        }
        
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value *= -1;
            flags &= ~0x4;
        }
        
        if (value == 0) {
            this.digitBuf[n] = '0';
            n++;
        }
        else {
            // Example: value 7 with flags 6 collects '7', '0', '+' and yields "+07", length 3;
            // value -5 with flags 1 collects '%', '5', '-' and yields "-5%".
            while (value != 0) {
                int digit = value % 10;
                value /= 10;
                this.digitBuf[n] = (char)(48 + digit);
                n++;
            }
        }
        
        if ((flags & 0x2) != 0x0 && n == 1) {
            this.digitBuf[1] = '0';
            n++;
        }
        
        if ((flags & 0x4) != 0x0) {
            this.digitBuf[n] = '+';
            n++;
        }
        
        if (negative) {
            this.digitBuf[n] = '-';
            n++;
        }
        
        for (int i = 0; i < n; ++i) {
            this.lineBuf[i] = this.digitBuf[n - i - 1];
        }
        this.lineBuf[n] = 0;
        return n;
    }
    
    /**
     * 绘制整数
     */
    public final int drawInt(int value, int x, int y, int align, int flags) {
        // Formats into lineBuf, which the next formatInt overwrites, then draws it; the return is
        // drawString's advance.
        this.formatInt(value, flags);
        return this.drawString(this.lineBuf, x, y, align);
    }
    
    /**
     * 绘制时间
     */
    public final void drawTime(int seconds, int x, int y) {
        // Minutes are unpadded, then come a ':' glyph and seconds padded to two digits: 125 draws
        // "2:05". Each part starts where the previous one's advance ended.
        final int n = this.drawInt(seconds / 60, x, y, 0, 0) + x;
        final int n2 = n + this.drawGlyph(':', n, y);
        this.drawInt(seconds % 60, n2, y, 0, 2);
    }
    
    /**
     * 获取字符宽度
     */
    public final int glyphAdvance(char c) {
        // Width plus spacing for a single char, without the '^' shift; name entry uses it to step
        // the cursor back over the last char.
        return this.glyphTable[(c - this.glyphBase) * 3 + 2] + this.glyphSpacing;
    }
    
    /**
     * 测量字符串宽度
     */
    public final int measureString(char[] chars) {
        // Sums width plus spacing up to the 0 terminator. A '^' pair counts as the shifted glyph,
        // and codes up to 30 add nothing, in line with drawGlyph giving no advance to codes below
        // 10.
        int n = 0;
        int i = 0;
        while (chars[i] != 0) {
            char c = chars[i];
            if (c == '^') {
                ++i;
                c = chars[i];
                c += 63;
            }
            if (c > 30) {
                n += this.glyphTable[(c - this.glyphBase) * 3 + 2] + this.glyphSpacing;
            }
            ++i;
        }
        return n;
    }
    
    /**
     * 设置文本裁剪范围
     */
    public final void setClip(int left, int top, int width, int height) {
        // This is the text window tested by drawString and drawGlyph, not the Graphics clip;
        // drawGlyph intersects each glyph cell with it.
        this.clipLeft = left;
        this.clipTop = top;
        this.clipWidth = width;
        this.clipHeight = height;
    }
    
    /**
     * 绘制文本
     */
    public final int drawTextAt(FrameDecoder textBuf, int row, int column, int x, int y, int align) {
        // drawString then draws textBuf.rowBuffer as readRow left it, so the buffer holds this row
        // until the next readRow.
        textBuf.readRow(row, column);
        return this.drawString(textBuf.rowBuffer, x, y, align);
    }
    
    /**
     * 绘制进度条
     */
    public final void drawProgress(boolean resetTimer) {
        // The anchor is set to now first, so when resetTimer is true, updateFrameTimer sleeps
        // about one full interval before returning.
        this.lastFrameTime = System.currentTimeMillis();
        // The splash is repainted on the first three calls only; later calls just extend the bar.
        if (this.frameCount < 3) {
            this.drawSplash();
        }
        this.frameCount++;
        GameEngine.setDrawColor(this.progressColor);
        // The bar grows with the call count: width 240 and progressMax 10 give 96 px after the
        // fourth call, drawn 2 px high and 4 px above the bottom.
        int width = this.width * this.frameCount / this.progressMax;
        GameEngine.fillRectClipped(0, this.height - 4, width, 2);
        if (resetTimer) {
            // Clearing lastPress drops any key pressed during loading.
            this.lastPress = 0;
            this.firstFrame = false;
            this.updateFrameTimer();
        }
    }
    
    /**
     * 绘制启动画面
     */
    public final void drawSplash() {
        // Fills the area white (0xFFFFFF); the image resource is loaded anew on every call and
        // drawn centred.
        GameEngine.setClipRect(0, 0, this.width, this.height);
        GameEngine.setDrawColor(16777215);
        GameEngine.fillRectClipped(0, 0, this.width, this.height);
        final ImageSprite splash = new ImageSprite("/h");
        splash.draw(this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    /**
     * 初始化文本页面
     */
    public final void initTextPage(int column) {
        // column selects the text column readRow returns for this page sequence; line, page and
        // drawing state restart, and the pen base starts at the origin set by setMenuLayout.
        this.exitRequested = false;
        this.textColumn = column;
        this.lineNo = 0;
        this.subState = 0;
        this.extraSpacing = 0;
        this.pageCount = 0;
        this.baseX = this.menuLeft;
        this.baseY = this.menuTop;
        this.hasBanner = false;
        this.doubleDraw = false;
    }
    
    /**
     * 设置菜单布局
     */
    public final void setMenuLayout(int x, int y, int bottom, int lines) {
        // rowSpacing spreads lines rows so that the last row's top lies lineHeight above bottom: y
        // 40, bottom 200, lineHeight 14 and 7 lines give 146 / 6 = 24. With one line or fewer,
        // rowSpacing keeps its previous value.
        this.menuLeft = x;
        this.menuTop = y;
        int spacing = bottom - y - this.lineHeight;
        if (lines > 1) {
            this.rowSpacing = spacing / (lines - 1);
        }
    }
    
    /**
     * 更新文本滚动 - 核心
     */
    public final boolean updateText() {
        // subState 0 prepares a page, 1 draws one char per call at 20 ms frames, and 2 means the
        // page is fully shown. Returns true when the text ends or action 6 exits.
        this.frameIntervalMs = 20L;
        // Skipping works while the page is still typing unless measuring is set, and always once
        // the page is complete.
        if (this.subState > 0 && (!this.measuring || this.subState == 2)) {
            // Action 5, or action 4 when allowTrigger is set, jumps past the rest of the page.
            if (this.secondaryAction == 5 || this.secondaryAction == 4 && this.allowTrigger) {
                // Lines are read by readRow. A first char of '_' ends a page and '$' ends the
                // text.
                while (this.textReader.rowBuffer[0] != '_' && this.textReader.rowBuffer[0] != '$') {
                    ++this.lineNo;
                    this.textReader.readRow(this.lineNo, this.textColumn);
                }
                if (this.textReader.rowBuffer[0] != '$') {
                    ++this.lineNo;
                    this.textReader.readRow(this.lineNo, this.textColumn);
                }
                if (this.textReader.rowBuffer[0] == '$') {
                    return true;
                }
                // A new page starts again at subState 0; menuChanged makes advanceText redraw the
                // background first.
                this.subState = 0;
                this.menuChanged = true;
                ++this.pageCount;
            }
            if (this.secondaryAction == 6) {
                this.exitRequested = true;
                return true;
            }
        }
        switch (this.subState) {
            case 0: {
                char c = 0;
                this.textReader.readRow(this.lineNo, this.textColumn);
                // A first line of [[1 marks a banner: the marker line is skipped, and every later
                // page is centred on its widest line, since hasBanner stays set until
                // initTextPage.
                if (this.textReader.rowBuffer[0] == '[' && this.textReader.rowBuffer[1] == '[' && this.textReader.rowBuffer[2] == '1') {
                    this.hasBanner = true;
                    ++this.lineNo;
                }
                if (this.hasBanner) {
                    int maxW = 0;
                    int lineIdx = this.lineNo;
                    // Measures lines up to and including the one starting with '_': width 240 with
                    // a widest line of 120 gives baseX 60.
                    while (c != '_') {
                        this.textReader.readRow(lineIdx, this.textColumn);
                        final int w = this.measureString(this.textReader.rowBuffer);
                        if (w > maxW) {
                            maxW = w;
                        }
                        c = this.textReader.rowBuffer[0];
                        ++lineIdx;
                    }
                    this.baseX = (this.width - maxW) / 2;
                    this.textReader.readRow(this.lineNo, this.textColumn);
                }
                this.charIndex = 0;
                this.penX = this.baseX;
                this.penY = this.baseY;
                ++this.subState;
                return false;
            }
            case 1: {
                this.textReader.readRow(this.lineNo, this.textColumn);
                // The markers [[2, [[3, [[4 and [[5 are three chars long and are consumed without
                // drawing. [[2 moves to the next line and centres it, [[3 and [[4 switch
                // doubleDraw on and off, and [[5 draws the MIDlet-Version property at the pen.
                char c2 = this.textReader.rowBuffer[this.charIndex];
                // A '_' reached at the current char ends the page at that point, wherever it sits
                // in the row.
                if (c2 == '_') {
                    this.subState = 2;
                    break;
                }
                if (c2 == '[' && this.textReader.rowBuffer[this.charIndex + 1] == '[') {
                    final char c3 = this.textReader.rowBuffer[this.charIndex + 2];
                    this.charIndex += 3;
                    if (c3 == '2') {
                        ++this.lineNo;
                        this.charIndex = 0;
                        this.textReader.readRow(this.lineNo, this.textColumn);
                        final int w2 = this.measureString(this.textReader.rowBuffer);
                        this.penX = (this.width - w2) / 2;
                    }
                    if (c3 == '3') {
                        this.doubleDraw = true;
                    }
                    if (c3 == '4') {
                        this.doubleDraw = false;
                    }
                    if (c3 == '5') {
                        final String appProperty;
                        if ((appProperty = this.game.midlet.getAppProperty("MIDlet-Version")) != null) {
                            final char[] array = new char[8];
                            appProperty.getChars(0, appProperty.length(), array, 0);
                            this.penX += this.drawString(array, this.penX, this.penY, 0);
                        }
                    }
                    break;
                }
                // The 0 terminator ends a row: the pen returns to baseX and moves down by
                // rowSpacing plus extraSpacing.
                if (c2 == '\0') {
                    this.penX = this.baseX;
                    this.penY += this.rowSpacing + this.extraSpacing;
                    ++this.lineNo;
                    this.textReader.readRow(this.lineNo, this.textColumn);
                    this.charIndex = 0;
                    break;
                }
                // With doubleDraw on, each char is drawn twice one pixel apart and advances one
                // extra pixel.
                if (this.doubleDraw) {
                    this.drawGlyph(this.textReader.rowBuffer[this.charIndex], this.penX, this.penY);
                    ++this.penX;
                }
                this.penX += this.drawGlyph(this.textReader.rowBuffer[this.charIndex], this.penX, this.penY);
                ++this.charIndex;
                break;
            }
        }
        // Leaves rowBuffer on the current line, which the page-skip loop at the top of the next
        // call starts from.
        this.textReader.readRow(this.lineNo + 1, this.textColumn);
        this.textReader.readRow(this.lineNo, this.textColumn);
        return false;
    }
    
    /**
     * 初始化菜单
     */
    public final void beginKeys(int menuId) {
        // pendingAction -1 means nothing is chosen yet, and keyMenuId is the column passed to
        // drawTextAt for item labels. scrollOffset starts at itemStartY, so callers set itemStartY
        // first where scrolling is used.
        this.keyCount = 0;
        this.selectedIndex = 0;
        this.pendingAction = -1;
        this.keyMenuId = (byte)menuId;
        this.keys = new byte[this.keyCapacity];
        this.scrollOffset = this.itemStartY;
        this.cursorMotion = 0;
    }
    
    /**
     * 添加菜单项
     */
    public final void addKey(int n) {
        // Each id is also the label row drawn for it; the list holds at most keyCapacity entries,
        // 16, in the array made by beginKeys.
        this.keys[this.keyCount] = (byte) n;
        ++this.keyCount;
    }
    
    /**
     * 插入菜单项
     */
    public final void insertKey(int n, int n2) {
        // Shifts entries from position n2 right by one: keys 2, 3, 7 with insertKey(5, 1) become
        // 2, 5, 3, 7.
        for (int i = this.keyCount; i > n2; --i) {
            this.keys[i] = this.keys[i - 1];
        }
        this.keys[n2] = (byte) n;
        ++this.keyCount;
    }
    
    /**
     * 移除菜单项
     */
    public final void removeKey(int n) {
        // Finds the last entry equal to n and closes the gap; a value not in the list changes
        // nothing.
        int n2 = -1;
        for (int i = 0; i < this.keyCount; ++i) {
            if (this.keys[i] == n) {
                n2 = i;
            }
        }
        if (n2 == -1) {
            return;
        }
        for (int j = n2; j < this.keyCount; ++j) {
            this.keys[j] = this.keys[j + 1];
        }
        --this.keyCount;
    }
    
    /**
     * 重绘菜单背景并将文本裁剪设为菜单框
     */
    public final void redrawMenu() {
        // When menuActive is set, the background is repainted and the text window narrowed to the
        // menu box, so labels scrolled outside it are not drawn.
        if (!this.menuActive) {
            return;
        }
        this.screen.paintContent();
        this.setClip(this.boxX, this.boxY, this.boxW, this.boxH);
    }
    
    /**
     * 更新菜单滚动
     */
    public final void updateMenu(int color) {
        // cursorMotion counts frames since the last cursor move and drives the arrow nudge below.
        ++this.cursorMotion;
        this.frameIntervalMs = 20L;
        boolean selectedVisible = true;
        // Frame time is averaged over every call so far, each sample clamped to 20..60 ms. An
        // average of 40 ms gives easeDivisor 2, holdDelay 300 / 40 = 7 and repeatRate 200 / 40 =
        // 5.
        this.timeSum += this.clamp(this.frameDelta, 20, 60);
        ++this.timeCount;
        int n2 = this.timeSum / this.timeCount;
        this.easeDivisor = 3;
        if (n2 > 30) {
            this.easeDivisor = 2;
        }
        if (n2 > 60) {
            this.easeDivisor = 1;
        }
        this.holdDelay = 300 / n2;
        this.repeatRate = 200 / n2;
        if (this.repeatRate < 2) {
            this.repeatRate = 2;
        }
        // While a confirmed choice flashes, the selected label is hidden during the first half of
        // each repeatRate period. When the count reaches 0, the choice is published in
        // pendingAction and nothing is drawn that frame.
        if (this.flashCounter > 0) {
            if (this.menuActive && this.flashCounter % this.repeatRate < this.repeatRate / 2) {
                selectedVisible = false;
            }
            --this.flashCounter;
            if (this.flashCounter == 0) {
                this.pendingAction = this.keys[this.selectedIndex];
                return;
            }
        }
        if (this.menuActive) {
            int cx = this.centerX;
            int y = this.itemStartY;
            if (this.inTransition) {
                this.redrawMenu();
                if (!selectedVisible) {
                    // Hiding moves the label 400 px down, outside the text window.
                    y += 400;
                }
                // Centred text, so w is half the text width.
                int w = this.drawTextAt(this.textReader, this.keys[this.selectedIndex], this.keyMenuId, cx, y, Graphics.TOP | Graphics.HCENTER);
                // The arrows bob: once cursorMotion passes holdDelay it turns negative and counts
                // back up to 0, and while it is negative the arrows sit 3 px further out. With
                // holdDelay 7 this alternates about every 8 frames. '<' goes right of the label
                // and '>' left, placed using the width of '<'.
                if (this.flashCounter == 0) {
                    if (this.cursorMotion < 0) {
                        w += 3;
                    }
                    if (this.cursorMotion > this.holdDelay) {
                        this.cursorMotion *= -1;
                    }
                    int arrowW = this.drawGlyph('<', cx + w, y);
                    this.drawGlyph('>', cx - w - arrowW, y);
                }
            }
            else {
                // limitedSel keeps the selection between the second and second-last item, and the
                // target puts that row at itemStartY. The list therefore stops scrolling at both
                // ends, and with item 0 selected it sits one row above itemStartY.
                int limitedSel = this.selectedIndex;
                if (limitedSel < 1) {
                    limitedSel = 1;
                }
                if (limitedSel >= this.keyCount - 1) {
                    limitedSel = this.keyCount - 1 - 1;
                }
                int scrollTarget = this.itemStartY - limitedSel * this.rowHeight;
                // Eases toward the target by 1/easeDivisor of the gap plus one pixel: offset 100,
                // target 60 and divisor 2 give 80, then 79.
                this.scrollOffset -= (this.scrollOffset - scrollTarget) / this.easeDivisor;
                if (this.scrollOffset > scrollTarget) {
                    --this.scrollOffset;
                }
                if (this.scrollOffset < scrollTarget) {
                    ++this.scrollOffset;
                }
                // Without scrolling, the list is pinned with item 0 at itemStartY.
                if (!this.scrollEnabled) {
                    this.scrollOffset = this.itemStartY;
                }
                this.redrawMenu();
                for (int i = 0; i < this.keyCount; ++i) {
                    int rowY = this.scrollOffset + i * this.rowHeight;
                    if (!selectedVisible && i == this.selectedIndex) {
                        rowY += 400;
                    }
                    int halfW = this.drawTextAt(this.textReader, this.keys[i], this.keyMenuId, cx, rowY, Graphics.TOP | Graphics.HCENTER);
                    if (i == this.selectedIndex && this.flashCounter == 0) {
                        if (this.cursorMotion < 0) {
                            halfW += 3;
                        }
                        if (this.cursorMotion > this.holdDelay) {
                            this.cursorMotion *= -1;
                        }
                        int arrowW = this.drawGlyph('<', cx + halfW, rowY);
                        this.drawGlyph('>', cx - halfW - arrowW, rowY);
                    }
                }
            }
        }
        // Input is ignored while a choice flashes.
        if (this.flashCounter > 0) {
            this.menuChanged = false;
            return;
        }
        // Cursor moves come from the one-shot press, so each press moves one row, clamped at the
        // list ends without wrapping; a move restarts the arrow cycle.
        if (this.secondaryAction == 4) {
            this.cursorMotion = 0;
            ++this.selectedIndex;
            if (this.selectedIndex >= this.keyCount) {
                this.selectedIndex = this.keyCount - 1;
            }
        }
        if (this.secondaryAction == 3) {
            this.cursorMotion = 0;
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 0;
            }
        }
        if (this.secondaryAction == 5) {
            // Confirming starts a flash of repeatRate * 5 + repeatRate / 2 frames, 27 at
            // repeatRate 5. Items equal to okKey or cancelKey skip the flash and are published at
            // once.
            this.flashCounter = this.repeatRate * 5 + this.repeatRate / 2;
            this.secondaryAction = 0;
            this.lastKey = 0;
            if (this.keys[this.selectedIndex] == this.okKey || this.keys[this.selectedIndex] == this.cancelKey) {
                this.flashCounter = 0;
                this.pendingAction = this.keys[this.selectedIndex];
            }
        }
    }
    
    /**
     * 初始化名字输入
     */
    public final void initNameEntry() {
        // idleTicks 30 means no multi-tap cycle is open, so the first key appends a new char; the
        // new 256-char buffer starts all zero.
        this.nameLen = 0;
        this.idleTicks = 30;
        this.nameBuf = new char[256];
        this.nameCursorX = this.nameStartX;
    }
    
    /**
     * 更新名字输入
     */
    public final boolean updateNameEntry(int color) {
        // Reads lastPress directly rather than the decoded actions; codes above 94 are lowered by
        // 32 before matching charKeyCodes.
        this.frameIntervalMs = 50L;
        // idleTicks counts frames since the last digit key, capped at 30. A press within 20
        // frames, about one second at 50 ms, cycles the last char instead of adding one.
        ++this.idleTicks;
        if (this.idleTicks > 30) {
            this.idleTicks = 30;
        }
        int n = this.lastPress;
        if (n > 94) {
            n -= 32;
        }
        // Cycling stays possible even when the name is full; appending needs nameLen below
        // nameMax.
        if (this.nameLen < this.nameMax || this.idleTicks < 20) {
            // Each digit key owns charSetRun[n2] chars starting at charSetOffsets[n2]. Key '2'
            // owns a, b, c and 2: the first press appends 'a', and repeated presses turn it into
            // b, c, 2 and back to a.
            for (int n2 = 0; n2 < this.charSetSize; ++n2) {
                int n3 = this.charSetOffsets[n2];
                if (n == this.charKeyCodes[n2]) {
                    boolean b = false;
                    if (this.idleTicks < 20 && this.nameLen > 0) {
                        for (int n4 = 0; n4 < this.charSetRun[n2]; ++n4) {
                            if (this.nameBuf[this.nameLen - 1] == this.charSet[n3 + n4]) {
                                // The old glyph is erased with the fill colour over its advance
                                // plus a 20 px margin that also covers the cursor, and the new
                                // char is drawn in its place.
                                int width = 1 + this.glyphAdvance(this.nameBuf[this.nameLen - 1]);
                                this.nameCursorX -= width;
                                GameEngine.setDrawColor(color);
                                GameEngine.fillRectClipped(this.nameCursorX, this.nameY, width + 20, this.lineHeight);
                                if (n4 == this.charSetRun[n2] - 1) {
                                    this.nameBuf[this.nameLen - 1] = this.charSet[n3];
                                }
                                else {
                                    this.nameBuf[this.nameLen - 1] = this.charSet[n3 + n4 + 1];
                                }
                                // Setting n4 to the run length ends the search after the first
                                // match.
                                n4 = this.charSetRun[n2];
                                b = true;
                                this.cursorBlink = 0;
                                this.nameCursorX += 1 + this.drawGlyph(this.nameBuf[this.nameLen - 1], this.nameCursorX, this.nameY);
                            }
                        }
                    }
                    if (!b && this.nameLen < this.nameMax) {
                        this.nameBuf[this.nameLen] = this.charSet[n3];
                        GameEngine.setDrawColor(color);
                        GameEngine.fillRectClipped(this.nameCursorX, this.nameY, 20, this.lineHeight);
                        this.nameCursorX += 1 + this.drawGlyph(this.nameBuf[this.nameLen], this.nameCursorX, this.nameY);
                        ++this.nameLen;
                        this.cursorBlink = 0;
                    }
                    this.idleTicks = 0;
                    // A key with a single char, such as '1', closes the cycle window at once, so
                    // the next press appends.
                    if (this.charSetRun[n2] == 1) {
                        this.idleTicks = 20;
                    }
                }
            }
        }
        // Key -7 or -8 deletes the last char, erasing its cell and the cursor.
        if (this.lastPress < 65 && (this.lastPress == -7 || this.lastPress == -8) && this.nameLen > 0) {
            int width2 = 1 + this.glyphAdvance(this.nameBuf[this.nameLen - 1]);
            this.nameCursorX -= width2;
            GameEngine.setDrawColor(color);
            GameEngine.fillRectClipped(this.nameCursorX, this.nameY, width2 + 20, this.lineHeight);
            this.nameBuf[this.nameLen - 1] = 0;
            --this.nameLen;
            this.cursorBlink = 0;
        }
        // Key -4 closes the cycle window, so the next press of the same key appends a new char.
        if (this.lastPress == -4) {
            this.idleTicks = 30;
        }
        // Key -6 or -5 confirms once the name is non-empty or allowEmpty is set; the cursor is
        // erased and true returned.
        if (this.lastPress < 65 && (this.lastPress == -6 || this.lastPress == -5) && (this.nameLen != 0 || this.allowEmpty)) {
            GameEngine.setDrawColor(color);
            GameEngine.fillRectClipped(this.nameCursorX, this.nameY, 20, this.lineHeight);
            return true;
        }
        // The cursor '<' shows for three of every six frames; each edit resets the count, so the
        // cycle restarts hidden.
        ++this.cursorBlink;
        if (this.cursorBlink % 6 > 2) {
            this.drawGlyph('<', this.nameCursorX + 2, this.nameY);
        }
        else {
            GameEngine.setDrawColor(color);
            GameEngine.fillRectClipped(this.nameCursorX, this.nameY, 20, this.lineHeight);
        }
        return false;
    }
    
    /**
     * 初始化分数表
     */
    public final void initScores() {
        // Eight default rows, each named defaultScoreName followed by its rank digit, Score1 to
        // Score8, and valued scoreBase - scoreStep * index; the 8-char name rows leave room for
        // the terminator.
        this.scoreRows = 8;
        this.menuRowCount = this.scoreRows;
        this.scoreNames = new char[8][8];
        this.scoreValues = new int[8];
        for (int n = 0; n < this.menuRowCount; ++n) {
            int n2;
            for (n2 = 0; this.defaultScoreName[n2] != 0; ++n2) {
                this.scoreNames[n][n2] = this.defaultScoreName[n2];
            }
            this.scoreNames[n][n2] = (char)(49 + n);
            this.scoreNames[n][n2 + 1] = 0;
            this.scoreValues[n] = this.scoreBase - this.scoreStep * n;
        }
    }
    
    /**
     * 更新分数表
     */
    public final boolean updateScores(int color) {
        // The heading text runs through updateText, and the table appears only after that page is
        // complete. subState 2 waits one frame so that tickState can draw the popup box at 3, 3
        // draws all rows once, and 4 blinks the selected row.
        if (this.updateText()) {
            this.selectedScore = -1;
            return true;
        }
        if (this.subState < 2) {
            return false;
        }
        this.frameIntervalMs = 50L;
        int left = this.width / 20;
        if (this.subState == 2) {
            ++this.subState;
            return false;
        }
        // Rows share popupH equally, with half the leftover pixels above, and each line sits at
        // the bottom of its row: popupH 170, 8 rows and lineHeight 14 give pitch 21 and a first
        // row at popupY + 1 + 7.
        int pitch = this.popupH / this.scoreRows;
        int y = this.popupY + (this.popupH - pitch * this.scoreRows) / 2 + (pitch - this.lineHeight);
        if (this.subState == 3) {
            for (int i = 0; i < this.menuRowCount; ++i) {
                int dy = y + pitch * i;
                // Values are right-aligned and names left-aligned, both inset from menuLeft by a
                // twentieth of the width.
                this.drawInt(this.scoreValues[i], this.width - this.menuLeft - left, dy, Graphics.RIGHT, 0);
                this.drawString(this.scoreNames[i], this.menuLeft + left, dy, 0);
            }
            ++this.subState;
        }
        if (this.subState == 4 && this.selectedScore != -1) {
            // A four-frame blink: frame 2 erases the row with the fill colour, and frame 4 redraws
            // it and restarts the count.
            ++this.highlightTimer;
            int rowY = y + pitch * this.selectedScore;
            if (this.highlightTimer == 2) {
                GameEngine.setDrawColor(color);
                GameEngine.fillRectClipped(this.menuLeft, rowY - 1, this.width - this.menuLeft - this.menuLeft, this.lineHeight + 2);
            }
            if (this.highlightTimer >= 4) {
                this.highlightTimer = 0;
                this.drawInt(this.scoreValues[this.selectedScore], this.width - this.menuLeft - left, rowY, Graphics.RIGHT, 0);
                this.drawString(this.scoreNames[this.selectedScore], this.menuLeft + left, rowY, 0);
            }
        }
        return false;
    }
    
    /**
     * 更新文本（菜单有变化时先重绘背景）
     */
    public final boolean advanceText() {
        // menuChanged is set by changeState and by updateText when a new page begins, so the state
        // background is redrawn once before that page types.
        if (this.menuChanged) {
            this.screen.drawStateOverlay();
            this.menuChanged = false;
        }
        return this.updateText();
    }
    
    /**
     * 初始化覆盖菜单
     */
    public final void initOverlayMenu() {
        // Item ids 9, 4 or 5, and 10 are handled by handlePendingAction: 9 closes the overlay, the
        // sound item toggles in place and 10 returns to the title menu. Sound is stopped while the
        // overlay is open.
        this.beginKeys(0);
        this.stopSound();
        this.scrollEnabled = false;
        this.addKey(9);
        if (this.soundEnabled) {
            this.addKey(4);
        }
        else {
            this.addKey(5);
        }
        this.addKey(10);
        this.screen.overlayMode = true;
        this.rowHeight = 22;
        this.boxW = 160;
        // The box is 160 wide with one 22 px row per item, centred in the content area and then
        // moved down by 17 + topOffset: content 240 x 290 gives boxX 40 and boxY 112 + 17 = 129.
        this.boxH = this.keyCount * this.rowHeight;
        this.boxX = (this.contentWidth - this.boxW) / 2;
        this.boxY = (this.contentBottom - this.boxH) / 2;
        this.centerX = this.contentWidth / 2;
        // itemStartY is set after beginKeys; with scrolling off, updateMenu pins scrollOffset to
        // it every frame anyway.
        this.itemStartY = this.boxY;
        this.itemStartY += 17 + this.topOffset;
        this.boxY += 17 + this.topOffset;
        this.setClip(0, 0, this.width, this.height);
    }
    
    /**
     * 处理待处理动作
     */
    public final void handlePendingAction() {
        // The overlay always shows the full list, hence inTransition false, and the text window is
        // restored after drawing.
        this.inTransition = false;
        this.updateMenu(4266771);
        this.setClip(0, 0, this.width, this.height);
        // Action 6 closes the overlay at once, ahead of any pending choice.
        if (this.secondaryAction == 6) {
            this.screen.focusLocked = false;
            this.screen.overlayMode = false;
            return;
        }
        if (this.dirty) {
            this.screen.focusLocked = false;
        }
        // Ids 4 and 5 toggle sound and swap the item's id, so its label changes while the menu
        // stays open with pendingAction back at -1.
        switch (this.pendingAction) {
            case 4: {
                this.soundEnabled = false;
                this.keys[this.selectedIndex] = 5;
                this.pendingAction = -1;
                this.stopSound();
                break;
            }
            case 5: {
                this.soundEnabled = true;
                this.keys[this.selectedIndex] = 4;
                this.pendingAction = -1;
                break;
            }
            case 9: {
                this.screen.focusLocked = false;
                this.screen.overlayMode = false;
                GameEngine2.dirty = true;
                break;
            }
            case 10: {
                this.screen.overlayMode = false;
                this.screen.changeState(0, true);
                break;
            }
        }
    }
    
    /**
     * 按右软键、#键或恢复后打开覆盖菜单
     */
    public final void checkOverlayRequest() {
        // A pending resume (dirty) also opens the overlay.
        if (this.secondaryAction == 6 || this.lastPress == Canvas.KEY_POUND || this.dirty) {
            // focusLocked stays set while the overlay is open; handlePendingAction clears it on
            // action 6 and on item 9.
            this.screen.focusLocked = true;
            this.screen.openOverlay();
            this.dirty = false;
        }
    }
    /**
     * 状态切换
     */
    public final void changeState(int newState, boolean transition) {
        // Every state starts with scrolling allowed, the full text window and 50 ms frames;
        // menuChanged makes the new state redraw its background.
        this.scrollEnabled = true;
        this.setClip(0, 0, this.width, this.height);
        this.frameIntervalMs = 50L;
        // The first call ever is diverted to the sound prompt, state 10, with the requested state
        // saved and no wipe; state 10 in tickState later continues to savedState.
        if (!stateSaved) {
            savedState = newState;
            newState = 10;
            transition = false;
            stateSaved = true;
        }
        // A transition goes through the wipe, state 1, which then enters savedState without one.
        if (transition) {
            savedState = newState;
            newState = 1;
        }
        this.screen.state = newState;
        this.menuChanged = true;
        switch (this.screen.state) {
            case -1: {
                // State -1 unlocks focus and stops sound; tickState has no case for it.
                this.screen.focusLocked = false;
                this.stopSound();
                break;
            }
            case 0: {
                // The title menu uses the panel from layoutCenter as its box and row metrics.
                this.centerX = this.titleX;
                this.itemStartY = this.titleY;
                this.beginKeys(0);
                this.boxX = this.panelX;
                this.boxY = this.panelY;
                this.boxW = this.panelWidth;
                this.boxH = this.panelHeight;
                this.rowHeight = this.titleRowHeight;
                // startMode decides whether ids 0 and 1 appear on the title menu.
                if (this.startMode == 0) {
                    this.addKey(0);
                    this.addKey(1);
                }
                if (this.startMode == 1) {
                    if (!this.skipContinue) {
                        this.addKey(0);
                    }
                    this.addKey(1);
                }
                if (this.startMode == 2) {
                    this.addKey(0);
                }
                // In tickState, ids 2, 3, 6 and 7 lead to states 5, 2, 3 and 8; id 4 or 5 is the
                // sound toggle and shows the current setting.
                this.addKey(2);
                this.addKey(3);
                if (this.soundEnabled) {
                    this.addKey(4);
                }
                else {
                    this.addKey(5);
                }
                this.addKey(6);
                this.addKey(7);
                break;
            }
            case 1: {
                this.slideX = 0;
                break;
            }
            case 2: {
                this.initTextPage(1);
                break;
            }
            case 3: {
                this.initTextPage(2);
                break;
            }
            case 4: {
                this.initTextPage(5);
                // A 160-wide popup centred horizontally, with the name starting 10 px in: width
                // 240 gives popupLeft 40 and nameStartX 50.
                this.popupLeft = (this.width - 160) / 2;
                this.nameStartX = this.popupLeft + 10;
                this.nameY = 75;
                this.initNameEntry();
                break;
            }
            case 5: {
                // The score popup starts one and a half row spacings below menuTop and ends
                // menuTop px above the bottom edge.
                final int n = this.menuTop + this.rowSpacing * 3 / 2;
                this.popupX = this.menuLeft;
                this.popupY = n;
                this.popupW = this.width - this.menuLeft * 2;
                this.popupH = this.height - this.menuTop - n;
                this.initTextPage(3);
                break;
            }
            case 6: {
                this.initTextPage(6);
                break;
            }
            case 7: {
                this.initTextPage(4);
                break;
            }
            case 8: {
                // State 8 ends the MIDlet.
                this.screen.game.midlet.notifyDestroyed();
                break;
            }
            case 10: {
                // The sound prompt fills the screen with two items, optionsKeyBase and the id
                // after it, 11 and 12 by default; sound stays off until one is chosen.
                this.rowHeight = 22;
                this.centerX = this.width / 2;
                this.itemStartY = this.height / 2 - this.rowHeight;
                this.beginKeys(0);
                this.scrollEnabled = false;
                this.boxX = 0;
                this.boxY = 0;
                this.boxW = this.width;
                this.boxH = this.height;
                this.soundEnabled = false;
                for (int i = 0; i < 2; ++i) {
                    this.addKey(this.optionsKeyBase + i);
                }
                this.screen.drawStateOverlay();
                break;
            }
        }
    }
    
    /**
     * 状态机tick
     */
    public final boolean tickState() {
        // Returns true only when the overlay handled the frame. The overlay takes precedence over
        // everything; after it, a pending dirty re-enters the current state without a wipe.
        ++this.frameTicks;
        this.frameIntervalMs = 50L;
        this.inTransition = this.animating;
        if (this.screen.overlayMode) {
            this.screen.updateOverlay();
            return true;
        }
        if (this.dirty) {
            this.screen.changeState(this.screen.state, false);
            this.dirty = false;
            return false;
        }
        switch (this.screen.state) {
            case 0: {
                // On the frame a title menu appears, only the logo is drawn; menu updates start on
                // the next frame.
                final boolean menuChanged = this.menuChanged;
                if (this.menuChanged) {
                    this.screen.drawLogo();
                    this.menuChanged = false;
                }
                if (!menuChanged) {
                    this.updateMenu(4266771);
                }
                this.setClip(0, 0, this.width, this.height);
                // Ids 0 and 1 leave the switch and reach the launch code below, and 1 also calls
                // startNewGame first. Other ids change state or toggle sound, and -1, meaning
                // nothing chosen, returns.
                switch (this.pendingAction) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        this.screen.game.startNewGame();
                        break;
                    }
                    case 2: {
                        this.screen.changeState(5, false);
                        return false;
                    }
                    case 3: {
                        this.screen.changeState(2, false);
                        return false;
                    }
                    case 4: {
                        this.soundEnabled = false;
                        this.keys[this.selectedIndex] = 5;
                        this.pendingAction = -1;
                        this.stopSound();
                        return false;
                    }
                    case 5: {
                        this.soundEnabled = true;
                        this.keys[this.selectedIndex] = 4;
                        this.pendingAction = -1;
                        return false;
                    }
                    case 6: {
                        this.screen.changeState(3, false);
                        return false;
                    }
                    case 7: {
                        this.screen.changeState(8, true);
                        return false;
                    }
                    default: {
                        return false;
                    }
                }
                // startMode decides whether to start or resume before state -1 is entered through
                // the wipe; GameEngine2.dirty is set as well.
                if (this.startMode == 2) {
                    this.screen.game.startNewGame();
                }
                if (this.startMode == 1) {
                    this.screen.game.resumeGame();
                }
                this.screen.changeState(-1, true);
                GameEngine2.dirty = true;
                return false;
            }
            case 1: {
                // The wipe fills black strips of width / 15 + 1 px per frame from the left: width
                // 240 gives 17 px strips and ends after 16 frames, once slideX passes 257.
                final int n = this.width / 15 + 1;
                GameEngine.setDrawColor(0);
                GameEngine.fillRectClipped(this.slideX, 0, n, this.height);
                this.slideX += n;
                if (this.slideX > this.width + n) {
                    this.screen.changeState(this.savedState, false);
                }
                break;
            }
            case 2:
            case 3: {
                if (this.advanceText()) {
                    this.screen.changeState(0, true);
                    break;
                }
                break;
            }
            case 4: {
                // While the prompt types, measuring blocks skipping in updateText; the button box
                // is drawn once, on the frame the page completes.
                final int subState = this.subState;
                if (this.subState < 2) {
                    this.measuring = true;
                    this.advanceText();
                    this.measuring = false;
                }
                if (subState == 1 && this.subState == 2) {
                    this.screen.drawPanelBox(this.popupLeft, this.buttonY, 160, 28);
                }
                if (this.subState != 2) {
                    break;
                }
                if (this.updateNameEntry(4266771)) {
                    // selectedScore is normally set by state 6 to the row the new score took; 1 is
                    // used when none was chosen.
                    if (this.selectedScore == -1) {
                        this.selectedScore = 1;
                    }
                    this.scoreValues[this.selectedScore] = this.newScore;
                    // Copies the first 8 chars of the name; nameBuf starts zeroed and holds at
                    // most 7 chars, so the row keeps a 0 terminator.
                    for (int i = 0; i < 8; ++i) {
                        this.scoreNames[this.selectedScore][i] = this.nameBuf[i];
                    }
                    this.screen.saveData();
                    this.screen.changeState(5, true);
                    break;
                }
                break;
            }
            case 5: {
                if (this.menuChanged) {
                    this.screen.drawStateOverlay();
                    this.menuChanged = false;
                }
                // The popup box is drawn in the same frame that updateScores draws the rows, just
                // before them.
                if (this.subState == 3) {
                    this.screen.drawPanelBox(this.popupX, this.popupY, this.popupW, this.popupH);
                }
                if (this.updateScores(4266771)) {
                    this.screen.changeState(0, true);
                    break;
                }
                break;
            }
            case 6: {
                if (this.advanceText()) {
                    // After the text, the new score takes the first row it beats, shifting lower
                    // rows down and dropping the last: values 50, 40, 30 and a score of 45 become
                    // 50, 45, 40. Its name is cleared and state 7 leads to name entry; a score
                    // that beats no row goes straight to the table.
                    for (byte b = 0; b < this.menuRowCount; b++) {
                        if (this.newScore > this.scoreValues[b]) {
                            for (int j = this.menuRowCount - 1; j > b; j--) {
                                this.scoreValues[j] = this.scoreValues[j - 1];
                                for (int k = 0; k < 8; k++) {
                                    this.scoreNames[j][k] = this.scoreNames[j - 1][k];
                                }
                            }
                            this.scoreValues[b] = this.newScore;
                            this.selectedScore = b;
                            for (int j = 0; j < 8; j++) {
                                this.scoreNames[b][j] = 0;
                            }
                            this.screen.changeState(7, true);
                            return false;
                        }
                    }
                    this.screen.changeState(5, true);
                }
                break;
            }
            case 7: {
                // Action 6 cannot leave this prompt, since advanceText is not called on that
                // frame.
                if (this.secondaryAction != 6 && this.advanceText()) {
                    this.screen.changeState(4, true);
                    break;
                }
                break;
            }
            case 10: {
                if (this.menuChanged) {
                    this.screen.drawStateOverlay();
                }
                this.inTransition = false;
                this.setClip(0, 0, this.width, this.height);
                this.updateMenu(0);
                this.setClip(0, 0, this.width, this.height);
                // The first option turns sound off and the second turns it on; either continues to
                // savedState through the wipe.
                if (this.pendingAction == this.optionsKeyBase) {
                    this.soundEnabled = false;
                    this.screen.changeState(this.savedState, true);
                    return false;
                }
                if (this.pendingAction == this.optionsKeyBase + 1) {
                    this.soundEnabled = true;
                    this.screen.changeState(this.savedState, true);
                    return false;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * 绘制选项框
     */
    public final void drawOption(int x, int y, int width, int height, int lines, int headingLabel) {
        // With a heading, the first footerBarHeight px hold the label from GameEngine2.tileLoader
        // and the rows start below it; without one, they start two paddings from the top. baseY
        // follows the new menuTop so text typed afterward starts inside the box.
        this.screen.drawPanelBox(x, y, width, height);
        if (headingLabel != -1) {
            this.screen.drawPanelBox(x, y, width, this.footerBarHeight);
            this.drawTextAt(GameEngine2.tileLoader, headingLabel, 0, x + this.footerPadX, y + this.footerPadY, 0);
            this.setMenuLayout(0, y + this.footerBarHeight + this.footerPadY + this.footerPadY, y + height - this.footerPadY, lines);
            this.baseY = this.menuTop;
            return;
        }
        this.setMenuLayout(0, y + this.footerPadY + this.footerPadY, y + height - this.footerPadY, lines);
        this.baseY = this.menuTop;
    }
    
    /**
     * 布局选项框
     */
    public final void layoutOption(int mode, int panelMargin, int footerSpace, int minHeight, int maxHeight, int lines, int headingLabel) {
        // availH is the space between footerTop and the footer bar. The box is availH minus
        // footerSpace on each side, clamped to minHeight..maxHeight and centred by default: height
        // 320, footerTop 0, footerSpace 24 and range 70..90 give h 90 and y 103.
        int availH = this.height - this.footerTop - this.footerBarHeight;
        int h = this.clamp(availH - footerSpace * 2, minHeight, maxHeight);
        int y = this.footerTop + (availH - h) / 2;
        // TOP anchors near the top, with the gap capped at footerSpace; e.g. 38 becomes 24.
        if ((mode & Graphics.TOP) != 0x0) {
            y = this.footerTop + this.clamp((availH - h) / 2, 0, footerSpace);
        }
        // BOTTOM anchors to the bottom with the same cap.
        if ((mode & Graphics.BOTTOM) != 0x0) {
            y = this.height - this.footerBarHeight - h - this.clamp((availH - h) / 2, 0, footerSpace);
        }
        // The box spans the width minus panelMargin on each side: margin 12 on width 240 gives x
        // 12 and width 216.
        this.drawOption(panelMargin, y, this.width - panelMargin * 2, h, lines, headingLabel);
    }
    
    /**
     * 设置页脚
     */
    public final void setFooter(boolean visible, int leftLabel, int rightLabel) {
        this.footerVisible = visible;
        this.footerLeftLabel = leftLabel;
        this.footerRightLabel = rightLabel;
    }
    
    /**
     * 绘制页脚
     */
    public final void drawFooter() {
        // The bar extends 2 px past each side and 1 px below the bottom, and a label of -1 is left
        // out.
        if (!this.footerVisible) {
            return;
        }
        int labelY = this.height - this.footerBarHeight + this.footerPadY;
        this.screen.drawPanelBox(-2, this.height - this.footerBarHeight, this.width + 4, this.footerBarHeight + 1);
        if (this.footerLeftLabel != -1) {
            this.drawTextAt(GameEngine2.tileLoader, this.footerLeftLabel, 0, this.footerPadX, labelY, 0);
        }
        if (this.footerRightLabel != -1) {
            // The right label ends at width - footerPadX.
            this.drawTextAt(GameEngine2.tileLoader, this.footerRightLabel, 0, this.width - this.footerPadX, labelY, Graphics.TOP | Graphics.RIGHT);
        }
    }
    
    /**
     * 设置页脚顶部位置
     */
    public final void setFooterTop(int minHeight) {
        // footerOffset applies only when the area is at least minHeight tall; a minHeight of 0 or
        // a shorter area puts footerTop at 0.
        if (this.height >= minHeight && minHeight != 0) {
            this.footerTop = this.footerOffset;
        }
        else {
            this.footerTop = 0;
        }
    }
    
    /**
     * 根据状态设置布局
     */
    public final void layoutForState(int state) {
        // Footer labels are rows footerLabelBase + k of GameEngine2.tileLoader, and states not
        // listed keep the previous footer and footerTop. For text states on a 320-high area with
        // footerOffset 0, the box is 220 high at y 24.
        if (state == 2 || state == 3) {
            this.setFooterTop(208 + this.footerOffset);
            this.setFooter(true, this.footerLabelBase + 5, this.footerLabelBase + 6);
            this.layoutOption(Graphics.TOP, 12, 24, 180, 220, 7, -1);
        }
        if (state == 5) {
            this.setFooter(true, this.footerLabelBase + 8, this.footerLabelBase + 1);
            // The score popup fills the space between footerTop and the footer bar, with 6 px
            // margins.
            this.popupY = this.footerTop + 6;
            this.popupH = this.height - this.footerTop - this.footerBarHeight - 12;
        }
        if (state == 7) {
            this.setFooter(true, this.footerLabelBase + 5, -1);
            this.layoutOption(Graphics.VCENTER, 12, 24, 70, 90, 3, -1);
        }
        if (state == 4) {
            this.setFooter(true, this.footerLabelBase + 8, this.footerLabelBase + 9);
            this.layoutOption(Graphics.VCENTER, 12, 24, 80, 80, 3, -1);
            // The name line sits 14 px below the middle, and the button box starts 4 px above the
            // name line.
            this.nameY = this.height / 2 + 14;
            this.buttonY = this.nameY - 4;
        }
        if (state == 6) {
            this.setFooter(true, this.footerLabelBase + 8, -1);
            this.layoutOption(Graphics.VCENTER, 12, 24, 30, 30, 1, -1);
        }
    }
    
    /**
     * 发送短信
     */
    public final boolean sendSms(String number, String message) {
        MessageConnection messageConnection = null;
        try {
            messageConnection = (MessageConnection)Connector.open("sms://" + number);
            if (messageConnection == null) {
                return false;
            }
            final TextMessage textMessage = (TextMessage)messageConnection.newMessage("text");
            textMessage.setPayloadText(message);
            messageConnection.send(textMessage);
            messageConnection.close();
            return true;
        }
        catch (Exception ex) {
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                }
                catch (IOException ex2) {
                }
            }
            return false;
        }
    }
    
    
    
    // 实例字段（按用途分组）
    
    // 构造与初始化
    public GameEngine2 game;
    /**
     * Set by resume and cleared by tickState or checkOverlayRequest.
     */
    public boolean dirty;
    public boolean initialized;
    
    // 状态与标志
    public boolean paused = false;
    /**
     * Checked by playSound; toggled by the sound menu items and the sound prompt.
     */
    public boolean soundEnabled = true;
    /**
     * When false, decodeKeys reports no keys.
     */
    public boolean keysEnabled = true;
    public boolean autoScroll = true;
    /**
     * When false, updateMenu draws nothing but still handles input.
     */
    public boolean menuActive = true;
    public boolean firstFrame = true;
    public boolean scrollEnabled;
    public boolean inTransition;
    /**
     * Asks the current state to redraw its background once.
     */
    public boolean menuChanged;
    /**
     * Blocks skipping in updateText while a page is still typing.
     */
    public boolean measuring;
    /**
     * Lets action 4 skip a text page as well as action 5.
     */
    public boolean allowTrigger = true;
    public boolean allowEmpty;
    public boolean shiftNext;
    /**
     * Set by drawString for each char so that drawGlyph skips its own row test.
     */
    public boolean forceDraw;
    public boolean skipContinue;
    /**
     * False until the first changeState, which diverts to the sound prompt.
     */
    public boolean stateSaved = false;
    public boolean doubleDraw;
    public boolean hasBanner;
    public boolean exitRequested;
    
    // 屏幕与布局
    public int width;
    public int height;
    public int headerHeight;
    public int listTop;
    public int topOffset;
    public int contentWidth;
    public int contentBottom;
    public int scrollStart;
    public int scrollEnd;
    public int listRight;
    /**
     * Copied into inTransition on each tick; when set, the menu shows only the selected item.
     */
    public boolean animating;
    public int panelWidth;
    public int panelX;
    public int panelHeight;
    public int panelY;
    public int offsetY;
    
    // 序列化/缓冲区
    public int writePos;
    /**
     * Holds the write image between beginWrite and saveRecord, or the loaded record after
     * loadRecord.
     */
    public byte[] buffer;
    public int bufferSize;
    public RecordStore recordStore;
    public String recordName;
    
    // 输入与按键
    public int pendingKey;
    public int pendingPress;
    public int lastKey;
    public int lastPress;
    public int primaryAction;
    public int secondaryAction;
    
    // 随机数
    public int randIndex;
    // 定时器与帧率
    public long frameIntervalMs = 50L;
    /**
     * Frame anchor that updateFrameTimer advances.
     */
    public long lastFrameTime;
    public int frameDelta;
    
    // 音效
    public Player soundPlayer;
    public int soundCount;
    /**
     * -1 means no player is open; otherwise it is the index of soundPlayer's sound.
     */
    public int currentSound = -1;
    public int loopCount = 1;
    public byte[] soundFlags;
    
    // 字体
    public byte lineHeight;
    public ImageSprite glyphImage;
    public byte[] glyphTable;
    public byte glyphBase;
    public int glyphOffset;
    public byte glyphSpacing;
    public int clipLeft = 0;
    public int clipTop = 0;
    public int clipWidth = 0;
    public int clipHeight = 0;
    public int lastGlyphAdv;
    public char[] lineBuf;
    public char[] digitBuf;
    
    // 帧/进度
    public int frameCount = 0;
    public int progressMax = 10;
    public int progressColor = 33023;
    
    // 文本
    public FrameDecoder textReader;
    public int subState;
    public int textColumn;
    public int charIndex;
    public int penX;
    public int penY;
    public int lineNo;
    public int menuLeft;
    public int menuTop;
    public int rowSpacing;
    public int extraSpacing;
    public int pageCount;
    public int baseX;
    public int baseY;
    
    // 菜单
    public int keyCount;
    public int keyCapacity = 16;
    /**
     * Menu item ids; each is also the label row passed to drawTextAt.
     */
    public byte[] keys;
    public byte keyMenuId;
    public int selectedIndex;
    public int pendingAction;
    public int flashCounter;
    public int scrollOffset;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public int rowHeight;
    public int centerX;
    public int itemStartY;
    public int cursorMotion;
    public int okKey;
    public int cancelKey;
    /**
     * Frames before the arrows nudge, recomputed by updateMenu.
     */
    public int holdDelay = 1000;
    /**
     * Flash period in frames, recomputed by updateMenu.
     */
    public int repeatRate = 4;
    public int easeDivisor = 3;
    public int timeSum = 0;
    public int timeCount = 0;
    
    // 名字输入
    public char[] nameBuf;
    public int nameLen;
    public int idleTicks;
    public int cursorBlink;
    public int nameMax = 7;
    public int nameStartX;
    public int nameY;
    public int charSetSize = 10;
    /**
     * Chars grouped per digit key in the order of charKeyCodes; charSetOffsets are running sums of
     * charSetRun, so group k spans charSetOffsets[k] to charSetOffsets[k] + charSetRun[k] - 1.
     */
    public char[] charSet = { '1', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9', ' ', '0' };
    public byte[] charSetRun = { 1, 4, 4, 4, 4, 4, 5, 4, 5, 2 };
    public int[] charKeyCodes = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48 };
    public int[] charSetOffsets = { 0, 1, 5, 9, 13, 17, 21, 26, 30, 35 };
    public int nameCursorX;
    
    // 分数
    public int menuRowCount;
    public int[] scoreValues;
    public char[][] scoreNames;
    /**
     * -1 means no score row is highlighted.
     */
    public byte selectedScore = -1;
    public int highlightTimer;
    public int newScore;
    public int frameTicks;
    public int startMode = 0;
    public int slideX;
    public int titleX;
    public int titleY;
    public int titleRowHeight = 16;
    public char[] defaultScoreName = { 'S', 'c', 'o', 'r', 'e', 0 };
    public int scoreBase = 0;
    public int scoreStep = 0;
    public int scoreRows;
    
    // 屏幕/弹窗
    public GameController screen;
    /**
     * State entered after the wipe or the sound prompt.
     */
    public int savedState;
    /**
     * First of the two item ids on the sound prompt.
     */
    public byte optionsKeyBase = 11;
    public int popupX;
    public int popupY;
    public int popupW;
    public int popupH;
    /**
     * Top of the name-entry button box; layoutForState sets it to nameY - 4.
     */
    public int buttonY = 70;
    public int popupLeft;
    public int rowUnit;
    
    // UI 页脚/主题
    public boolean footerVisible;
    public int footerLeftLabel;
    public int footerRightLabel;
    /**
     * Top of the area available to layoutOption, set by setFooterTop.
     */
    public int footerTop;
    public int footerOffset;
    public int footerLabelBase = 20;
    public int footerBarHeight = 23;
    public int footerPadX = 4;
    public int footerPadY = 4;
}
