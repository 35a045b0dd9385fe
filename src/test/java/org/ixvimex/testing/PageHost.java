package org.ixvimex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewClient;

import com.drataro.opensdk.utils.JSBrige;
import com.drataro.opensdk.webview.TPWebView;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the WebView while a test waits: reports the page's start and finish to TPWebView's client,
 * runs each javascript: URL against the page's own script in Node.js (src/test/js/page-host.js),
 * and hands what the page posts to the client object's notifyWeb3Result.
 */
public class PageHost implements Closeable {
    private final Process node;
    private final Writer toNode;
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> recovered = new LinkedBlockingQueue<>();
    private String seenUrl;

    public PageHost() throws IOException {
        node = new ProcessBuilder("node", "src/test/js/page-host.js", "src/main/assets/compress/main.html")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        toNode = new OutputStreamWriter(node.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("result ")) {
                        results.add(line.substring(7));
                    } else if (line.startsWith("recovered ")) {
                        recovered.add(line.substring(10));
                    }
                }
            } catch (IOException ignored) {
                // the page host has stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        Outcome.pump = this::step;
    }

    /** The public key that the signature recovers to, over data or over a packed transaction. */
    public String recover(String... command) throws Exception {
        send(String.join(" ", command));
        String key = recovered.poll(30, TimeUnit.SECONDS);
        if (key == null) {
            throw new AssertionError("page host gave no key");
        }
        return key;
    }

    private void send(String line) throws IOException {
        toNode.write(line + "\n");
        toNode.flush();
    }

    /** Runs the main looper's due tasks one by one, looking at each URL the WebView is asked for. */
    private void step() {
        try {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            while (!looper.isIdle()) {
                looper.runOneTask();
                look();
            }
            TPWebView view = Sdk.webView();
            for (String result; view != null && (result = results.poll()) != null; ) {
                ((JSBrige) shadowOf(view).getJavascriptInterface("client")).notifyWeb3Result(result);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void look() throws IOException {
        TPWebView view = Sdk.webView();
        ShadowWebView web = view == null ? null : shadowOf(view);
        String url = web == null ? null : web.getLastLoadedUrl();
        if (url == null || url == seenUrl) {
            return;
        }
        seenUrl = url;
        if (url.startsWith("javascript:")) {
            send("js " + url.substring("javascript:".length()));
        } else {
            send("load");
            WebViewClient client = web.getWebViewClient();
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
        }
    }

    @Override
    public void close() {
        Outcome.pump = null;
        node.destroy();
    }
}
