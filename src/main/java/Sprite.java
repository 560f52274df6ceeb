import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Placeholder art. Every frame of a sprite and every tile of a tileset is a plain box read from
 * the sprite data, and text is drawn with the MIDP font in the colour of the current palette.
 */
final class Sprite
{
    /**
     * Text colour of the font, and outline colour of boxes: an index into the palette colours.
     */
    int palette;
    /**
     * Built by buildImages: images[palette][frame].
     */
    Image images[][];
    private int colours[];
    private int frameWidths[];
    private int frameHeights[];
    private int frameX[];
    private int frameY[];
    private int frameColours[];
    private byte animFrames[][];
    private int animTicks[];

    /**
     * MIDP memory pools for frame images, by id. Placeholder frames are drawn straight onto the
     * Graphics, so nothing is ever put in them.
     */
    static Image imageCache[][] = new Image[4][0];
    static Sprite itemSprites[] = new Sprite[10];
    static Sprite guardSprites[] = new Sprite[9];
    static Sprite vehicleSprites[] = new Sprite[3];
    static int rangeStart = -1;
    static int rangeEnd = -1;
    private static final Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    static int lineHeight = font.getHeight();
    /**
     * Texts wrap to this width, so that textHeight matches drawText wherever it is drawn.
     */
    private static final int WRAP_WIDTH = 150;

    /**
     * The sprite data format, all little-endian:
     * <pre>
     * u8  palette count, then r, g, b bytes of each palette colour
     * u16 frame count, then per frame u16 width, u16 height, s16 x offset, s16 y offset, r, g, b
     * u16 animation count, then per animation u8 frame count n, u8 ticks per frame, n u8 frames
     * </pre>
     * A frame is a box of its size whose top-left corner is the drawing point plus its offset.
     */
    void load( byte data[], int offset, int id )
    {
        int off = offset;
        colours = new int[data[off++] & 0xff];
        for( int i = 0; i < colours.length; i++, off += 3 )
            colours[i] = rgb( data, off );

        int count = u16( data, off );
        off += 2;
        frameWidths = new int[count];
        frameHeights = new int[count];
        frameX = new int[count];
        frameY = new int[count];
        frameColours = new int[count];
        for( int i = 0; i < count; i++, off += 11 )
        {
            frameWidths[i] = u16( data, off );
            frameHeights[i] = u16( data, off + 2 );
            frameX[i] = (short)u16( data, off + 4 );
            frameY[i] = (short)u16( data, off + 6 );
            frameColours[i] = rgb( data, off + 8 );
        }
        count = u16( data, off );
        off += 2;
        animFrames = new byte[count][];
        animTicks = new int[count];
        for( int i = 0; i < count; i++ )
        {
            animFrames[i] = new byte[data[off++] & 0xff];
            animTicks[i] = data[off++] & 0xff;
            System.arraycopy( data, off, animFrames[i], 0, animFrames[i].length );
            off += animFrames[i].length;
        }
    }

    private static int u16( byte data[], int off )
    {
        return ( data[off] & 0xff ) | ( data[off + 1] & 0xff ) << 8;
    }

    private static int rgb( byte data[], int off )
    {
        return ( data[off] & 0xff ) << 16 | ( data[off + 1] & 0xff ) << 8 | data[off + 2] & 0xff;
    }

    /**
     * Draws a box in its colour with an outline in the palette colour. Flag 1 mirrors the frame
     * horizontally around x.
     */
    private void drawBox( Graphics g, int frame, int x, int y, int flags, int pal )
    {
        int left = ( flags & 1 ) != 0 ? x - frameX[frame] - frameWidths[frame] : x + frameX[frame];
        int top = y + frameY[frame];
        g.setColor( frameColours[frame] );
        g.fillRect( left, top, frameWidths[frame], frameHeights[frame] );
        if( colours.length > 0 )
        {
            g.setColor( colours[pal] );
            g.drawRect( left, top, frameWidths[frame] - 1, frameHeights[frame] - 1 );
        }
    }

    void drawFrame( Graphics g, int frame, int x, int y, int flags, int a, int b )
    {
        drawBox( g, frame, x, y, flags, palette );
    }

    void drawAnimFrame( Graphics g, int anim, int frame, int x, int y, int flags, int a, int b )
    {
        drawBox( g, animFrames[anim][frame] & 0xff, x, y, flags, palette );
    }

