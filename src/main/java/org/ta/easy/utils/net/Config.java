package org.ta.easy.utils.net;

/**
 * Per-request options for OkAsyncQuery. Only the timeout class is set, for calls such as order
 * creation and card payments that may need longer than the client's 10-second limits.
 */
public class Config {

    /**
     * Connect, write and read limit of a request, in seconds.
     */
    public enum Timeout {
        /**
         * Six times the client's 10-second limits. One value covers connect, write and read alike.
         */
        LONG(60);

        private final int seconds;

        Timeout(int seconds) {
            this.seconds = seconds;
        }

        public int getSeconds() {
            return seconds;
        }
    }

    private final Timeout mTimeout;

    /**
     * The timeout must not be null, because getClient reads its seconds.
     */
    public Config(Timeout timeout) {
        mTimeout = timeout;
    }

    public Timeout getTimeout() {
        return mTimeout;
    }
}
