package com.example.gnsslevel.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics over the collected heights.
 */
public class MyMath {

    /**
     * Modes of an ascending-sorted array: every value that occurs most often, in ascending order.
     * {1, 2, 2, 3, 3} gives [2, 3]; an empty array gives an empty list.
     */
    public static List<Float> getModalNums(float[] sortedArr) {
        List<Float> modes = new ArrayList<>();
        int maxCount = 0;
        int i = 0;
        while (i < sortedArr.length) {
            int j = i;
            while (j < sortedArr.length && sortedArr[j] == sortedArr[i]) {
                j++;
            }
            int count = j - i;
            if (count > maxCount) {
                maxCount = count;
                modes.clear();
                modes.add(sortedArr[i]);
            } else if (count == maxCount) {
                modes.add(sortedArr[i]);
            }
            i = j;
        }
        return modes;
    }

    /**
     * Population variance (divided by n). {1, 2, 3, 4} gives 1.25; an empty array gives 0.
     */
    public static float getVariance(float[] arr) {
        if (arr.length == 0) {
            return 0;
        }
        double sum = 0;
        for (float v : arr) {
            sum += v;
        }
        double mean = sum / arr.length;
        double sq = 0;
        for (float v : arr) {
            sq += (v - mean) * (v - mean);
        }
        return (float) (sq / arr.length);
    }
}
