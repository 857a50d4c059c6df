/*
 * Wraps the constructors of Health Connect request and time-filter builders, and of media session
 * caller info, in static factory methods. Each method only forwards its arguments to the matching
 * constructor and returns the new object, so the class holds no state and needs no call order.
 */
package androidx.transition;

import android.health.connect.AggregateRecordsRequest;
import android.health.connect.LocalTimeRangeFilter;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.changelog.ChangeLogTokenRequest;
import android.media.session.MediaSessionManager;

/** Outlined constructor calls for platform APIs that are not available on every API level. */
public final class ImageViewUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * The filter passed in sets the time window the aggregate request covers; the builder is
     * returned raw, without type arguments.
     */
    public static AggregateRecordsRequest.Builder newAggregateRecordsRequestBuilder(TimeRangeFilter timeRangeFilter) {
        return new AggregateRecordsRequest.Builder<>(timeRangeFilter);
    }

    public static LocalTimeRangeFilter.Builder newLocalTimeRangeFilterBuilder() {
        return new LocalTimeRangeFilter.Builder();
    }

    /**
     * cls names the record type to read; the raw Class and raw builder leave type checking to the
     * caller.
     */
    public static ReadRecordsRequestUsingFilters.Builder newReadRecordsRequestBuilder(Class cls) {
        return new ReadRecordsRequestUsingFilters.Builder<>(cls);
    }

    public static TimeInstantRangeFilter.Builder newTimeInstantRangeFilterBuilder() {
        return new TimeInstantRangeFilter.Builder();
    }

    public static ChangeLogTokenRequest.Builder newChangeLogTokenRequestBuilder() {
        return new ChangeLogTokenRequest.Builder();
    }

    /**
     * The package name, process id and user id are passed through unchanged, in that order.
     */
    public static MediaSessionManager.RemoteUserInfo newRemoteUserInfo(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void noOpInternal() {
    }

    /**
     * Also has an empty body and does nothing.
     */
    public static void noOp() {
    }
}
