package io.elneno.stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Chromium's page: what the stand-in keeps of an HTML document. A page is a list of
 * lines, one per text block, link, input and select, drawn black on white, and its scripts.
 */
final class StubPage {

    /**
     * Only these four kinds of line exist, so images and other elements with no text draw nothing,
     * and table cells become plain text lines rather than a laid-out table as in Chromium.
     */
    enum Kind { TEXT, LINK, INPUT, SELECT }

    static final class Line {
        final Kind kind;
        final String text;
        final String href;
        final String target;
        final StringBuilder value = new StringBuilder();
        final List<String> options = new ArrayList<>();
        int selected;

        Line(Kind kind, String text, String href, String target) {
            this.kind = kind;
            this.text = text;
            this.href = href;
            this.target = target;
        }

        String shown() {
            switch (kind) {
                case INPUT:
                    return value.toString();
                case SELECT:
                    return options.isEmpty() ? "" : options.get(selected) + " \u25be";
                default:
                    return text;
            }
        }
    }

    /** A script element: its code, or the url of its src, and the line of the page it starts on. */
    record Script(String code, String src, int line) {
    }

    static final int MARGIN = 8;

    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title\\s*>");
    /**
     * Style elements are dropped whole, so no CSS reaches the drawing, whereas Chromium applies
     * it.
     */
    private static final Pattern TOKEN = Pattern.compile("(?is)<!--.*?-->"
            + "|<(script)\\b([^>]*)>(.*?)</script\\s*>"
            + "|<(style|title)\\b[^>]*>.*?</(?:style|title)\\s*>"
            + "|<(a)\\b([^>]*)>(.*?)</a\\s*>"
            + "|<(select)\\b([^>]*)>(.*?)</select\\s*>"
            + "|<(input)\\b([^>]*)>"
            + "|<(/?(?:p|div|h[1-6]|br|li|ul|ol|tr|table|body|head|html|pre|form|hr)\\b)[^>]*>"
            + "|<[^>]*>");
    private static final Pattern OPTION = Pattern.compile("(?is)<option\\b([^>]*)>([^<]*)");
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    final String url;
    String title;
    final List<Line> lines = new ArrayList<>();
    final List<Script> scripts = new ArrayList<>();

    StubPage(String url, String html) {
        this.url = url;
        Matcher title = TITLE.matcher(html);
        if (title.find()) {
            this.title = text(title.group(1));
        }
        StringBuilder block = new StringBuilder();
        Matcher token = TOKEN.matcher(html);
        int end = 0;
        while (token.find()) {
            block.append(html, end, token.start());
            end = token.end();
            if (token.group(1) != null) {
                String src = attributes(token.group(2)).get("src");
                int line = 1 + (int) html.substring(0, token.start(3)).chars().filter(c -> c == '\n').count();
                scripts.add(new Script(token.group(3), src == null ? null : resolve(src), line));
            } else if (token.group(5) != null) {
                flush(block);
                Map<String, String> attributes = attributes(token.group(6));
                String href = attributes.get("href");
                lines.add(new Line(Kind.LINK, text(token.group(7)), href == null ? null : resolve(href), attributes.get("target")));
            } else if (token.group(8) != null) {
                flush(block);
                Line select = new Line(Kind.SELECT, "", null, null);
                Matcher option = OPTION.matcher(token.group(10));
                while (option.find()) {
                    if (option.group(1).toLowerCase().contains("selected")) {
                        select.selected = select.options.size();
                    }
                    select.options.add(text(option.group(2)));
                }
                lines.add(select);
            } else if (token.group(11) != null) {
                flush(block);
                Line input = new Line(Kind.INPUT, "", null, null);
                // The type attribute is never read, so hidden, password and checkbox inputs all
                // draw as a box showing their value in plain text; Chromium hides hidden inputs
                // and masks passwords.
                input.value.append(attributes(token.group(12)).getOrDefault("value", ""));
                lines.add(input);
            } else if (token.group(13) != null) {
                flush(block);
            }
        }
        block.append(html, end, html.length());
        flush(block);
    }

    /** The url resolved against the page's url, as the page's links and scripts are. */
    String resolve(String relative) {
        try {
            return URI.create(url).resolve(relative.trim()).toString();
        } catch (IllegalArgumentException e) {
            return relative.trim();
        }
    }

    static int lineHeight(double scale) {
        // Every line is 1.5 times a 16-pixel font at the scale, whatever the markup; at scale 2
        // that is round(48) = 48 pixels, where Chromium sizes lines from CSS.
        return (int) Math.round(16 * scale * 1.5);
    }

    /** The index of the line at y, or -1. */
    int lineAt(int y, double scale) {
        int line = y / lineHeight(scale);
        return y >= 0 && line < lines.size() ? line : -1;
    }

    Kind kind(int line) {
        return line < 0 ? null : lines.get(line).kind;
    }

    int firstInput() {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).kind == Kind.INPUT) {
                return i;
            }
        }
        return -1;
    }

    /** The page drawn into a BGRA frame of width by height, as CEF's off-screen paint gives it. */
    ByteBuffer render(int width, int height, double scale) {
        List<String> shown = new ArrayList<>();
        lines.forEach(line -> shown.add(line.shown()));
        return draw(shown, width, height, scale, this::box);
    }

    /** The options of the select at line, drawn as its popup list. */
    ByteBuffer renderOptions(int line, int width, int height, double scale) {
        return draw(lines.get(line).options, width, height, scale, index -> false);
    }

    private boolean box(int line) {
        Kind kind = lines.get(line).kind;
        return kind == Kind.INPUT || kind == Kind.SELECT;
    }

    private static ByteBuffer draw(List<String> texts, int width, int height, double scale,
            IntPredicate boxed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, (int) Math.round(16 * scale)));
        int lineHeight = lineHeight(scale);
        for (int i = 0; i < texts.size(); i++) {
            int top = i * lineHeight;
            if (boxed.test(i)) {
                g.drawRect(MARGIN, top + 2, Math.max(width - 2 * MARGIN - 1, 0), lineHeight - 4);
            }
            // Text is never wrapped, so a line wider than the frame is cut off at its right edge,
            // where Chromium would wrap it.
            g.drawString(texts.get(i), MARGIN + 4, top + (int) Math.round(lineHeight * 0.72));
        }
        g.dispose();
        int[] argb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        // An int ARGB pixel in little-endian order is the bytes B, G, R, A.
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asIntBuffer().put(argb);
        return buffer;
    }

    private void flush(StringBuilder block) {
        String text = text(block.toString());
        if (!text.isEmpty()) {
            lines.add(new Line(Kind.TEXT, text, null, null));
        }
        block.setLength(0);
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new HashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(tag);
        while (attribute.find()) {
            String value = attribute.group(2) != null ? attribute.group(2)
                    : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
            attributes.put(attribute.group(1).toLowerCase(), text(value));
        }
        return attributes;
    }

    /** Text without tags, with entities decoded and white space collapsed. */
    private static String text(String html) {
        // Only five named entities and decimal references are decoded; hex references such as
        // &#x41; and other named entities stay as written, whereas Chromium decodes all of them.
        String text = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'");
        Matcher code = Pattern.compile("&#(\\d+);").matcher(text);
        text = code.replaceAll(m -> Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1))))));
        return text.replace("&amp;", "&");
    }
}
