/*
 * Groups three source-retention annotation types and an empty nested request builder, with no
 * members, under one public class.
 */
package rikka.hidden.compat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppOpsApis {

    /**
     * Source retention means the compiler discards these annotations, so reflection cannot see
     * them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OpHistoryFlags {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface HistoricalOpsRequestFilter {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface OpFlags {
    }

    public static final class HistoricalOpsRequest {

        public static final class Builder {

        }
    }

}
