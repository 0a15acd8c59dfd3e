package unnamed;

import com.seltavio.cca.core.api.structure.LookupPackage;

/**
 * What a lookup found about the caller of a missed call: name, location, community caller type
 * (0 when none) and how often the number was reported.
 */
public class CallerInfo {

    public final String name;
    public final String location;
    public final int categoryId;
    public final int reportCount;

    /** From the community lookup, which gives no caller type; a spam level counts as reports. */
    public CallerInfo(ReverseLookupRequest.Result result) {
        this.name = result.name == null ? "" : result.name;
        this.location = result.location == null ? "" : result.location;
        this.categoryId = 0;
        this.reportCount = result.spamLevel;
    }

    public CallerInfo(LookupPackage.Result result) {
        this.name = result.callerName == null ? "" : result.callerName;
        this.location = result.location == null ? "" : result.location;
        this.categoryId = result.callerTypeId;
        this.reportCount = (int) result.complaints;
    }
}
