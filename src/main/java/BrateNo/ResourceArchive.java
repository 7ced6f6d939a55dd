package BrateNo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Reads the game's data from the suite's own resources: resource id n is the
// file /res/n.png (a picture) or /res/n.bin (bytes read in order, shorts and
// ints little-endian, like GameWorld.readShort).
public final class ResourceArchive {

    public static String storeName;
    private byte[] data;
    private int pos;

    // the resources are files of the suite: there is nothing to open beforehand
    public static void init() {
    }

    public static Image loadImage(int id) {
        try {
            return Image.createImage("/res/" + id + ".png");
        } catch (IOException e) {
            System.out.println("no image " + id);
            return null;
        }
    }

    // the picture cut into w x h frames, left to right
    public static Image[] loadImages(int id, int w, int h) {
        Image img = loadImage(id);
        Image[] frames = new Image[img.getWidth() / w];
        for (int i = 0; i < frames.length; i++)
            frames[i] = Image.createImage(img, i * w, 0, w, h, 0);
        return frames;
    }

    public static ResourceArchive open(int id) {
        ResourceArchive ar = new ResourceArchive();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = ResourceArchive.class.getResourceAsStream("/res/" + id + ".bin");
            byte[] buf = new byte[512];
            int n;
            while (0 < (n = in.read(buf)))
                out.write(buf, 0, n);
            in.close();
        } catch (Exception e) {
            System.out.println("no data " + id);
        }
        ar.data = out.toByteArray();
        return ar;
    }

    public static ResourceArchive openArchive(int id) {
        return open(id);
    }

    public int available() {
        return data.length - pos;
    }

    public byte readByte() {
        return data[pos++];
    }

    public byte[] readBytes(int n) {
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }

    public short[] readShorts(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++)
            s[i] = (short) ((readByte() & 0xFF) | (readByte() << 8));
        return s;
    }

    public int readInt() {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8) | ((readByte() & 0xFF) << 16) | (readByte() << 24);
    }

    // the entry that starts at the read position
    public int getEntryIndex() {
        return pos;
    }

    // the bytes from the given position to the end of the resource
    public byte[] readEntry(int index) {
        pos = index;
        return readBytes(data.length - index);
    }
}
