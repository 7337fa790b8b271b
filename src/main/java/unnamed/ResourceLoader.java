package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the items of one resource pack: item i of pack 'r' is the resource "/r/i". The first
 * imageCount items from firstImage on are the images asked for by index (loadImage, getImage);
 * readImage() and readInt() walk the items after them, in order.
 */
public final class ResourceLoader {

    private String path;
    private int imageCount;
    private int firstImage;
    private int next; // item read by the next readImage or readInt

    private Image[] images; // loaded images by index, filled as loadImage asks
    private DataInputStream stream;

    public ResourceLoader(char pack, int imageCount, int firstImage) {
        this.path = "/" + pack + "/";
        this.imageCount = imageCount;
        this.firstImage = firstImage;
        this.next = firstImage + imageCount;
    }

    private InputStream open(int item) {
        return getClass().getResourceAsStream(this.path + item);
    }

    public final Image readImage() {
        try {
            return Image.createImage(open(this.next++));
        } catch (Exception e) {
            return null;
        }
    }

    // The next item's index, for openStream.
    public final int readInt() {
        return this.next++;
    }

    // Empties the image cache; each image is read again on its first loadImage.
    public final void load() {
        this.images = null;
        this.images = new Image[this.imageCount];
    }

    // Opens item i as a stream, closing the one opened before.
    public final DataInputStream openStream(int item) {
        closeStream();
        this.stream = new DataInputStream(open(item));
        return this.stream;
    }

    public final void closeStream() {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
        } catch (Exception e) {
        }
        this.stream = null;
    }

    // Image i, read once and kept until the next load().
    public final Image loadImage(int i) {
        if (this.images[i] == null) {
            this.images[i] = getImage(i);
        }
        return this.images[i];
    }

    // Image i read now, or null when the pack has none.
    public final Image getImage(int i) {
        try {
            return Image.createImage(open(this.firstImage + i));
        } catch (Exception e) {
            return null;
        }
    }
}
