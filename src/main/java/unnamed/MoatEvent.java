package unnamed;

import com.moat.analytics.mobile.aol.MoatAdEventType;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a Moat ad event, convertible to a map
 */
public class MoatEvent {
    public MoatAdEventType type; //Type of event
    public Integer playhead; //Where the playhead is
    public Double volume; //Volume when the event was fired
    /**
     * Sentinels for unset values. Test volume with isNaN, because NaN == NaN is false.
     */
    public static final Integer UNSET_INT = Integer.MIN_VALUE;
    public static final Double UNSET_DOUBLE = Double.NaN;

    private Long timestamp; //When event occurred

    public MoatEvent(final MoatAdEventType type, final Integer playhead,
                     final Double volume) {
        // Epoch milliseconds fixed at construction, not when toMap runs.
        this.timestamp = System.currentTimeMillis();
        this.type = type;
        this.volume = volume;
        this.playhead = playhead;
    }

    /**
     * Convert this MoatEvent to a Map.
     *
     * @return a Map.
     */
    public Map<String, Object> toMap() {
        final Map<String, Object> m = new HashMap<>();
        m.put("adVolume", this.volume);
        m.put("playhead", this.playhead);
        m.put("aTimeStamp", this.timestamp);
        // A null type throws NullPointerException here; null volume or playhead are stored as
        // null.
        m.put("type", this.type.toString());
        return m;
    }
}
