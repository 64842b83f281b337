/*
 * Starts the app in its host (AppHost), posts the calls named in -Dcalls, waits for their replies
 * and prints every script that the app evaluated in the WebView, in order. See the README.
 */
package com.dorsara.pda;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

  /** -Dwifi: the phone's address. -Dcalls: Plugin.method, each with its options in JSON, by ";". */
  @Test
  public void run() throws Exception {
    AppHost app = AppHost.start(System.getProperty("wifi"));
    List<String> callbackIds = new ArrayList<>();
    for (String call : System.getProperty("calls", "").split(";")) {
      if (call.isBlank()) continue;
      int brace = call.indexOf('{');
      String name = (brace < 0 ? call : call.substring(0, brace)).trim();
      int dot = name.indexOf('.');
      callbackIds.add(app.call(name.substring(0, dot), name.substring(dot + 1),
          brace < 0 ? "{}" : call.substring(brace)));
    }
    for (String id : callbackIds) app.reply(id);
    app.settle();
    app.scripts().forEach(System.out::println);
  }
}
