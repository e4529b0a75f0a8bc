/*
 * Converts non-negative ints to and from base-62 strings, most significant digit first. The digits
 * are 0-9, then A-Z, then a-z.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.ArrayList;
import java.util.List;

class ShortcutConverter {

    private final int myBase;
    private final List<Character> mySymbols = new ArrayList<Character>();

    ShortcutConverter() {
        // The upper bound passed to addChars is exclusive, so '9' + 1 makes each range include its
        // last character.
        addChars('0', '9' + 1);
        addChars('A', 'Z' + 1);
        addChars('a', 'z' + 1);
        myBase = mySymbols.size();
    }

    String intToShortcut(int i) {
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        StringBuilder sb = new StringBuilder();
        do {
            // Digits are produced least significant first and each is prepended. For example, 125
            // gives 125 % 62 = 1 ("1"), then 125 / 62 = 2 ("2"), so the result is "21".
            sb.insert(0, mySymbols.get(i % myBase));
            i /= myBase;
        } while (i != 0);
        return sb.toString();
    }

    int shortcutToInt(String shortcut) {
        if (shortcut.isEmpty()) {
            throw new IllegalArgumentException();
        }
        int value = 0;
        for (int i = 0; i < shortcut.length(); i++) {
            int power = shortcut.length() - i - 1;
            int k = mySymbols.indexOf(shortcut.charAt(i));
            // Adds each digit times 62 to the power of its position; for example, "21" gives 2*62
            // + 1 = 125. The double product is narrowed back to int by the compound assignment.
            value += Math.pow(myBase, power) * k;
        }
        return value;
    }

    private void addChars(int from, int to) {
        for (int i = from; i < to; i++) {
            mySymbols.add((char) i);
        }
    }
}
