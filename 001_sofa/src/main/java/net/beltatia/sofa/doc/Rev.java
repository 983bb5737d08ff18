package net.beltatia.sofa.doc;

/**
 * A revision id "N-hash": N counts the edits since the document was created.
 */
public final class Rev implements Comparable<Rev> {
    public final long num;
    public final String hash;

    public Rev(long num, String hash) {
        this.num = num;
        this.hash = hash;
    }

    public static Rev parse(String rev) {
        // Splits only at the first dash, so the hash may hold dashes. A revision with no dash
        // throws.
        int dash = rev.indexOf('-');
        return new Rev(Long.parseLong(rev.substring(0, dash)), rev.substring(dash + 1));
    }

    /**
     * Orders by N, then by hash.
     */
    @Override
    public int compareTo(Rev o) {
        // N compares as a number, so 10-a sorts after 9-z.
        int byNum = Long.compare(num, o.num);
        return byNum != 0 ? byNum : hash.compareTo(o.hash);
    }

    @Override
    public String toString() {
        return num + "-" + hash;
    }
}
