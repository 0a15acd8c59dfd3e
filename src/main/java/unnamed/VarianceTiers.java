/*
 * Scores variance from 0 to 4, one point for each threshold exceeded (0.06, 0.15, 0.3, 0.6), so
 * 0.2 scores 2.
 */
package unnamed;

class VarianceTiers {
    public static float classifyVariance(float variance) {
        float priority = 0;

        if (variance > 0.06) priority = priority + 1.0f;

        if (variance > 0.15) priority = priority + 1.0f;

        if (variance > 0.3) priority = priority + 1.0f;

        if (variance > 0.6) priority = priority + 1.0f;

        return priority;
    }
}
