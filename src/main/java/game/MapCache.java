/*
 * Holds one loaded map: its tile sheet, its frames, three (x, y, frame) byte layers, and a 288 by
 * 150 off-screen buffer whose map origin is cacheX, cacheY.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MapCache
{
	public static final int SCREEN_CACHE_WIDTH = 288;
	public static final int SCREEN_CACHE_HEIGHT = 150;

	SpriteFrame[] frames;
	public byte[] bottomLayer;
	public byte[] middleLayer;
	public byte[] topLayer;
	public int cacheX, cacheY;
	public Image cacheImage = null;
	Graphics cacheGraphics;

	public Image sheet = null;

	MapCache()
	{
		cacheImage = null;
	}
}
