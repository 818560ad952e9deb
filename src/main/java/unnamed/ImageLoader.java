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
            sheet.frames = parse(readText("/res/" + name + ".anim"));
        } catch (IOException e) {
            LogScreen.logError("no animation data for " + name, e);
            sheet.frames = new int[0][][];
        }
        return sheet;
    }

    static final String readText(String path) throws IOException {
        InputStream in = ImageLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        DataInputStream data = new DataInputStream(in);
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = data.read()) != -1) {
            sb.append((char) c);
        }
        data.close();
        return sb.toString();
    }

    private static final int[][][] parse(String text) {
        java.util.Vector anims = new java.util.Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int[] v = new int[7];
            int pos = 0;
            for (int i = 0; i < 7; i++) {
                while (line.charAt(pos) == ' ') {
                    pos++;
                }
                int next = line.indexOf(' ', pos);
                if (next < 0) {
                    next = line.length();
                }
                v[i] = Integer.parseInt(line.substring(pos, next));
                pos = next;
            }
            int[][] anim = new int[v[0]][];
            for (int f = 0; f < v[0]; f++) {
                anim[f] = new int[]{v[1] + f * v[3], v[2], v[3], v[4], v[5], v[6]};
            }
            anims.addElement(anim);
        }
        int[][][] result = new int[anims.size()][][];
        anims.copyInto(result);
        return result;
    }
}
