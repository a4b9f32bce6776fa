package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * An animation read from a ".sprite" text file and drawn from one png (an image slot of ResourceIds).
 *
 * .sprite format (ASCII; '#' starts a comment that runs to the end of the line):
 * <pre>
 * 16
 * 0,-8,-16,4,-8,-16,16,16 1,-8,-16,4,-8,-16,16,16
 * 2,-8,-16,2,-8,-16,16,16,-4,-20,8,8
 * </pre>
 * The first number is frameSize: the png is a grid of square cells of frameSize pixels, numbered row by row
 * (ImageManager.splitImage cuts the same cells). Every following line is one action (a sequence of frames);
 * frames are separated by blanks, and the numbers of a frame by commas:
 * cell,offX,offY,duration,bx,by,bw,bh[,ax,ay,aw,ah ...]
 * cell = grid cell to draw (-1 draws nothing); offX,offY = top-left corner of the cell relative to the point
 * the sprite is drawn at; duration = ticks the frame is shown (at least 1); bx,by,bw,bh = the body box (box 0),
 * relative to the same point; further groups of four are attack boxes 1, 2, ... (used by collidesWith).
 */
public class Sprite
{
	public String sheetName;
	public String pngName;
	public short resourceIndex;
	public int frameSize;
	public boolean keepLoaded;
	public boolean visible = true;
	public byte drawMode;
	public byte speed;
	public byte hold;
	public byte pendingCount;
	/**
	 * frames[action][frame] holds that frame's numbers: cell, offX, offY, duration, then boxes in
	 * groups of four.
	 */
	private short[][][] frames;
	private int action;
	private int frameIndex;
	private int step;
	private int x;
	private int y;
	private short[] clip;

	public Sprite()
	{
	}

	public Sprite(Sprite template)
	{
		sheetName = template.sheetName;
		pngName = template.pngName;
		resourceIndex = template.resourceIndex;
		frameSize = template.frameSize;
		// The frame table is shared with template; action, frame, step and position start fresh.
		frames = template.frames;
	}

	public void load(String sheet, String png) throws IOException
	{
		InputStream in = getClass().getResourceAsStream(sheet);

		if (in == null)
		{
			throw new IOException(sheet);
		}

		Vector actions = new Vector();
		Vector line = new Vector();
		// A frame holds at most 256 numbers; more throws ArrayIndexOutOfBoundsException.
		short[] numbers = new short[256];
		int count = 0;
		int value = 0;
		int size = 0;
		boolean digits = false;
		boolean negative = false;
		boolean comment = false;
		int c = 0;

		while (c != -1)
		{
			c = in.read();

			if (c == '#')
			{
				comment = true;
			}

			// The '-' must come right before the digits; a blank after it resets the sign.
			if (!comment && c == '-')
			{
				negative = true;
			}
			else if (!comment && c >= '0' && c <= '9')
			{
				value = value * 10 + c - '0';
				digits = true;
			}
			else
			{
				if (digits)
				{
					numbers[count++] = (short) (negative ? -value : value);
				}

				value = 0;
				digits = false;
				negative = false;

				// A comma only ends a number; a blank, newline, end of file or comment also ends
				// the frame.
				if (c != ',' || comment)
				{
					if (count > 0)
					{
						// The first number in the file becomes frameSize; the rest of that first
						// group is ignored.
						if (size == 0)
						{
							size = numbers[0];
						}
						else
						{
							short[] frame = new short[count];
							System.arraycopy(numbers, 0, frame, 0, count);
							line.addElement(frame);
						}

						count = 0;
					}

					// A newline or end of file closes the action; blank and comment-only lines add
					// none because line is empty.
					if ((c == '\n' || c == -1) && line.size() > 0)
					{
						short[][] sequence = new short[line.size()][];
						line.copyInto(sequence);
						actions.addElement(sequence);
						line.removeAllElements();
					}

					if (c == '\n')
					{
						// The comment ends here, after the '\n' has already closed the action
						// above.
						comment = false;
					}
				}
			}
		}

		in.close();
		frames = new short[actions.size()][][];
		actions.copyInto(frames);
		frameSize = size;
		sheetName = sheet;
		setPng(png);

		// keepLoaded must be set before load for the png to be cut into frameSize cells here.
		if (keepLoaded)
		{
			ImageManager.splitImage(resourceIndex, frameSize);
		}
	}

	public void setPng(String png)
	{
		pngName = png;
		resourceIndex = ImageManager.indexOfResource(png);
	}

	/**
	 * Setting the current action again keeps frame and step, so calling this every tick doesn't
	 * restart it.
	 */
	public void setAction(int a)
	{
		if (a != action)
		{
			action = a;
			frameIndex = 0;
			step = 0;
		}
	}

