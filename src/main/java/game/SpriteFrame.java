package game;

/**
 * Rectangle of one frame inside a sheet; drawing shifts the sheet by the offset and clips to width
 * and height.
 */
final class SpriteFrame
{

    public int width;
    public int height;
    public int offsetY;
    public int offsetX;

    SpriteFrame(int i, int j, int k, int l)
    {
    	  offsetX = 0;
    	  offsetY = 0;
        width = 0;
        height = 0;
        offsetX = i;
        offsetY = j;
        width = k;
        height = l;
    }
    
    SpriteFrame()
    {
        offsetX = 0;
        offsetY = 0;
        width = 0;
        height = 0;
    }
}
