package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a strip of glyph images. The .ssf file holds, as Java data output: the glyph
 * image path (UTF), the line height (byte), the letter spacing (byte), the characters (UTF) and
 * one width byte per character; the glyphs lie side by side in that order. A space is a gap.
 * '^' starts a new line.
 */
public final class BitmapFont {
    public int height;
    public int spacing;
    private Image glyphs;
    private String chars;
    private int[] widths;
    private int[] offsets;
    private boolean clipOn;
    private int clipX, clipY, clipW, clipH;

    public BitmapFont(DataInputStream in, Image image) {
        try {
            String path = in.readUTF();
            height = in.readByte();
            spacing = in.readByte();
            chars = in.readUTF();
            widths = new int[chars.length()];
            offsets = new int[chars.length()];
            int x = 0;
            for (int i = 0; i < widths.length; i++) {
                widths[i] = in.readByte();
                // offsets[i] is the x of glyph i in the strip: widths 5, 6, 4 give offsets 0, 5,
                // 11.
                offsets[i] = x;
                x += widths[i];
            }
            // A given image takes the place of the path in the file; the path is still read to
            // reach the fields after it.
            glyphs = image != null ? image : Image.createImage(path);
            // On a read error the stream is left open and the font keeps whatever fields it had
            // read.
            in.close();
        } catch (IOException e) {
            LogScreen.logError("cannot read font", e);
        }
    }

    private final int charWidth(char c) {
        int i = chars.indexOf(c);
        // A character not on the strip measures as the first one.
        return i >= 0 ? widths[i] : widths[0];
    }

    public final int stringWidth(char[] text) {
        int w = 0;
        for (int i = 0; i < text.length; i++) {
            w += charWidth(text[i]) + spacing;
        }
        // Spacing goes between characters, not after the last: widths 5 and 6 with spacing 1 give
        // 12. Empty text gives 0.
        return w > 0 ? w - spacing : 0;
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text, x, y, text.length(), spacing, anchor);
    }

    /** Draws at most maxChars characters of text with the given letter spacing. */
    public final void drawString(Graphics g, String text, int x, int y, int maxChars, int letterSpacing, int anchor) {
        if (text.length() > maxChars) {
            text = text.substring(0, maxChars);
        }
        // Measured with the font's own spacing, then corrected for each gap: 4 characters with
        // spacing 1 and letterSpacing 3 add 6.
        int w = stringWidth(text.toCharArray()) + (letterSpacing - spacing) * Math.max(0, text.length() - 1);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        // The caller's clip is saved, set again before each glyph and put back at the end.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A character off the strip (a found phone's name may hold any) takes the first width
            // and draws nothing.
            int k = chars.indexOf(c);
            int cwidth = k >= 0 ? widths[k] : widths[0];
            if (c != ' ' && k >= 0) {
                g.setClip(cx, cy, cw, ch);
                if (clipOn) {
                    g.clipRect(clipX, clipY, clipW, clipH);
                }
                // Clipped to the glyph's cell, so only its slice of the strip shows when the strip
                // is drawn shifted left by its offset.
                g.clipRect(x, y, cwidth, height);
                g.drawImage(glyphs, x - offsets[k], y, Graphics.TOP | Graphics.LEFT);
            }
            x += cwidth + letterSpacing;
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws text in a box width wide, as many characters as fit. */
    public final void drawInWidth(Graphics g, String text, int x, int y, int width) {
        int n = text.length();
        // Drops characters from the end until the rest fits; text that cannot fit at all draws
        // nothing.
        while (n > 0 && stringWidth(text.substring(0, n).toCharArray()) > width) {
            n--;
        }
        drawString(g, text.substring(0, n), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Breaks text into lines no wider than width, at spaces and at '^'. */
    public final String[] splitLines(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The <= lets text ending in '^' give a last empty line; empty text gives one empty line.
        while (start <= text.length()) {
            int br = text.indexOf('^', start);
            String para = text.substring(start, br < 0 ? text.length() : br);
            String line = "";
            int pos = 0;
            while (pos < para.length()) {
                int sp = para.indexOf(' ', pos);
                String word = para.substring(pos, sp < 0 ? para.length() : sp);
                pos = sp < 0 ? para.length() : sp + 1;
                String tried = line.length() == 0 ? word : line + " " + word;
                // A word wider than width on its own still takes a line of its own, and is never
                // split.
                if (line.length() > 0 && stringWidth(tried.toCharArray()) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = tried;
                }
            }
            lines.addElement(line);
            if (br < 0) {
                break;
            }
            start = br + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Draws text broken into lines inside the box x,y,w,h; anchor places the lines in it. */
    public final void drawWrapped(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        String[] lines = splitLines(text, w);
        // Lines are drawn 4 px apart.
        int lineStep = height + 4;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            // 3 lines of height 10 in h 60: lineStep 14, so top = y + (60 - 42) / 2 = y + 9.
            top = y + (h - lines.length * lineStep) / 2;
        }
        for (int i = 0; i < lines.length; i++) {
            int ly = top + i * lineStep;
            if ((anchor & Graphics.HCENTER) != 0) {
                drawString(g, lines[i], x + w / 2, ly, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawString(g, lines[i], x, ly, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** While on, text is only drawn inside x,y,w,h. */
    public final void setClipArea(boolean on, int x, int y, int w, int h) {
        clipOn = on;
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }
}
