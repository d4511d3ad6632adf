package net.elrenix.common.validator;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Tells whether a string is an absolute http, https or ftp URL with a host.
 */
public class UrlValidator {
    private static final UrlValidator INSTANCE = new UrlValidator();

    public static UrlValidator getInstance() {
        return INSTANCE;
    }

    public boolean isValid(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return scheme != null && scheme.matches("(?i)https?|ftp") && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
