/*
 * Outcome of a repeat check: whether the content matched the last one, and the digest computed.
 */
package crawler.task;

public class RepeatCheckResult {

    private final boolean repeat;
    private final String digest;

    public RepeatCheckResult(boolean repeat, String digest) {
        this.repeat = repeat;
        this.digest = digest;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public String getDigest() {
        return digest;
    }

}
