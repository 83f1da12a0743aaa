/*
 * Opens FourierCT.html through the stub AppletViewer, waits for the init thread, and checks that
 * the page's param0 reaches the applet and that choosing "Map" loads the same picture into f0 as
 * FourierCTTest.picture builds.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// アプレットとしての起動: ページ FourierCT.html を stubs/AppletViewer（ブラウザの代役）で開く
class FourierCTAppletTest {

   @Test
   void appletFromItsPageReadsParam0AndPicturesThroughTheDocumentBase() throws Exception {
      // The page path and picture()'s img path both resolve against the working directory.
      AppletViewer.main(new String[] { "../../FourierCT.html" });
      FourierCT ct = FourierCTTest.find();
      ct.initThread.join(60000);
      assertEquals(1, FourierCT.appletMode);
      assertEquals(2, FourierCT.param0);
      assertSame(ct.controlPanel, ct.rbSimple.getParent());
      assertEquals(8, ct.cbK.getItemCount());
      SwingUtilities.invokeAndWait(() -> ct.cbK.setSelectedItem("Map"));
      assertEquals(101, ct.K);
      FourierCTTest.assertF0(FourierCTTest.picture("map_world1.jpg", 128), ct);
   }
}
