/*
 * Holds the time of the last sound level that SpeechListener sent, in a, to throttle the next.
 */
package g;

public final class b_2 {
    public long a;
}
