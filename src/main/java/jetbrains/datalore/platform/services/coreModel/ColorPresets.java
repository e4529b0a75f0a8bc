/*
 * Holds a fixed palette of preset Color values and hands out one chosen at random. The class
 * cannot be instantiated, so all use goes through the static random method. User calls it to pick
 * an avatar color.
 */
package jetbrains.datalore.platform.services.coreModel;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import jetbrains.ocelot.base.values.Color;

final class ColorPresets {

    /**
     * Arrays.asList gives a fixed-size list: entries could be replaced but not added or removed.
     * random() needs the size to stay above zero, because nextInt rejects a zero bound.
     */
    private static final List<Color> COLORS = Arrays.asList(
            new Color(142, 142, 56),
            new Color(198, 113, 113),
            new Color(113, 198, 113),
            new Color(56, 142, 142),
            new Color(113, 113, 198),
            new Color(142, 56, 142),
            new Color(139, 26, 26),
            new Color(205, 85, 85),
            new Color(255, 99, 71),
            new Color(255, 97, 3),
            new Color(205, 102, 29),
            new Color(237, 145, 33),
            new Color(205, 155, 29),
            new Color(105, 139, 34),
            new Color(162, 205, 90),
            new Color(102, 205, 0),
            new Color(0, 139, 0),
            new Color(84, 139, 84),
            new Color(0, 199, 140),
            new Color(102, 205, 170),
            new Color(0, 139, 139),
            new Color(141, 238, 238),
            new Color(0, 206, 209),
            new Color(0, 134, 139),
            new Color(0, 197, 205),
            new Color(51, 161, 201),
            new Color(0, 178, 238),
            new Color(0, 191, 255),
            new Color(135, 206, 255),
            new Color(16, 78, 139),
            new Color(58, 95, 205),
            new Color(39, 64, 139),
            new Color(71, 60, 139),
            new Color(105, 89, 205),
            new Color(131, 111, 255),
            new Color(147, 112, 219),
            new Color(145, 44, 238),
            new Color(104, 34, 139),
            new Color(153, 50, 204),
            new Color(128, 0, 128),
            new Color(208, 32, 144),
            new Color(205, 96, 144),
            new Color(139, 71, 93)
    );

    /**
     * Returns each of the 43 presets with equal probability. nextInt(size) yields an index from 0
     * to size-1, here 0 to 42.
     */
    static Color random() {
        // A new Random is created on every call, so the sequence cannot be reproduced from a fixed
        // seed.
        Random random = new Random();
        return COLORS.get(random.nextInt(COLORS.size()));
    }

    /**
     * The private constructor blocks instantiation of this holder, which has only static members.
     */
    private ColorPresets() { }
}
