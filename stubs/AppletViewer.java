// Stand-in for the browser that hosts the applet: not the JDK's appletviewer, no browser.
// It reads the page named on the command line, takes each <param name=... value=...>,
// creates FourierCT with an AppletStub (getParameter from those pairs, getDocumentBase
// the page's URL), puts it in a JFrame and calls init() and start().
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class AppletViewer implements AppletStub {
   Map<String, String> params = new HashMap<>();
   URL page;

   public static void main(String args[]) throws Exception {
      AppletViewer viewer = new AppletViewer();
      File file = new File(args[0]);
      viewer.page = file.getAbsoluteFile().toURI().toURL();
      String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      Matcher m = Pattern.compile(
         "<param\\s+name\\s*=\\s*\"([^\"]*)\"\\s+value\\s*=\\s*\"([^\"]*)\"",
         Pattern.CASE_INSENSITIVE).matcher(html);
      while(m.find()) viewer.params.put(m.group(1), m.group(2));

      FourierCT applet = new FourierCT();
      applet.setStub(viewer);
      JFrame frame = new JFrame("AppletViewer: " + args[0]);
      frame.getContentPane().add(applet);
      applet.init();
      frame.setSize(700,350);
      frame.setVisible(true);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      applet.start();
   }

   public boolean isActive() { return true; }
   public URL getDocumentBase() { return page; }
   /**
    * getCodeBase gives null in this stub, unlike a browser's stub, which gives the applet's code
    * URL.
    */
   public URL getCodeBase() { return null; }
   public String getParameter(String name) { return params.get(name); }
   public AppletContext getAppletContext() { return null; }
   public void appletResize(int width, int height) {}
}