    int frameCount( int anim )
    {
        return animFrames[anim].length;
    }

    int frameTicks( int anim )
    {
        return animTicks[anim];
    }

    /**
     * A 16 px tile with its top-left corner at x, y. A box looks the same mirrored, so the flip
     * bits change nothing.
     */
    void drawTile( Graphics g, int tile, int x, int y, int flip )
    {
        drawBox( g, tile, x, y, 0, palette );
    }

    /**
     * Draws every frame of the palette into an image of its own, images[palette][frame].
     */
    void buildImages( int palette, int a, int b, int c )
    {
        if( images == null )
            images = new Image[colours.length > 0 ? colours.length : 1][];
        images[palette] = new Image[frameWidths.length];
        for( int i = 0; i < frameWidths.length; i++ )
        {
            images[palette][i] = Image.createImage( frameWidths[i], frameHeights[i] );
            drawBox( images[palette][i].getGraphics(), i, -frameX[i], -frameY[i], 0, palette );
        }
    }

    /**
     * load keeps only the parsed tables, which drawing needs, so there is no raw data to drop.
     */
    void releaseData()
    {
    }

    /**
     * Frames are drawn as boxes and never cached, so the cache id is not needed.
     */
    void prepare( int cacheId )
    {
    }

    static void setCacheLimit( int id, int size )
    {
        imageCache[id] = new Image[size];
    }

    static void clearCache( int id )
    {
        for( int i = 0; i < imageCache[id].length; i++ )
            imageCache[id][i] = null;
    }

    static void setRange( int start, int end )
    {
        rangeStart = start;
        rangeEnd = end;
    }

    /**
     * One line. Anchors are those of MIDP Graphics, VCENTER included. While a range is set only
     * its characters are drawn; an empty or out of bounds range draws nothing.
     */
    void drawString( Graphics g, String s, int x, int y, int anchor )
    {
        if( rangeStart != -1 )
        {
            if( rangeStart >= rangeEnd || rangeEnd > s.length() )
                return;
            s = s.substring( rangeStart, rangeEnd );
        }
        if( ( anchor & Graphics.HCENTER ) != 0 )
            x -= font.stringWidth( s ) / 2;
        else
        if( ( anchor & Graphics.RIGHT ) != 0 )
            x -= font.stringWidth( s );
        if( ( anchor & Graphics.VCENTER ) != 0 )
            y -= lineHeight / 2;
        else
        if( ( anchor & Graphics.BOTTOM ) != 0 )
            y -= lineHeight;
        else
        if( ( anchor & Graphics.BASELINE ) != 0 )
            y -= font.getBaselinePosition();
        g.setFont( font );
        g.setColor( colours[palette] );
        g.drawString( s, x, y, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Several lines: '^' breaks a line and long lines wrap at spaces. The vertical anchor places
     * the whole block, the horizontal one each line.
     */
    void drawText( Graphics g, String s, int x, int y, int anchor )
    {
        Vector lines = wrap( s );
        int height = lines.size() * lineHeight;
        if( ( anchor & Graphics.VCENTER ) != 0 )
            y -= height / 2;
        else
        if( ( anchor & Graphics.BOTTOM ) != 0 )
            y -= height;
        for( int i = 0; i < lines.size(); i++ )
            drawString( g, (String)lines.elementAt( i ), x, y + i * lineHeight, ( anchor & ( Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT ) ) | Graphics.TOP );
    }

    int textHeight( String s )
    {
        return wrap( s ).size() * lineHeight;
    }

    private static Vector wrap( String s )
    {
        Vector lines = new Vector();
        int start = 0;
        while( start <= s.length() )
        {
            int end = s.indexOf( '^', start );
            if( end == -1 )
                end = s.length();
            String line = s.substring( start, end );
            // Each pass takes as many words as fit; a single word too long for a line stays whole.
            while( font.stringWidth( line ) > WRAP_WIDTH && line.indexOf( ' ' ) != -1 )
            {
                int cut = line.indexOf( ' ' );
                for( int next = cut; next != -1 && font.stringWidth( line.substring( 0, next ) ) <= WRAP_WIDTH; next = line.indexOf( ' ', next + 1 ) )
                    cut = next;
                lines.addElement( line.substring( 0, cut ) );
                line = line.substring( cut + 1 );
            }
            lines.addElement( line );
            start = end + 1;
        }
        return lines;
    }
}
