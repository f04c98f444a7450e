// Stand-in for the MarkdownView library: a view that shows markdown. Written for this project from
// its call sites; a TextView that renders the markdown with commonmark and shows the HTML.
package br.tiagohm.markdownview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Shows markdown text.
 */
public class MarkdownView extends TextView {

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Renders the markdown (null shows nothing) to HTML and shows it as styled text.
     */
    public void loadMarkdown(String markdown) {
        String html = HtmlRenderer.builder().build()
                .render(Parser.builder().build().parse(markdown == null ? "" : markdown));
        // This stub shows the HTML with Html.fromHtml, unlike the library's WebView rendering.
        setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
    }
}