	public int getAction()
	{
		return action;
	}

	public int getActionCount()
	{
		return frames.length;
	}

	public int getFrameIndex()
	{
		return frameIndex;
	}

	public int getLength()
	{
		return frames[action].length;
	}

	public void update()
	{
		// Each update with hold above 0 only counts hold down; the frame doesn't advance.
		if (hold > 0)
		{
			hold--;
			return;
		}

		// speed is added to each frame's duration: duration 3 with speed 1 shows the frame for 4
		// updates.
		if (++step >= frames[action][frameIndex][3] + speed)
		{
			step = 0;

			if (++frameIndex >= frames[action].length)
			{
				frameIndex = 0;

				// pendingCount drops by one per completed loop; isReady turns true at 0.
				if (pendingCount > 0)
				{
					pendingCount--;
				}
			}
		}
	}

	public boolean isFinished()
	{
		// True on the update just before the action wraps back to frame 0.
		return frameIndex == frames[action].length - 1
				&& step >= frames[action][frameIndex][3] + speed - 1;
	}

	public boolean isReady()
	{
		return pendingCount <= 0;
	}

	public int getStep()
	{
		return step;
	}

	public void setStep(int s)
	{
		step = s;
	}

	public void advanceFrames(int n)
	{
		frameIndex += n;

		// Clamps at the last frame; step is left as it was.
		if (frameIndex >= frames[action].length)
		{
			frameIndex = frames[action].length - 1;
		}
	}

	public void setPosition(int px, int py)
	{
		x = px;
		y = py;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public void setClip(short[] r)
	{
		clip = r;
	}

	public void draw()
	{
		draw(x, y, y);
	}

	public void draw(int px, int py)
	{
		draw(px, py, py);
	}

	public void draw(int px, int py, int depth)
	{
		// Drawing moves the sprite, so later collision tests use this position even when nothing
		// is drawn.
		x = px;
		y = py;
		short[] frame = frames[action][frameIndex];

		if (!visible || frame[0] < 0)
		{
			return;
		}

		int left = px + frame[1];
		int top = py + frame[2];
		int h = frameSize;

		// Only the clip's bottom edge (clip[1] + clip[3]) cuts the frame: top 100 with clip y 90,
		// h 20 leaves 10 rows.
		if (clip != null && top + h > clip[1] + clip[3])
		{
			h = clip[1] + clip[3] - top;
		}

		if (h <= 0)
		{
			return;
		}

		if (keepLoaded)
		{
			ImageManager.queueImageFrame(resourceIndex, left, top, frame[0], frameSize, h, 20, drawMode, depth, false);
		}
		else
		{
			// Cells are numbered row by row: cell 5 in a 64-pixel-wide png of 16-pixel cells is
			// column 1, row 1.
			int columns = ImageManager.getImageWidth(resourceIndex) / frameSize;
			ImageManager.queueImageRegion(resourceIndex, left, top, frame[0] % columns * frameSize,
					frame[0] / columns * frameSize, frameSize, h, 20, drawMode, depth);
		}
	}

	public short[] getFrameRectAt(int i)
	{
		short[] frame = frames[action][frameIndex];
		// Box i starts at 4 + 4i (box 0 at 4..7, box 1 at 8..11); a frame without it gives null,
		// otherwise a new array.
		int k = 4 + 4 * i;

		if (k + 3 >= frame.length)
		{
			return null;
		}

		return new short[] { frame[k], frame[k + 1], frame[k + 2], frame[k + 3] };
	}

	public short[] getCollisionBox()
	{
		return getFrameRectAt(0);
	}

	public int getWidth()
	{
		// getWidth and getHeight need a body box in the current frame; without one they throw
		// NullPointerException.
		return getFrameRectAt(0)[2];
	}

	public int getHeight()
	{
		return getFrameRectAt(0)[3];
	}

	public boolean collidesRect(int i, int rx, int ry, int rw, int rh)
	{
		short[] r = getFrameRectAt(i);
		return r != null && ImageManager.intersects(x + r[0], y + r[1], r[2], r[3], rx, ry, rw, rh);
	}

	public boolean collidesWith(Sprite other)
	{
		// If this frame has attack boxes, other's current frame must have a body box.
		short[] r = other.getFrameRectAt(0);
		int i = 1;

		while (getFrameRectAt(i) != null)
		{
			if (collidesRect(i, other.x + r[0], other.y + r[1], r[2], r[3]))
			{
				return true;
			}

			i++;
		}

		return false;
	}
}
