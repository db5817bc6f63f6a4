/*
 * Immutable set of download settings, filled in through Builder and copied into final fields by
 * the package-private constructor. Builder starts from defaults, and each setter returns the
 * builder itself for chaining.
 */
package settings;

import download.DownloadPolicy;

public final class Options {

    private final boolean enabled;
    private final int priority;
    private final int limit;

    private final boolean strict;
    private final boolean logging;

    private final boolean compress;
    private final int timeout;

    private final DownloadPolicy policy;

    /**
     * Package-private, so code outside the package gets instances only through Builder.build.
     */
    Options(Builder builder) {
        this.enabled = builder.enabled;
        this.limit = builder.limit;
        this.logging = builder.logging;
        this.priority = builder.priority;
        this.policy = builder.policy;
        this.strict = builder.strict;
        this.compress = builder.compress;
        this.timeout = builder.timeout;
    }

    public int getPriority() {
        return priority;
    }

    public int getLimit() {
        return limit;
    }

    public DownloadPolicy getPolicy() {
        return policy;
    }

    public boolean isLogging() {
        return logging;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public final int getTimeout() {
        return this.timeout;
    }

    public final boolean isCompress() {
        return this.compress;
    }

    public final boolean isStrict() {
        return this.strict;
    }

    /** @noinspection unused*/
    public static final class Builder {

        /**
         * Defaults: priority 1, limit and timeout 0, every flag false, and policy null until set.
         */
        private int priority = 1;
        private int limit = 0;
        private boolean logging = false;
        private DownloadPolicy policy;

        private boolean strict = false;
        private boolean compress = false;
        private int timeout = 0;
        private boolean enabled = false;

        /**
         * Each call makes a new Options from the current values, so one builder can produce
         * several instances, and later setter calls leave earlier ones unchanged.
         */
        public Options build() {
            return new Options(this);
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder setStrict(boolean strict) {
            this.strict = strict;
            return this;
        }

        public Builder setLogging(boolean logging) {
            this.logging = logging;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setPolicy(DownloadPolicy policy) {
            this.policy = policy;
            return this;
        }

        /**
         * Timeout and compress can only be set together; passing 0 and false restores their
         * defaults.
         */
        public Builder setTimeoutAndCompress(int timeout, boolean compress) {
            this.timeout = timeout;
            this.compress = compress;
            return this;
        }

    }
}
