/*
 * The empty header map that WebClient's 404 response carries.
 */
package io;

import java.util.Collections;
import java.util.Map;

public final class EmptyHeaders {
    public static final Map<String, String> INSTANCE = Collections.emptyMap();

    private EmptyHeaders() {
    }
}
