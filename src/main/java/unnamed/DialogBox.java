/*
 * Shows a dialog box that types text one character per paint in fixed-width lines and pages,
 * colours runs marked with /N codes, replaces & with the player's name, and can follow the text
 * with a wrap-around option list. The static state field picks the mode: 1 is text only, 2 is list
 * only, 3 is text then list. update() reads keys, and paint() draws and reveals. When the dialog
 * finishes, state becomes 4, and tickScene() passes the finished mode and the selected index to
 * sceneManager.onEvent, then clears everything with reset(). Text and mode fields are static, so
 * all instances share one current dialog, while box and list geometry stay per instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// ============================================================
// 对话框 — 三种模式:
//   state=1 纯对话: 打字机逐字显示，按键翻页
//   state=2 纯选项列表
//   state=3 对话+选项: 逐字显示完毕后弹出选项列表
// state=4 时在 tickScene() 中关闭并回传选择结果
// ============================================================




public class DialogBox extends Scene {

    // --- 静态资源 ---
	public static NinePatch panelFrame;
    public static Sprite cursorIcon;     // 翻页光标
    public static final byte charWidth  = (byte)(GameCanvas.charWidth + 1);
    public static final byte lineHeight = (byte)(GameCanvas.fontHeight + 2);

    // --- 逐字显示引擎 ---
    private short boxX, boxY, boxW, boxH;  // 文字区域
    private static byte maxRows;         // 单页最大行数（达到后翻页）
    private static byte revealCount;       // 当前页已显示行数
    private static byte pageStart;         // 当前页起始行
    private static byte[] shownChars;       // 每行已显示字数
    private static char[] text = new char[0];
    private static String speaker;
    private static byte charsPerLine = 8;
    private static byte lineCount;
    private byte padding = 8;
    /**
     * While this is positive, update() only counts it down and clears pending keys. It is set to 8
     * when text finishes or the options appear, so key presses in the next 8 updates are dropped.
     */
    public static byte waitTicks;

    // --- 颜色引擎 ---
    public static final int[] COLORS = { 0xFFFCCC, 0xFFFF00, 0xFF0000, 0x00FF00, 0x0000FF, 0x00FFFF, 0xFFFFFF, 0x000000 };
    /**
     * Holds the COLORS index in effect for each final character of text, or -1 for characters
     * before the first colour code; those draw in COLORS[0].
     */
    private byte[] colorIndex;

    // --- 状态 ---
    public static byte savedState;
    public static byte state;
    public static boolean optionsShown;
    public static boolean active;
    static boolean allTextShown;
    /**
     * Set by tickScene when the result is sent and cleared by setText or setOptions; while it is
     * true, paint and tickScene return at once.
     */
    public static boolean closed;
    	

    public void setBounds(int x, int y, int w, int h, int maxRows) {
        this.boxX = (short)x; this.boxY = (short)y;
        this.boxW = (short)w; this.boxH = (short)h;
        this.maxRows = (byte)maxRows;
    }

    /**
     * Splits off an optional speaker before the full-width colon, strips /N colour codes, expands
     * & to the player's name and lays the rest out in fixed-width lines. For example, 31
     * characters at 15 per line give lineCount 2 plus 1 for the remainder, so 3.
     */
    public void setText(String input) {
        closed = false;
        active = true;
        allTextShown = false;
        // Example: a 200-pixel box with padding 8 and a charWidth of 12 holds (200 - 16) / 12 = 15
        // characters per line.
        charsPerLine = (byte)((boxW - padding * 2) / charWidth);

        int colonPos = input.indexOf('：');
        StringBuffer sb;
        if (colonPos != -1) {
            speaker = input.substring(0, colonPos);
            if (speaker.equals("&"))
            		speaker =BattleScene. player.name;
            sb = new StringBuffer(input.substring(colonPos + 1, input.length()));
        } else {
            speaker = null;
            sb = new StringBuffer(input);
        }

        // "/N" 设置后续文字颜色，"&" 替换为玩家名
        int len = sb.length();
        String raw = sb.toString();
        // Indexed by position in raw, the text before edits: -1 means no colour change, -2 marks a
        // removed code character, and a digit value sets the colour from the character after the
        // code.
        int[] charColors = new int[len];
        // Walking backwards keeps raw indexes below i valid after each deletion or insertion. For
        // ab/3cd: at i = 2 the slash is removed and sb.charAt(2) becomes '3', so charColors[4] = 3
        // and c gets colour 3. Positions 2 and 3 become -2, and the digit is removed.
        for (int i = len - 1; i >= 0; i--) {
            charColors[i] = -1;
            if (sb.charAt(i) == '/') {
                sb.deleteCharAt(i);
                charColors[i] = -2;
                if (i + 1 < len) {
                    charColors[i + 1] = -2;
                    if (i + 2 < len) charColors[i + 2] = sb.charAt(i) - '0';
                    sb.deleteCharAt(i);
                }
            } else if (sb.charAt(i) == '&') {
                sb.deleteCharAt(i);
                sb.insert(i, BattleScene.player .name);
            }
        }

        // Rebuilds the colour list to match the edited text: -2 entries are dropped, and each & in
        // raw contributes one copy per character of the player's name.
        Vector expanded = new Vector();
        for (int i = 0; i < len; i++)
            if (charColors[i] != -2)
                for (int k = raw.charAt(i) == '&' ? BattleScene.player.name.length() : 1; k > 0; k--)
                    expanded.addElement(new Integer(charColors[i]));
        colorIndex = new byte[expanded.size()];

        // Carries colours forward, so a /2 code colours everything after it until the next code.
        byte currentColor = -1;
        for (int i = 0, j = colorIndex.length - 1; i < colorIndex.length; i++, j--) {
            colorIndex[i] = ((Integer)expanded.elementAt(i)).byteValue();
            if (colorIndex[i] != -1) currentColor = colorIndex[i];
            else colorIndex[i] = currentColor;
        }

        text = sb.toString().toCharArray();
        lineCount = (byte)(text.length / charsPerLine);
        if (text.length % charsPerLine != 0) lineCount++;

        revealCount = 1;
        pageStart = 0;
        shownChars = new byte[lineCount];
    }

    // ========================================================
    // 构造/初始化
    // ========================================================

    public DialogBox(int width, int height) { super(width, height); }

    public void initFrame() {
        if (panelFrame == null) {
            panelFrame = new NinePatch();
            panelFrame.load(152, new short[]{153, 154}, null, null);
        }
    }

    // ========================================================
    // 绘制对话文字
    // ========================================================

    public void drawText(Graphics g) {
        // Draws lines pageStart to endLine - 1, each up to its shownChars count, then reveals one
        // more character. The clip is reset to the full screen first because drawBox may have
        // narrowed it to the box.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int endLine = Math.min(pageStart + revealCount, lineCount);
        if (pageStart >= endLine || text == null) {
            allTextShown = true;
            return;
        }
        int line = pageStart;
        int currentColor = COLORS[0];
        for (int i = 0; line < endLine; i++, line++) {
            for (int j = 0; j < shownChars[line]; j++) {
                int charIndex = line * charsPerLine + j;
                if (charIndex < colorIndex.length && colorIndex[charIndex] != -1)
                    currentColor = COLORS[colorIndex[charIndex]];
                g.setColor(currentColor);
                g.drawString("" + text[charIndex], boxX + padding + j * charWidth, boxY + padding + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                if (charIndex >= text.length - 1) {
                    allTextShown = true;
                    return;
                }
            }
        }
        // When the newest line fills, it is clamped and the next row appears. With maxRows 3, for
        // example, revealCount goes 1, 2, 3 and stays there until advance() turns the page.
        if (++shownChars[endLine - 1] >= charsPerLine) {
            shownChars[endLine - 1] = charsPerLine;
            revealCount = (byte)Math.min(revealCount + 1, maxRows);
        }
    }

    // ========================================================
    // 每帧更新
    // ========================================================

    public void update() {
        if (waitTicks > 0 || closed) {
            waitTicks--;
            GameCanvas.keyState = 0;
            return;
        }
        switch (state) {
            case 1: advance(); break;
            case 2: moveSelection(); break;
            case 3:
                if (!allTextShown) { advance(); }
                else if (optionsShown) { moveSelection(); }
                break;
        }
    }

    /**
     * Any of five key codes moves the dialog on. With all text shown, mode 3 only starts an 8-tick
     * wait while paint() opens the list, and other modes go to state 4. Otherwise a full page
     * turns if lines remain, and a page that is still growing is filled at once. A page with
     * maxRows rows but an unfinished last line is left as it is.
     */
    private void advance() {
        	if ( GameCanvas.consumeKey(131136) || GameCanvas.consumeKey(16896) ||
        			GameCanvas.consumeKey(8200) || GameCanvas.consumeKey(32800 )|| GameCanvas.consumeKey( 65664 )) {
            if (allTextShown) {
                if (state == 3) { waitTicks = 8; }
                else { waitTicks = 8; savedState = state; state = 4; }
            } else {
                try {
                    int lastLine = pageStart + revealCount - 1;
                    if (lastLine >= 0 && lastLine < lineCount) {
                        if (revealCount == maxRows && shownChars[lastLine] >= charsPerLine) {
                            if (pageStart + maxRows < lineCount) {
                                pageStart += maxRows;
                                revealCount = 1;
                            }
                        } else if (revealCount != maxRows) {
                            revealCount = maxRows;
                            int endLine = Math.min(pageStart + revealCount, lineCount);
                            for (int i = pageStart; i < endLine; i++) shownChars[i] = charsPerLine;
                        }
                    }
                } catch (Exception e) {
                    GameCanvas.showMessage(e.toString());
                }
            }
        }
    }

    /**
     * Steps the highlight with wrap-around, for example down from the last of three options to
     * index 0, or confirms by moving to state 4 so tickScene sends the choice.
     */
    private void moveSelection() {
    	
        if ( GameCanvas.consumeKey(16896) ) {
            selected++;
            if (selected >= options.size()) selected = 0;
        } else if ( GameCanvas.consumeKey(8200)) {
            selected--;
            if (selected < 0) selected = (byte)(options.size() - 1);
        } else if ( GameCanvas.consumeKey(131136)) {
            savedState = state;
            state = 4;
        }
    }

    // ========================================================
    // 状态
    // ========================================================

    public static void reset() {
        text = null;
        options.removeAllElements();
        active = false;
        charsPerLine = 0;
        speaker = null;
        lineCount = 0;
        shownChars = new byte[0];
        revealCount = 0;
        pageStart = 0;
        optionsShown = false;
        ImageManager.pixels = null;
        state = 0;
    }

    /**
     * closed is set first, so paint and tickScene go inert. onEvent then gets the screen id, the
     * finished mode and the selected index before reset() clears the shared dialog.
     */
    public void tickScene() {
        if (closed) return;
        switch (state) {
            case 4:
            	closed=true;
                sceneManager.onEvent(screenId, savedState, selected, null);
                reset();
                break;
        }
    }

    public void onEnter(Graphics g) { phase = 1; }

    public void paint(Graphics g) {
        if (closed) return;
        switch(state) {
        case 1:
        try {
        	
        	if(text!=null)
        	drawBox(g);
        }catch (Exception e){
        	GameCanvas .showMessage("dug:"+e.toString());
        }
       
        	break;
        case 2:
        	drawOptions(g);
        	break;
        case 3:
        	drawBox(g);
        	// The first paint with all text visible opens the list and starts an 8-tick pause, so
        	// keys in the next 8 updates do not reach it.
        	if(allTextShown ) {
        		if(!optionsShown) {
        			waitTicks=8;
        			optionsShown =true;
        		}
        		drawOptions(g);
        	}
        	break;
        }
    }
    

    /**
     * The frame is count * rowHeight + 8 pixels high, so 3 rows of 20 give 68; each option is
     * centred on listWidth.
     */
    private void drawOptions(Graphics g) {
        int count = options.size();
        int height = count * rowHeight + 8;
        if (optionFrame != null) optionFrame.drawByKind(g, listX, listY, listWidth, height, 2100);
        
        
        for (int i = 0; i < count; i++) {
            String opt = (String)options.elementAt(i);
            int color;
            // The selected row gets a highlight bar and dark text; other rows get a black copy one
            // pixel right and down under light text.
            if (i == selected) {
                ImageManager.queueTyped((byte)1, listX + 4, listY + 4 + rowHeight * i, listWidth - 8, 20, true, 20, 0xFFE79E, 2100);
                color = 0x400000;
            } else {
                ImageManager.queueText(opt, listX + listWidth / 2 + 1, listY + i * rowHeight + 5, 17, 0, 2100);
                color = 0xF1F1B3;
            }
            ImageManager.queueText(opt, listX + listWidth / 2, listY + i * rowHeight + 4, Graphics.TOP | Graphics.HCENTER, color, 2100);
        }
    }
    
    /**
     * Draws the panel, or a plain black rectangle when no frame is loaded. It then draws the typed
     * text and the animated cursor at the bottom-right, plus a nameplate above the box when a
     * speaker is set.
     */
    private void drawBox(Graphics g) {
        if (panelFrame != null) {
            ImageManager.queueTyped((byte)8, boxX + 3, boxY + 3, boxW - 6, boxH - 6, true, 0, 0xE0996633, 2100);
            panelFrame.drawByKind(g, boxX, boxY, boxW, boxH, 2100);
        } else {
            g.setClip(boxX, boxY, boxW, boxH);
            g.setColor(0);
            g.fillRect(boxX, boxY, boxW, boxH);
        }
        drawText(g);
        if (cursorIcon != null) {
            cursorIcon.update();
            cursorIcon.draw(boxX + boxW - 10, boxY + boxH - 8, 2100);
        }
        if (speaker != null) {
        	ImageManager .queueTyped ((byte) 1, boxX + 11, boxY - GameCanvas.fontHeight+1 , GameCanvas.font.stringWidth(speaker) + padding * 4 - 6, lineHeight + padding - 6, true, 0, 0x996633, 2100);
            panelFrame.drawByKind(g, boxX + 8, boxY - GameCanvas.fontHeight-2 , GameCanvas.font.stringWidth(speaker) + padding * 4, lineHeight + padding, 2100);
            ImageManager.queueText(speaker, boxX + padding * 2 + 8, boxY - GameCanvas.fontHeight + padding / 2, 20, COLORS[0], 2100);
        }
    }



    

    // ========================================================
    // 选项列表模式
    // ========================================================

    private static Vector options = new Vector();
    private static NinePatch optionFrame;
    private short listX, listY;
    public short listWidth;
    public short rowHeight;
    private byte selected;

    public void setListPosition(int x, int y) { this.listX = (short)x; this.listY = (short)y; }
    public void setRowSize(int w, int h) { this.listWidth = (short)w; this.rowHeight = (short)h; }

    public static void initOptionFrame() {
        if (optionFrame == null) {
            optionFrame = new NinePatch();
            optionFrame.load(152, new short[]{153, 154}, null, new int[]{0x996633});
        }
        ImageManager.getImageById(170);
    }

    /**
     * Reopens the box and selects the first entry; a null array only shows a message and leaves
     * the previous options in place.
     */
    public void setOptions(String[] texts) {
        closed = false;
        active = true;
        selected = 0;
        if (texts == null) { GameCanvas.showMessage("addSelect wrong :null"); return; }
        if (options != null) options.removeAllElements();
        else options = new Vector();
        int len = texts.length;
        for (int i = 0; i < len; i++) options.addElement(texts[i]);
    }

}
