package io.elneno.example;

import io.elneno.web.ChromeCore;
import io.elneno.web.ChromeWebView;

import java.io.IOException;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * What a program that uses the library does: starts the browser core, shows a ChromeWebView in
 * a window titled with the page's title, and disposes the core when the window closes.
 * Arguments: the url to load; without one, a small page is loaded from a string.
 */
public class Example {

    public static void main(String[] args) {
        String url = args.length > 0 && !args[0].isBlank() ? args[0] : null;
        Platform.startup(() -> {
            try {
                ChromeCore.init();
            } catch (IOException e) {
                e.printStackTrace();
                Platform.exit();
                return;
            }
            Stage stage = new Stage();
            ChromeWebView view = new ChromeWebView();
            stage.titleProperty().bind(view.getEngine().titleProperty());
            stage.setScene(new Scene(view, 800, 600));
            stage.setOnHidden(event -> {
                view.dispose();
                ChromeCore.dispose();
                Platform.runLater(Platform::exit);
            });
            stage.show();
            if (url != null) {
                view.getEngine().load(url);
            } else {
                view.getEngine().loadContent("<html><head><title>elneno</title></head><body>"
                        + "<h1>Hello from elneno</h1><p>A page loaded from a string.</p>"
                        + "<a href=\"elneno://blank\">A blank page</a>"
                        + "<input value=\"type here\">"
                        + "<select><option>one</option><option selected>two</option></select>"
                        + "<script>console.log('size ' + window.innerWidth + 'x' + window.innerHeight);</script>"
                        + "</body></html>");
            }
        });
    }
}
