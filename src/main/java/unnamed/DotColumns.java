/*
 * Draws a screen transition as a wave of growing or shrinking dots on a grid of 16-pixel cells.
 * setup picks opening (dots shrink away) or closing (dots grow) and the direction, sizes the grid
 * to the screen and fills every cell with the start level. Each draw call changes the level of
 * every started column by one and paints it. Column i starts once tick passes i. step advances
 * tick and sets the static done flag when the last column reaches its end level. Levels change
 * only inside draw, so step sees progress only when draw runs between steps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class DotColumns {
    private byte[][] cells;
    private byte cellWidth;
    private byte cellHeight;
    private short columns;
    private short rows;
    public static boolean done = true;
    public static boolean started = false;
    public int delay = 8000;
    public boolean opening;
    boolean fromLeft;
    int tick;

    public void setup(int mode, int speed) {
        // Mode 0 opens from the left, 1 closes from the left, 2 opens from the right, 3 closes
        // from the right.
        this.opening = mode % 2 == 0;
        this.fromLeft = mode < 2;
        this.cellWidth = 16;
        this.cellHeight = 16;
        done = false;
        started = false;
        // Two spare columns let the offset dot copies cover the screen edges; a 240-pixel width
        // gives 17 columns.
        this.columns = (short) ((GameCanvas.screenWidth / this.cellWidth) + 2);
        this.rows = (short) ((GameCanvas.screenHeight / this.cellWidth) + 1);
        this.cells = new byte[this.columns][this.rows];
        for (int i = 0; i < this.cells.length; i++) {
            for (int j = 0; j < this.cells[i].length; j++) {
                if (this.opening) {
                    // Opening cells start at level 16, drawn as solid squares, and count down;
                    // closing cells start empty and count up.
                    this.cells[i][j] = this.cellWidth;
                } else {
                    this.cells[i][j] = 0;
                }
            }
        }
        this.tick = 0;
        this.delay = speed;
    }

    /**
     * Maps a level to a centered shape: levels 1–2 give a 2-pixel dot, 3–4 give 4, and so on up to
     * 11–13, which give a 13-pixel circle. Level 5 has size 6 at offset (16-6)/2 = 5. Levels 0 or
     * below draw nothing.
     */
    public void drawDot(Graphics g, int x, int y, int level) {
        int size = 0;
        switch (level) {
            case 1:
            case 2:
                size = 2;
                g.fillRect(x + ((this.cellWidth - size) / 2), y + ((this.cellHeight - size) / 2), 2, 2);
                break;
            case 3:
            case 4:
                size = 4;
                x += (this.cellWidth - size) / 2;
                y += (this.cellHeight - size) / 2;
                g.fillRect(x + 1, y, 2, 4);
                g.fillRect(x, y + 1, 4, 2);
                break;
            case 5:
            case 6:
                size = 6;
                x += (this.cellWidth - size) / 2;
                y += (this.cellHeight - size) / 2;
                g.fillRect(x + 2, y, 2, 6);
                g.fillRect(x, y + 2, 6, 2);
                g.fillRect(x + 1, y + 1, 4, 4);
                break;
            case 7:
            case 8:
                size = 8;
                x += (this.cellWidth - size) / 2;
                y += (this.cellHeight - size) / 2;
                g.fillRect(x + 3, y, 2, 8);
                g.fillRect(x, y + 3, 8, 2);
                g.fillRect(x + 1, y + 1, 6, 6);
                break;
            case 9:
            case 10:
                size = 10;
                x += (this.cellWidth - size) / 2;
                y += (this.cellHeight - size) / 2;
                g.fillRect(x + 3, y, 3, 9);
                g.fillRect(x, y + 3, 9, 3);
                g.fillRect(x + 1, y + 1, 7, 7);
                break;
            case 11:
            case 12:
            case 13:
                size = 13;
                g.fillArc(x + ((this.cellWidth - size) / 2), y + ((this.cellHeight - size) / 2), 13, 13, 0, 360);
                break;
        }
        // Above 13 the whole 16x16 cell at x,y is filled, not centered.
        if (level > 13) {
            g.fillRect(x, y, 16, 16);
        }
    }

    public void step() {
        if (!done) {
            this.tick++;
            if (this.opening) {
                // Only column columns-1, row 0 is tested, because columns start in index order and
                // the last one finishes last.
                if (this.cells[this.columns - 1][0] <= 0) {
                    done = true;
                }
            } else if (this.cells[this.columns - 1][0] >= this.cellWidth) {
                done = true;
            }
        }
    }

    public void draw(Graphics g) {
        g.setColor(0);
        for (int i = 0; i < this.cells.length; i++) {
            for (int j = 0; j < this.cells[i].length; j++) {
                // From the right, x is screenWidth+16-16*i, so column 0 starts one cell beyond the
                // right edge.
                int x = this.fromLeft ? this.cellWidth * i : (GameCanvas.screenWidth + 16) - (this.cellWidth * i);
                int y = this.cellHeight * j;
                // Column i changes by one level on each draw once tick exceeds i, so an opening
                // column goes from 16 to 0 in 16 draws.
                if (this.tick > i) {
                    if (this.opening) {
                        this.cells[i][j] = (byte) (this.cells[i][j] - 1);
                        // A cell that just reached 0 is not painted.
                        if (this.cells[i][j] == 0) {
                            continue;
                        }
                    } else {
                        this.cells[i][j] = (byte) (this.cells[i][j] + 1);
                    }
                    // Each cell is painted twice, half a cell up and one and a half cells left,
                    // which staggers the dot pattern.
                    drawDot(g, x, y - (this.cellWidth / 2), this.cells[i][j]);
                    drawDot(g, x - (this.cellWidth + (this.cellWidth / 2)), y, this.cells[i][j]);
                } else if (this.opening) {
                    drawDot(g, x, y - (this.cellWidth / 2), this.cellWidth);
                    drawDot(g, x - (this.cellWidth + (this.cellWidth / 2)), y, this.cellWidth);
                }
            }
        }
    }
}
