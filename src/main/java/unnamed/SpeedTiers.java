/*
 * Scores speed from 0 to 2, one point each for being below 4 and 2.2, or above 35 and 50.
 */
package unnamed;

class SpeedTiers {
    public static float classifySpeed(float speed) {
        float priority = 0;

        if (speed < 4) priority = priority + 1.0f;

        if (speed < 2.2) priority = priority + 1.0f;

        if (speed > 35) priority = priority + 1.0f;

        if (speed > 50) priority = priority + 1.0f;

        return priority;
    }
}
