package com.raldanor.server.browser;

import javax.servlet.http.HttpServletRequest;

import nl.basjes.parse.useragent.UserAgent;
import nl.basjes.parse.useragent.UserAgentAnalyzer;

/**
 * An utility class used to detect
 * the browser of the current request
 * 
 */
public final class DetectBrowser {

    private static final String USER_AGENT = "User-Agent";


    /**
     * The shared analyzer, which keeps its own bounded cache of parse results
     */
    private static volatile UserAgentAnalyzer analyzer;

    private DetectBrowser() {
    }

    /**
     * Parses the User-Agent header of the current request.
     *
     * @param request the http request
     * @return the browser information
     */
    public static BrowserInfo parse(final HttpServletRequest request) {
        String userAgent = request.getHeader(USER_AGENT);
        // A missing header is parsed as an empty string, so the analyzer never receives null.
        if (userAgent == null) {
            userAgent = "";
        }
        return parse(userAgent);
    }

    /**
     * Parses a user agent string, caching the result.
     *
     * @param userAgent the user agent string
     * @return the browser information
     */
    public static BrowserInfo parse(String userAgent) {

        UserAgentAnalyzer uaa = getAnalyzer();
        UserAgent uAgent = uaa.parse(userAgent);
        return new BrowserInfo(uAgent);
    }

    private static UserAgentAnalyzer getAnalyzer() {
        // Double-checked locking: the volatile field lets other threads see only a fully built
        // analyzer, and the lock makes sure it is built at most once.
        UserAgentAnalyzer result = analyzer;
        if (result == null) {
            synchronized (DetectBrowser.class) {
                result = analyzer;
                if (result == null) {
                    // hideMatcherLoadStats suppresses the matcher loading statistics while
                    // building.
                    result = UserAgentAnalyzer
                            .newBuilder()
                            .hideMatcherLoadStats().build();
                    analyzer = result;
                }
            }
        }
        return result;
    }


}
