// Stand-in for a person using the open API's web pages in a WebView, used by tests and local runs only.
// It posts to a page, fills its form and submits it, and hands back the callback URL the server redirects to.
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class WebPages {

    /** open() answers this prefix followed by the Location when the page is a redirect. */
    public static final String REDIRECT = "redirect:";

    private static final Pattern FORM = Pattern.compile("<form\\b([^>]*)>(.*?)</form>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern INPUT = Pattern.compile("<input\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    private WebPages() {
    }

    /** POSTs the form-encoded body; returns the page HTML, or REDIRECT + Location for a 3xx answer. */
    public static String open(String url, byte[] postBody) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(postBody == null ? new byte[0] : postBody);
            }
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                return REDIRECT + (location == null ? "" : location);
            }
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String html = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (in != null) {
                in.close();
            }
            return html;
        } catch (IOException e) {
            throw new IllegalStateException("web page request failed: " + url, e);
        }
    }

    /** The Location in an open() answer, or null when it was a page. */
    public static String location(String answer) {
        return answer != null && answer.startsWith(REDIRECT) ? answer.substring(REDIRECT.length()) : null;
    }

    /**
     * Opens the page; a redirect's Location is returned at once. Otherwise the page's first form is
     * filled with its own inputs overridden by fill, submitted, and that answer's Location returned
     * (null when the answer is not a redirect or the page has no form).
     */
    public static String submit(String url, byte[] postBody, Map<String, String> fill) {
        String page = open(url, postBody);
        String location = location(page);
        if (location != null) {
            return location;
        }
        Matcher form = FORM.matcher(page);
        if (!form.find()) {
            return null;
        }
        Map<String, String> formAttrs = attrs(form.group(1));
        Map<String, String> values = new LinkedHashMap<>();
        Matcher input = INPUT.matcher(form.group(2));
        while (input.find()) {
            Map<String, String> a = attrs(input.group(1));
            if (a.containsKey("name")) {
                values.put(a.get("name"), a.getOrDefault("value", ""));
            }
        }
        if (fill != null) {
            values.putAll(fill);
        }
        String action;
        try {
            action = new URL(new URL(url), formAttrs.getOrDefault("action", url)).toString();
        } catch (IOException e) {
            throw new IllegalStateException("bad form action in " + url, e);
        }
        return location(open(action, form(values)));
    }

    /** Form-encodes the map (UTF-8), in its iteration order. */
    public static byte[] form(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> attrs(String tag) {
        Map<String, String> a = new LinkedHashMap<>();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) {
            a.put(m.group(1).toLowerCase(), unescape(m.group(2)));
        }
        return a;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
