/*
 * Shared process-wide Random instance.
 */
package app.util;

import java.util.Random;

public class RandomSource {
    public static Random random = new Random();
}
