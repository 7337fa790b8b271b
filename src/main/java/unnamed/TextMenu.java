package unnamed;

import java.io.DataInputStream;

/**
 * Lines of text read from item index of the 'r' pack: a short line count, then each line in
 * DataInputStream's UTF form.
 */
public final class TextMenu {

    public int lineCount;
    private String[] lines;

    public TextMenu(int index) {
        ResourceLoader loader = new ResourceLoader('r', 0, 0);
        try {
            DataInputStream in = loader.openStream(index);
            this.lineCount = in.readShort();
            this.lines = new String[this.lineCount];
            for (int i = 0; i < this.lineCount; i++) {
                this.lines[i] = in.readUTF();
            }
        } catch (Exception e) {
            // A text that fails to read keeps no lines.
            this.lineCount = 0;
        }
        loader.closeStream();
    }

    public final String getLine(int i) {
        return this.lines[i];
    }
}
