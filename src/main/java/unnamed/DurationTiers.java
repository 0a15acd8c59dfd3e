/*
 * Scores seconds from 0 to 2: exactly 0 scores 0, and one point each for ≤1, ≤0.5, >9 and >18, so
 * 0.3 scores 2.
 */
package unnamed;

class DurationTiers {
    public static float classifyDuration(float seconds) {
        float priority = 0;

        if (seconds == 0) {
            return priority;
        }
        if (seconds <= 1) priority = priority + 1.0f;

        if (seconds <= 0.5) priority = priority + 1.0f;

        if (seconds > 9) priority = priority + 1.0f;

        if (seconds > 18) priority = priority + 1.0f;

        return priority;
    }
}
