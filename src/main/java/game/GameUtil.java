/*
 * Helpers the game screen uses for storage, resource loading and drawing. One RecordStore is
 * shared by every load and save call, and the first such call opens and seeds it. Its records hold
 * ten ints or ten UTF strings each. Map resources are parsed into a MapCache. drawMap renders the
 * cache's three tile layers into an off-screen buffer and copies the requested view to the screen
 * through drawImageClipped, redrawing the buffer only when the view leaves it. Frame rectangles
 * come from screen.frameTables, so screen must be set and its tables filled before maps or fonts
 * load. loadMapData also needs the static canvas.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{
	/**
	 * Supplies the sprite table, sprite sheet, frame tables and clip size read by the drawing and
	 * frame-loading methods; it must be set before any of them run.
	 */
	GameScreen screen;

	/**
	 * loadMapData uses it to open resources relative to its class and to load the tile sheet, so
	 * it must be non-null before a map is loaded.
	 */
	public static GameScreen canvas=null;
	/**
	 * Reads ten UTF strings from the given record, opening the store first if needed. Any failure
	 * is swallowed, so entries not yet read stay null. In a newly seeded store the string records
	 * are ids 31 to 60, because openRecordStore adds the thirty int records first.
	 */
	static final String[] loadStrings(int recordId)
	{
		if (recordStore == null)
		{
			openRecordStore();
		}
		String ret[] = new String[10];
		try
		{
			byte b[] = recordStore.getRecord(recordId);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(b));
			int i = 0;
			for (i = 0; i < 10; i++)
			{
				ret[i] = dataInputStream.readUTF();
			}
			dataInputStream.close();
		} catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Writes strings.length strings, but loadStrings reads exactly 10, so pass 10 to read back
	 * without nulls. Errors are ignored.
	 */
	static final void saveStrings(String strings[], int recordId)
	{
		if (recordStore == null)
		{
			openRecordStore();
		}
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			for (int i = 0; i < strings.length; i++)
			{
				dataoutputstream.writeUTF(strings[i]);
			}
			dataoutputstream.close();
			byte b[] = bytearrayoutputstream.toByteArray();
			recordStore.setRecord(recordId, b, 0, b.length);
		} catch (Exception e)
		{
		}
	}

	/**
	 * Writes each value as a 4-byte big-endian int, replacing the record's contents. loadInts
	 * reads back exactly ten, so an array of another length does not round-trip. Errors are
	 * printed, not thrown.
	 */
	static final void saveInts(int values[], int recordId)
	{
		if (recordStore == null)
		{
			openRecordStore();
		}
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			for (int i = 0; i < values.length; i++)
			{
				dataoutputstream.writeInt(values[i]);
			}
			dataoutputstream.close();
			byte b[] = bytearrayoutputstream.toByteArray();
			recordStore.setRecord(recordId, b, 0, b.length);
		} catch (Exception exception)
		{
			System.out.println(exception.toString());
		}
	}

	/**
	 * Opens or creates the store and seeds it only when it holds no records. Seeding adds thirty
	 * records of ten ints, then thirty records of ten copies of emptyText. Record ids in a new
	 * store start at 1, so the int records are 1 to 30 and the string records 31 to 60.
	 */
	static final void openRecordStore()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("W56", true);
			// Returning whenever any record exists keeps later opens from adding the sixty seed
			// records again.
			if (recordStore.getNumRecords() != 0)
			{
				return;
			}
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			// Starts at 1000 and drops by 100 after each write, giving 1000, 900, ... down to 100.
			int score = 1000;
			int i = 0;
			for (i = 0; i < 10; i++)
			{
				dataoutputstream.writeInt(score);
				score -= 100;
			}

			dataoutputstream.close();
			byte b[] = bytearrayoutputstream.toByteArray();
			for (i = 0; i < 30; i++)
			{
				int id = recordStore.addRecord(b, 0, b.length);
				System.out.println("id=" + id);
			}

			bytearrayoutputstream = new ByteArrayOutputStream();
			dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			for (i = 0; i < 10; i++)
			{
				dataoutputstream.writeUTF(emptyText);
			}

			dataoutputstream.close();
			b = bytearrayoutputstream.toByteArray();
			for (i = 0; i < 30; i++)
			{
				int id = recordStore.addRecord(b, 0, b.length);
				System.out.println("id=" + id);
			}

		} catch (Exception exception)
		{
			System.out.println(exception.toString());
		}
	}

	/**
	 * Draws the frame screen.sprites[spriteIndex], cut from screen.spriteSheet, with its top-left
	 * at x, y, clipped the same way as drawImageClipped.
	 */
	final public void drawSpriteAt(Graphics g, int spriteIndex, int x, int y, int z)
	{
		SpriteFrame spriteframe = screen.sprites[spriteIndex];
		drawImageClipped(g, screen.spriteSheet, x, y, spriteframe.offsetX, spriteframe.offsetY, spriteframe.width, spriteframe.height);
	}

	/**
	 * Text returned by getLabel. Empty entries hold their slots, so each later label keeps its
	 * index.
	 */
	private static final String[] labels = { "\u65B0\u6e38\u620F",
	"\u786E\u5B9A",
	"\u6E38\u620F\u5E2E\u52A9",
	"\u6E38\u620F\u5173\u4E8E",
	"\u9000\u51FA\u6E38\u620F",
	"\u52A0\u8F7D\u6E38\u620F",
	"\u91CD\u65B0\u5F00\u59CB",
	"\u56DE\u4E3B\u83DC\u5355",
	"\u7EE7\u7EED\u6E38\u620F",
	"\u4F0A\u683C\u5854\u592B",
	"\u5361\u624E\u514B",
	"\u9009\u62E9\u56FD\u5BB6",
	"\u6682\u505C",
	"\u57FA\u5730",
	"\u5236\u9020\u5de5\u5382",
	"\u98DE\u673A\u573A",
	"\u7814\u53d1\u4e2d\u5fc3",
	"\u5356",
	"\u6539\u8FDB",
	"\u662F",
	"\u5426",
	"\u6b65\u5175",
	"\u5766\u514b",
	"\u76f4\u5347\u98de\u673a",
	"\u6218\u6597\u673a",
	"\u8d44\u91d1\u4e0d\u8db3",
	"",
	"\u5EFA\u9020",
	"\u4efb\u52a1\u5931\u8d25",
	"\u4efb\u52a1",
	"\u6E38\u620F\u65F6\u95F4",
	"",
	"\u5206\u6570",
	"\u73A9\u5BB6",
	"\u5173\u5361 1",
	"\u5173\u5361 2",
	"\u5173\u5361 3",
	"\u5173\u5361 4",
	"\u5173\u5361 5",
	"\u51fb\u6bc1\u6570",
	"\u6b65\u5175",
	"\u5766\u514b",
	"\u76f4\u5347\u98de\u673a",
	"\u6218\u6597\u673a",
	"\u67AA\u68B0",
	"\u603B\u8BA1",
	"\u73A9\u5BB6",
	"\u7535\u8111",
	"\u7B80\u5355",
	"\u666e\u901a",
	"\u56f0\u96be",
	"\u9009\u62E9\u96BE\u5EA6",
	"",
	"\u9009\u62E9\u5173\u5361",
	"\u4F60\u7684\u540D\u5B57",
	"", "", "", "", "", "", "", "", "", "", "", "",
	"\u83DC\u5355",
	"",
	"\u672C\u5173",
	"", "", "", "", "", "", "", "", "", "", "",
	"\u4efb\u52a1\u5b8c\u6210" };

	private static final char[] readUnusedChars(InputStream inputstream) throws IOException
	{
		return null;
	}

	/**
	 * Decodes the stream as 16-bit little-endian code units until end of stream; for example,
	 * bytes 0x41 0x00 give 'A'.
	 */
	private static final char[] readChars(InputStream inputstream) throws IOException
	{
		StringBuffer chars = new StringBuffer();
		int first = 0;
		int low = 0;
		int high = 0;
		int code = 0;
		while ((first = inputstream.read()) != -1)
		{

			low = first & 0xff;
			// The cast sign-extends, and the 0xffff mask below drops the extra bits. If the stream
			// ends after a low byte, read returns -1, which becomes a high byte of 0xFF, so 0x41
			// alone gives 0xFF41.
			high = (byte) inputstream.read() << 8;
			code = (high | low) & 0xffff;

			chars.append((char) code);
		}

		return chars.toString().toCharArray();
	}

	/**
	 * Pixel width of each character of text, filled by setText; drawTextFrames returns early while
	 * it is null.
	 */
	static int[] charWidths;

	/**
	 * Maps a character to its slot in a font frame array. Each code from U+0430 to U+044F and its
	 * uppercase form 0x20 below share one slot, from 115 upward. Digits '0' to '9' give 49 to 58,
	 * and the listed punctuation gets fixed slots. Any other character, including Latin letters
	 * and space, returns -1.
	 */
	public final int charToIndex(char s)
	{
		if ((s == '\u0430') || (s == '\u0410'))
		{
			return 115;
		}
		if ((s == '\u0431') || (s == '\u0411'))
		{
			return 116;
		}
		if ((s == '\u0432') || (s == '\u0412'))
		{
			return 117;
		}
		if ((s == '\u0433') || (s == '\u0413'))
		{
			return 118;
		}
		if ((s == '\u0434') || (s == '\u0414'))
		{
			return 119;
		}
		if ((s == '\u0435') || (s == '\u0415'))
		{
			return 120;
		}
		if ((s == '\u0436') || (s == '\u0416'))
		{
			return 121;
		}
		if ((s == '\u0437') || (s == '\u0417'))
		{
			return 122;
		}
		if ((s == '\u0438') || (s == '\u0418'))
		{
			return 123;
		}
		if ((s == '\u0439') || (s == '\u0419'))
		{
			return 123;
		}
		if ((s == '\u043A') || (s == '\u041A'))
		{
			return 124;
		}
		if ((s == '\u043B') || (s == '\u041B'))
		{
			return 125;
		}
		if ((s == '\u043C') || (s == '\u041C'))
		{
			return 126;
		}
		if ((s == '\u043D') || (s == '\u041D'))
		{
			return 127;
		}
		if ((s == '\u043E') || (s == '\u041E'))
		{
			return 128;
		}
		if ((s == '\u043F') || (s == '\u041F'))
		{
			return 129;
		}
		if ((s == '\u0440') || (s == '\u0420'))
		{
			return 130;
		}
		if ((s == '\u0441') || (s == '\u0421'))
		{
			return 131;
		}
		if ((s == '\u0442') || (s == '\u0422'))
		{
			return 132;
		}
		if ((s == '\u0443') || (s == '\u0423'))
		{
			return 133;
		}
		if ((s == '\u0444') || (s == '\u0424'))
		{
			return 134;
		}
		if ((s == '\u0445') || (s == '\u0425'))
		{
			return 135;
		}
		if ((s == '\u0446') || (s == '\u0426'))
		{
			return 136;
		}
		if ((s == '\u0447') || (s == '\u0427'))
		{
			return 137;
		}
		if ((s == '\u0448') || (s == '\u0428'))
		{
			return 138;
		}
		if ((s == '\u0449') || (s == '\u0429'))
		{
			return 139;
		}
		if ((s == '\u044B') || (s == '\u042B'))
		{
			return 140;
		}
		if ((s == '\u044A') || (s == '\u042A'))
		{
			return 141;
		}
		if ((s == '\u044C') || (s == '\u042C'))
		{
			return 142;
		}
		if ((s == '\u044D') || (s == '\u042D'))
		{
			return 143;
		}
		if ((s == '\u044E') || (s == '\u042E'))
		{
			return 144;
		}
		if ((s == '\u044F') || (s == '\u042F'))
		{
			return 145;
		}
		if (s == ':')
		{
			return 109;
		}
		if (s == '.')
		{
			return 110;
		}
		// 39 is the apostrophe's character code.
		if (s == 39)
		{
			return 65;
		}
		if (s == '-')
		{
			return 112;
		}
		if (s == '!')
		{
			return 111;
		}
		if (s == ',')
		{
			return 177;
		}
		if (s == '*')
		{
			return 114;
		}
		if (s == '#')
		{
			return 113;
		}
		if (s == '$')
		{
			return 101;
		}
		if (s == '?')
		{
			return 178;
		}
		if (s == '1')
		{
			return 50;
		}
		if (s == '2')
		{
			return 51;
		}
		if (s == '3')
		{
			return 52;
		}
		if (s == '4')
		{
			return 53;
		}
		if (s == '5')
		{
			return 54;
		}
		if (s == '6')
		{
			return 55;
		}
		if (s == '7')
		{
			return 56;
		}
		if (s == '8')
		{
			return 57;
		}
		if (s == '9')
		{
			return 58;
		}
		if (s == '0')
		{
			return 49;
		}
		if (s == '(')
		{
			return 148;
		}
		if (s == ')')
		{
			return 149;
		} else
		{
			return -1;
		}
	}

	/**
	 * Estimates width at a flat 15 px per character, so "abc" is 45 px; charWidths is not
	 * consulted.
	 */
	static final int textWidth(String s)
	{
		return s.length() * 15;
	}

	/**
	 * Returns only the pieces a '|' closes: "a|b|" gives {"a", "b"}, and in "a|b|c" the trailing
	 * "c" is dropped. An empty string returns null, text with no '|' returns an empty array, and
	 * two adjacent bars give an empty piece.
	 */
	public static final String[] splitText(String text, int i)
	{
		int start = 0;
		int end = 0;
		String pieces[] = null;
		if (text.length() == 0)
		{
			return pieces;
		}
		Vector vector = new Vector();
		for (; (end = text.indexOf("|", start)) != -1; start = end + 1)
		{
			vector.addElement(text.substring(start, end));
		}

		pieces = new String[vector.size()];
		for (int l = 0; l < vector.size(); l++)
		{
			pieces[l] = (String) vector.elementAt(l);
		}

		return pieces;
	}

	/**
	 * Null until the first load or save call runs openRecordStore.
	 */
	public static RecordStore recordStore;
	/**
	 * openRecordStore writes this ten times into each seeded string record.
	 */
	static String emptyText = "\u043f\u0443\u0441\u0442\u043e";

	/**
	 * Parses a map resource in this order: one skipped byte, two skipped length-prefixed strings,
	 * the sheet file name, then three layers. Each layer is a little-endian byte count followed by
	 * that many bytes. An IOException is printed, which can leave the cache partly filled.
	 */
	public final void loadMapData(String path, MapCache mapcache)
	{
		try
		{
			// With the cache origin at -1000, drawMap's containment test fails for any
			// non-negative view position, so the next draw rebuilds the buffer from the new
			// layers.
			mapcache.cacheX = -1000;
			mapcache.cacheY = -1000;
			DataInputStream datainputstream = new DataInputStream(canvas.getClass().getResourceAsStream(path));

			datainputstream.readByte();
			readString(datainputstream);
			readString(datainputstream);
			String sheetPath = readString(datainputstream);
			// Replaces the last four characters with ".png" and adds a leading slash, so
			// "tiles.xyz" becomes "/tiles.png". The same path is the key loadFrames looks up.
			sheetPath = (new StringBuffer("/")).append(sheetPath.substring(0, sheetPath.length() - 4)).append(".png").toString();
			mapcache.sheet = canvas.loadCachedImage(sheetPath);

			mapcache.frames = null;
			// Layer frame indexes are read as unsigned bytes, so they must stay below 195. Every
			// key in the sheet's frame table must also be below 195.
			mapcache.frames = new SpriteFrame[195];
			// The frames for this sheet must already be registered in screen.frameTables.
			loadFrames(sheetPath, mapcache.frames);

			// The count must be a multiple of 3, because drawMap reads each layer as (x, y, frame)
			// triples.
			int count = readLittleEndianInt(datainputstream);
			mapcache.bottomLayer = new byte[count];
			for (int i = 0; i != count; i++)
			{
				mapcache.bottomLayer[i] = datainputstream.readByte();
			}

			count = readLittleEndianInt(datainputstream);
			mapcache.middleLayer = new byte[count];
			for (int j = 0; j != count; j++)
			{
				mapcache.middleLayer[j] = datainputstream.readByte();
			}

			count = readLittleEndianInt(datainputstream);
			mapcache.topLayer = new byte[count];
			for (int k = 0; k != count; k++)
			{
				mapcache.topLayer[k] = datainputstream.readByte();
			}
			datainputstream.close();

		} catch (IOException ioexception)
		{
			System.err.println(ioexception.toString());
		}
	}

	/**
	 * Reads four bytes as a big-endian int and reverses them: bytes 10 00 00 00 read as 0x10000000
	 * and return 16. The final & 0xff removes the sign bits that >> 24 copies in.
	 */
	public final int readLittleEndianInt(DataInputStream datainputstream) throws IOException
	{
		int i = datainputstream.readInt();
		return (i & 0xff) << 24 | ((i >> 8) & 0xff) << 16 | ((i >> 16) & 0xff) << 8 | (i >> 24) & 0xff;
	}

	/**
	 * x and y are clipped to the visible area, while x2 and y2 keep the requested spot so the
	 * image is not shifted. For x = -10 and width 30, 20 px show from x 0 and the image is drawn
	 * at -10 - sourceX.
	 */
	public final void drawImageClipped(Graphics g, Image img, int x, int y, int sourceX, int sourceY, int width, int height)
	{
		int x2 = x;
		int y2 = y;
		if (x < 0)
		{
			// clip to left of screen
			width += x;
			x = 0;
			if (width <= 0)
			{
				// it's off screen
				return;
			}
		}
		if (y < 0)
		{
			height += y;
			y = 0;
			if (height <= 0)
			{
				return;
			}
		}
		// The right and bottom edges use the screen's clip size, while the early returns below and
		// the clip reset after drawing use a fixed 176 by 208 area.
		if (y + height >= screen.clipHeight)
		{
			height = screen.clipHeight - y;
		}
		if (x + width >= screen.screenWidth)
		{
			width = screen.screenWidth - x;
		}
		if (x >= 176)
		{
			return;
		}
		if (y >= 208)
		{
			return;
		}
		g.setClip(x, y, width, height);
		g.drawImage(img, x2 - sourceX, y2 - sourceY, Graphics.TOP | Graphics.LEFT);
		// Restores the full-screen clip, so later drawing on g is not limited to this rectangle.
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Draws the view whose map position is screenCx, screenCy and whose size is width by height,
	 * at screenX, screenY on g. If the buffer already covers that view, the view is copied
	 * straight from it. Otherwise the buffer is moved around the view, cleared to black and
	 * redrawn from the bottom, middle and top layers in that order, so later layers cover earlier
	 * ones.
	 */
	public final void drawMap(MapCache mapcache, int screenCx, int screenCy, int screenX, int screenY, int width, int height, Graphics g)
	{
		if (mapcache.cacheImage != null)
		{
			// The view counts as inside when both of its edges on each axis fall within the 288 by
			// 150 buffer; equal edges count as inside.
			if (mapcache.cacheX <= screenCx && mapcache.cacheX + MapCache.SCREEN_CACHE_WIDTH >= screenCx + width && mapcache.cacheY <= screenCy && mapcache.cacheY + MapCache.SCREEN_CACHE_HEIGHT >= screenCy + height)
			{

				drawImageClipped(g, mapcache.cacheImage, screenX, screenY, screenCx - mapcache.cacheX, //
						screenCy - mapcache.cacheY, width, height);

				return;
			}
		}

		int visibleWidth = 0;
		int visibleHeight = 0;
		// create it
		if (mapcache.cacheImage == null)
		{
			// Created once and reused for every later rebuild and every map.
			mapcache.cacheImage = Image.createImage(MapCache.SCREEN_CACHE_WIDTH, MapCache.SCREEN_CACHE_HEIGHT);
			mapcache.cacheGraphics = mapcache.cacheImage.getGraphics();
		}
		Image sheet = mapcache.sheet;
		int size1 = mapcache.bottomLayer.length;
		int size2 = mapcache.middleLayer.length;
		int size3 = mapcache.topLayer.length;
		// Centres the view horizontally and puts it at the buffer's bottom. For width 176 and
		// height 100, cacheX is screenCx - 56 and cacheY is screenCy - 50, leaving 56 px spare on
		// each side and 50 px above.
		mapcache.cacheX = screenCx - ((MapCache.SCREEN_CACHE_WIDTH - width) >> 1);
		mapcache.cacheY = screenCy - (MapCache.SCREEN_CACHE_HEIGHT - height);

		// prepare values
		Graphics cacheGraphics = mapcache.cacheGraphics;
		int actX = mapcache.cacheX;
		int actY = mapcache.cacheY;
		// draw background
		cacheGraphics.setClip(0, 0, MapCache.SCREEN_CACHE_WIDTH, MapCache.SCREEN_CACHE_HEIGHT);
		// The clip was reset just before, because the tile loops of the previous rebuild leave it
		// set to the last tile drawn and would otherwise limit this fill.
		cacheGraphics.setColor(0, 0, 0);
		cacheGraphics.fillRect(0, 0, MapCache.SCREEN_CACHE_WIDTH, MapCache.SCREEN_CACHE_HEIGHT);
		// draw bottom layer
		int mapX = 0;
		int mapY = 0;
		int drawX = 0;
		int drawY = 0;
		// Each entry is three bytes: tile x, tile y and frame index. Coordinates are in 8 px
		// units, so tile (3, 2) sits at map pixel (24, 16).
		for (int i = 0; i < size1; i += 3)
		{
			int tileX = mapcache.bottomLayer[i];
			int tileY = mapcache.bottomLayer[i + 1];
			// Tile coordinates and frame indexes are unsigned bytes; a value of -56 becomes 200,
			// which for a coordinate is 1600 px after the shift by 3 (8 px per unit).
			if (tileX < 0) tileX = 256 + tileX;
			if (tileY < 0) tileY = 256 + tileY;
			int frameIndex = mapcache.bottomLayer[i + 2] & 0xff;
			mapX = tileX << 3;
			mapY = tileY << 3;
			drawX = mapX - actX;
			drawY = mapY - actY;
			// Skips entries whose origin is 70 px or more left of or above the buffer, or at or
			// past its right or bottom edge.
			if (drawX > -70 && drawX < MapCache.SCREEN_CACHE_WIDTH && drawY > -70 && drawY < MapCache.SCREEN_CACHE_HEIGHT)
			{
				SpriteFrame f = mapcache.frames[frameIndex];
				// Skips null frames and frames that end at or before the buffer's top or left
				// edge.
				if (f != null && drawY + f.height > 0 && drawX + f.width > 0)
				{
					visibleHeight = f.height;
					visibleWidth = f.width;
					int clipY = drawY;
					int clipX = drawX;
					// Shrinks the clip to the part of the frame inside the buffer: at drawX -10
					// with width 30, the clip starts at x 0 and is 20 px wide.
					if (drawX < 0)
					{
						// clip to left of screen
						visibleWidth += clipX;
						clipX = 0;
					}
					if (drawY < 0)
					{
						visibleHeight += clipY;
						clipY = 0;
					}
					if (clipY + visibleHeight >= MapCache.SCREEN_CACHE_HEIGHT)
					{
						visibleHeight = MapCache.SCREEN_CACHE_HEIGHT - clipY;
					}
					if (clipX + visibleWidth >= MapCache.SCREEN_CACHE_WIDTH)
					{
						visibleWidth = MapCache.SCREEN_CACHE_WIDTH - clipX;
					}

					cacheGraphics.setClip(clipX, clipY, visibleWidth, visibleHeight);
					// The whole sheet is drawn, shifted by the frame's offset so the frame's
					// rectangle lands at drawX, drawY, and the clip hides the rest of the sheet.
					cacheGraphics.drawImage(sheet, drawX - f.offsetX, drawY - f.offsetY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// draw middle layer
		for (int i = 0; i < size2; i += 3)
		{
			// Uses the same decoding, culling and clipping as the bottom layer; it is drawn
			// second, so these tiles cover the bottom layer.
			int tileX = mapcache.middleLayer[i];
			int tileY = mapcache.middleLayer[i + 1];
			if (tileX < 0) tileX = 256 + tileX;
			if (tileY < 0) tileY = 256 + tileY;
			int frameIndex = mapcache.middleLayer[i + 2] & 0xff;
			mapX = tileX << 3;
			mapY = tileY << 3;
			drawX = mapX - actX;
			drawY = mapY - actY;
			if (drawX > -70 && drawX < MapCache.SCREEN_CACHE_WIDTH && drawY > -70 && drawY < MapCache.SCREEN_CACHE_HEIGHT)
			{
				SpriteFrame f = mapcache.frames[frameIndex];
				if (f != null && drawY + f.height > 0 && drawX + f.width > 0)
				{
					visibleHeight = f.height;
					visibleWidth = f.width;
					int clipY = drawY;
					int clipX = drawX;
					if (drawX < 0)
					{
						// clip to left of screen
						visibleWidth += clipX;
						clipX = 0;
					}
					if (drawY < 0)
					{
						visibleHeight += clipY;
						clipY = 0;
					}
					if (clipY + visibleHeight >= MapCache.SCREEN_CACHE_HEIGHT)
					{
						visibleHeight = MapCache.SCREEN_CACHE_HEIGHT - clipY;
					}
					if (clipX + visibleWidth >= MapCache.SCREEN_CACHE_WIDTH)
					{
						visibleWidth = MapCache.SCREEN_CACHE_WIDTH - clipX;
					}
					cacheGraphics.setClip(clipX, clipY, visibleWidth, visibleHeight);
					cacheGraphics.drawImage(sheet, drawX - f.offsetX, drawY - f.offsetY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// draw top layer
		for (int i = 0; i < size3; i += 3)
		{
			// Drawn last, so top-layer tiles cover both other layers.
			int tileX = mapcache.topLayer[i];
			int tileY = mapcache.topLayer[i + 1];
			if (tileX < 0) tileX = 256 + tileX;
			if (tileY < 0) tileY = 256 + tileY;
			int frameIndex = mapcache.topLayer[i + 2] & 0xff;
			mapX = tileX << 3;
			mapY = tileY << 3;
			drawX = mapX - actX;
			drawY = mapY - actY;
			if (drawX > -70 && drawX < MapCache.SCREEN_CACHE_WIDTH && drawY > -70 && drawY < MapCache.SCREEN_CACHE_HEIGHT)
			{
				SpriteFrame f = mapcache.frames[frameIndex];
				if (f != null && drawY + f.height > 0 && drawX + f.width > 0)
				{
					visibleHeight = f.height;
					visibleWidth = f.width;
					int clipY = drawY;
					int clipX = drawX;
					if (drawX < 0)
					{
						// clip to left of screen
						visibleWidth += clipX;
						clipX = 0;
					}
					if (drawY < 0)
					{
						visibleHeight += clipY;
						clipY = 0;
					}
					if (clipY + visibleHeight >= MapCache.SCREEN_CACHE_HEIGHT)
					{
						visibleHeight = MapCache.SCREEN_CACHE_HEIGHT - clipY;
					}
					if (clipX + visibleWidth >= MapCache.SCREEN_CACHE_WIDTH)
					{
						visibleWidth = MapCache.SCREEN_CACHE_WIDTH - clipX;
					}
					cacheGraphics.setClip(clipX, clipY, visibleWidth, visibleHeight);
					cacheGraphics.drawImage(sheet, drawX - f.offsetX, drawY - f.offsetY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (mapcache.cacheImage != null)
		{
			// * now we have the map drawn, draw the chosen area
			drawImageClipped(g, mapcache.cacheImage, //
					screenX, screenY, screenCx - mapcache.cacheX, //
					screenCy - mapcache.cacheY, width, height);
		}

	}

	/**
	 * Last string given to setText; charWidths holds one width for each of its characters.
	 */
	static String text;

	/**
	 * Records the frame width of each character for later text layout. A character charToIndex
	 * rejects takes the width of '0' (slot 49), so frames[49] and every slot the text uses must be
	 * non-null.
	 */
	public final void setText(String text, SpriteFrame frames[])
	{
		GameUtil.text = text;
		charWidths = new int[text.length()];
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (charToIndex(c) < 0)
			{
				c = '0';
			}
			charWidths[i] = frames[charToIndex(c)].width;
		}

	}

	/**
	 * 通过inputstream 读取一个字符串
	 */
	public final String readString(DataInputStream inputstream) throws IOException
	{
		// Reads a little-endian length, then that many bytes, decoded with the platform's default
		// encoding; a length of 0 gives an empty string.
		int length = readLittleEndianInt(inputstream);
		byte b[] = new byte[length];
		for (int i = 0; i != length; i++)
		{
			b[i] = inputstream.readByte();
		}

		return new String(b);
	}

	/**
	 * Copies each frame of the table registered under path into frames at its integer key; slots
	 * with no key keep their old value. The path must match a key of screen.frameTables exactly,
	 * and every key must be below frames.length.
	 */
	public final void loadFrames(String path, SpriteFrame frames[])
	{
		Hashtable hashtable = (Hashtable) screen.frameTables.get(path);
		for (Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();)
		{
			Integer integer = (Integer) enumeration.nextElement();
			frames[integer.intValue()] = (SpriteFrame) hashtable.get(integer);
		}
	}

	/**
	 * The font table in gfx.obj (font.dat, kept under /font.png like every table) holds frame i
	 * for character i of chars, as rectangles of /ingame.png. Each goes to the frame index
	 * charToIndex gives; characters it rejects are skipped.
	 */
	public final void loadFontFrames(String chars, SpriteFrame frames[])
	{
		Hashtable hashtable = (Hashtable) screen.frameTables.get("/font.png");
		for (int i = 0; i < chars.length(); i++)
		{
			int index = charToIndex(chars.charAt(i));
			if (index >= 0)
			{
				// A character beyond the end of the font table gets null, since Hashtable.get
				// returns null for a missing key.
				frames[index] = (SpriteFrame) hashtable.get(new Integer(i));
			}
		}
	}

	/**
	 * Reads ten big-endian ints from the record, opening the store first if needed. A failure is
	 * printed and the unread entries stay 0. In a newly seeded store the int records are ids 1 to
	 * 30.
	 */
	static final int[] loadInts(int recordId)
	{
		if (recordStore == null)
		{
			openRecordStore();
		}
		int ret[] = new int[10];
		try
		{
			byte b[] = recordStore.getRecord(recordId);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(b));
			int i = 0;
			for (i = 0; i < 10; i++)
			{
				ret[i] = dataInputStream.readInt();
			}
			dataInputStream.close();
		} catch (Exception exception)
		{
			System.out.println(exception.toString());
		}
		return ret;
	}

	public final void drawTextFrames(Graphics g, int x, int y, int length, SpriteFrame[] frames, String line)
	{
		// setText must run first to fill charWidths.
		if (charWidths == null)
		{
			System.out.println("NEED CALL tools_initFontWidth");
			return;
		}
	}

	/**
	 * Centres text on x = width / 2 with its top edge at textY; width 176 centres it on 88.
	 */
	public final void drawCenteredText(Graphics g, int x, int y, int z, int width, int textY, String text)
	{

		g.drawString(text, width >> 1, textY, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Returns the label at index i; an index outside the table throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String getLabel(int i)
	{
		return labels[i];
	}
}
