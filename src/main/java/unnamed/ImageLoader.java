package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: the image and its animations. The animation data of sheet NAME is the text file
 * /res/NAME.anim, one animation a line: "count x y width height offsetX offsetY", that is count
 * frames of width by height laid side by side from x,y in the image, drawn with their top-left
 * corner at offsetX,offsetY from the sprite's position. Lines starting with # are comments.
 */
public final class ImageLoader {
    public Image image;
    /** frames[animation][frame] = {x, y, width, height, offsetX, offsetY}. */
    public int[][][] frames;

    public static final ImageLoader load(String name, Image image) {
        ImageLoader sheet = new ImageLoader();
        sheet.image = image;
        try {
            sheet.frames = parse(readLines("/res/" + name + ".anim"));
        } catch (IOException e) {
            // A missing or unreadable file fails here, as an unchecked exception.
            throw new RuntimeException("no animation data for " + name);
        }
        return sheet;
    }

    /** The lines of a text resource, trimmed, without blank lines and # comment lines. */
    static final String[] readLines(String path) throws IOException {
        InputStream in = ImageLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        DataInputStream data = new DataInputStream(in);
        StringBuffer sb = new StringBuffer();
        int c;
        // Each byte becomes one char, so the file must be single-byte text.
        while ((c = data.read()) != -1) {
            sb.append((char) c);
        }
        data.close();
        String text = sb.toString();
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim also drops the \r of CRLF line ends. A last line without a newline is still
            // kept.
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static final int[][][] parse(String[] lines) {
        int[][][] result = new int[lines.length][][];
        for (int a = 0; a < lines.length; a++) {
            int[] v = numbers(lines[a]);
            // Each line needs seven numbers. Fewer throw an index error, and a word that is not a
            // number throws NumberFormatException.
            result[a] = new int[v[0]][];
            for (int f = 0; f < v[0]; f++) {
                // Frames sit side by side. Example: "3 0 16 8 8 -4 -8" gives frames at x 0, 8 and
                // 16, all at y 16.
                result[a][f] = new int[]{v[1] + f * v[3], v[2], v[3], v[4], v[5], v[6]};
            }
        }
        return result;
    }

    /** The whole numbers of a line, split at spaces. */
    static final int[] numbers(String line) {
        // A line of n characters holds at most n numbers, so count never runs past the array.
        int[] n = new int[line.length()];
        int count = 0;
        int pos = 0;
        while (pos < line.length()) {
            int next = line.indexOf(' ', pos);
            if (next < 0) {
                next = line.length();
            }
            // Empty pieces are skipped, so runs of spaces are allowed. Tabs do not separate
            // numbers.
            if (next > pos) {
                n[count++] = Integer.parseInt(line.substring(pos, next));
            }
            pos = next + 1;
        }
        int[] result = new int[count];
        System.arraycopy(n, 0, result, 0, count);
        return result;
    }
}
