package stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * Stand-in for the app's backend: the images of the tickets a region sells (tickets.txt,
 * events.txt), as resources named "g/t/&lt;code&gt;/&lt;w&gt;x&lt;h&gt;.jpg" in the sizes of 32 dp
 * at the usual screen densities, and the region's icon (icon.png). Each is a placeholder of one
 * colour, worked out from its path, in the size and type its name asks for.
 */
class Images {

    static final String PATH = "g/t/";
    private static final int[] SIZES = {32, 48, 64, 96, 128};

    /** The ticket images and the icon of the region by name. */
    static Map<String, byte[]> resources(int region) throws Exception {
        Map<String, byte[]> images = new LinkedHashMap<>();
        images.put(Region.ICON_NAME, image(region + "/" + Region.ICON_NAME));
        for (String[] file : new String[][]{{"tickets.txt", "area", "ticket"}, {"events.txt", "event", "departure"}}) {
            boolean inRegion = false;
            for (String line : Backend.lines(file[0])) {
                String[] f = line.split("\\|");
                if (f[0].trim().equals(file[1])) {
                    inRegion = Integer.parseInt(f[1].trim()) == region;
                } else if (f[0].trim().equals(file[2]) && inRegion) {
                    for (int size : SIZES) {
                        String name = PATH + f[2].trim() + "/" + size + "x" + size + ".jpg";
                        images.put(name, image(name));
                    }
                }
            }
        }
        return images;
    }

    private static boolean sized(String file) {
        return file.matches("\\d+x\\d+\\.\\w+");
    }

    /** The colour of an image: made from its name, without the size, so each size of one image has the same. */
    static int color(String name) {
        int slash = name.lastIndexOf('/');
        String key = slash > 0 && sized(name.substring(slash + 1)) ? name.substring(0, slash) : name;
        return 0xff000000 | (key.hashCode() & 0xffffff);
    }

    /** The image a name asks for: "path/&lt;w&gt;x&lt;h&gt;.&lt;png|jpg&gt;", or 16 x 16 of a name without a size. */
    static byte[] image(String name) throws Exception {
        String file = name.substring(name.lastIndexOf('/') + 1);
        String type = file.substring(file.lastIndexOf('.') + 1);
        String[] size = file.substring(0, file.lastIndexOf('.')).split("x");
        int w = sized(file) ? Integer.parseInt(size[0]) : 16;
        int h = sized(file) ? Integer.parseInt(size[1]) : 16;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(color(name)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, type.equals("jpg") ? "jpg" : "png", out);
        return out.toByteArray();
    }
}
