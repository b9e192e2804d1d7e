/*
 * One rectangle of a sprite sheet: offsetX and offsetY give its top-left in the sheet, and width
 * and height give its size in pixels.
 */
package game;

final class SpriteFrame
{

    public int width;
    public int height;
    public int offsetY;
    public int offsetX;

    SpriteFrame(int offsetX, int offsetY, int width, int height)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }
    
    SpriteFrame()
    {
        offsetX = 0;
        offsetY = 0;
        width = 0;
        height = 0;
    }
}
