/*
 * Holds the game's text table, loaded from a bundled resource, and hands out strings by index,
 * with simple %U substitution for messages that take values.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources {
    public static TextResources instance = null;

    public static String[] texts;

    public TextResources() {
        TextResources.instance = this;
    }

    public static int loadTexts(String url) throws Exception {
        InputStream is = null;
        DataInputStream dis = null;
        new TextResources();
        texts = null;
        is = TextResources.instance.getClass().getResourceAsStream(url);
        dis = new DataInputStream(is);
        // Resource layout: an int count, then that many UTF strings in index order.
        texts = new String[dis.readInt()];
        for (int i = 0; i < texts.length; ++i) {
            texts[i] = dis.readUTF();
        }
        dis.close();
        return texts.length;
    }

    public static String getText(int index) {
        // An index past the table yields a visible placeholder instead of throwing.
        if (index < texts.length) {
            return texts[index];
        } else {
            return "No text: " + index;
        }
    }

    public static String formatText(int index, String[] arguments) {
        String text = TextResources.getText(index);
        if (arguments.length == 1) {
            text = TextResources.replace(text, "%U", arguments[0]);
        } else {
            // Each argument fills the next remaining %U in turn, e.g. "%U. in %U" with {"2",
            // "45.007"} gives "2. in 45.007"; surplus arguments are dropped.
            for (int i = 0; i < arguments.length; i++) {
                text = TextResources.replace(text, "%U", arguments[i]);
            }
        }
        return text;
    }

    public static String replace(String userText, String formatPart, String text) {
        int formatIndex = 0;
        String newText = "";
    
        // Only the first occurrence is replaced, which lets formatText fill markers one at a time.
        formatIndex = userText.indexOf(formatPart);
        if (formatIndex >= 0) {
            newText = userText.substring(0, formatIndex) + text +
                      userText.substring((formatIndex + formatPart.length()));
        } else {
            newText = userText;
        }
        return newText;
    }

}
