/*
 * Charsets the app encodes text with: page bodies as UTF-8, and the PKCE verifier, which is plain
 * ASCII, as US-ASCII before it is hashed.
 */
package evvitro;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class TextCharsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    public static final Charset VERIFIER = StandardCharsets.US_ASCII;

    private TextCharsets() {
    }
}
