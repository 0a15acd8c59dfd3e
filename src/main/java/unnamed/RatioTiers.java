/*
 * Scores a ratio from 0 to 3, one point each for being below 1.0, 0.9 and 0.7, so 0.8 scores 2.
 */
package unnamed;

class RatioTiers {
    public static float classifyRatio(float ratio) {
        float priority = 0;
        if (ratio < 1.0) priority = priority + 1.0f;
        if (ratio < 0.9) priority = priority + 1.0f;
        if (ratio < 0.7) priority = priority + 1.0f;
        return priority;
    }
}
