/*
 * Starts FourierCT through main with a param0 string, locates the component in its JFrame, waits
 * for the init thread and drains the event queue, then drives the real combo boxes, buttons, wheel
 * and mouse and checks the fields f0, projection, K, N, ang, f1 and runFlag. picture rebuilds the
 * expected grid from an image file, assertScan0 checks the θ=0 projection against column sums, and
 * disc plus calc set up and run a reconstruction of a single centred circle. Every window a test
 * opens is disposed after it, so find never picks up an earlier test's instance.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.DebugGraphics;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// FourierCT を main から起動し、実際の操作部品で動作を確かめる（Xvfb 上で実行）
class FourierCTTest {
   /**
    * Set only by start; stays null in the FFT test, which builds its own FourierCT, so close skips
    * it.
    */
   FourierCT ct;

   // main(param0) で起動し、起動スレッドの終了を待つ
   void start(String param0) throws Exception {
      FourierCT.main(new String[] { param0 });
      ct = find();
      // Waits at most 60 s and does not fail by itself if the thread is still alive; the checks
      // that follow would.
      ct.initThread.join(60000);
      // An empty task on the EDT returns only after events queued by the init thread have run.
      edt(() -> {});
   }

   /**
    * Frames disposed by close are no longer displayable, so only a live window is searched; the
    * FourierCT must sit directly in the content pane.
    */
   static FourierCT find() {
      for(Frame f : Frame.getFrames())
         if(f.isDisplayable() && f instanceof JFrame)
            for(Component c : ((JFrame)f).getContentPane().getComponents())
               if(c instanceof FourierCT) return (FourierCT)c;
      throw new AssertionError("FourierCT の画面がない");
   }

   @AfterEach
   void close() {
      if(ct != null) SwingUtilities.getWindowAncestor(ct).dispose();
   }

   static void edt(Runnable r) throws Exception {
      // Blocks until r has run on the EDT; an exception thrown by r comes back wrapped and fails
      // the test.
      SwingUtilities.invokeAndWait(r);
   }

   // 画像を ImageIO で読み、グレイ化 (0.299R+0.587G+0.114B) して N x N へ（f0 の iy=0 は画像の下端）
   static int[][] picture(String name, int N) throws Exception {
      // Relative to the working directory.
      BufferedImage img = ImageIO.read(new File("../../img/" + name));
      int w = img.getWidth(), h = img.getHeight();
      int[][] g = new int[N][N];
      for(int iy=0; iy<N; iy++) for(int ix=0; ix<N; ix++) {
         // Integer division maps ix 0..N-1 onto pixel columns 0..w-1 and flips rows, so iy=0 reads
         // row h-1; with N=128, ix=127 reads column w-1. N must exceed 1 or this divides by zero.
         int p = img.getRGB((w-1)*ix/(N-1), (h-1)*(N-1-iy)/(N-1));
         // The +0.5 rounds to nearest; the weights sum to 1, so pure white gives 255.5 and
         // truncates to 255.
         g[ix][iy] = (int)(((p>>16)&0xFF)*0.299 + ((p>>8)&0xFF)*0.587 + (p&0xFF)*0.114 + 0.5);
      }
      return g;
   }

   static void assertF0(int[][] expected, FourierCT ct) {
      // Only ct.N x ct.N cells are compared, so expected must be at least that size.
      for(int ix=0; ix<ct.N; ix++) for(int iy=0; iy<ct.N; iy++)
         assertEquals(expected[ix][iy], ct.f0[ix][iy], "f0[" + ix + "][" + iy + "]");
   }

   // θ=0 の投影は f0 の列の和
   static void assertScan0(FourierCT ct) {
      assertEquals(0, ct.ang);
      for(int i=0; i<ct.N; i++) {
         double sum = 0;
         // Summing over iy at fixed ix gives a column; integer sums up to 128*255 are exact in
         // double, so delta 0.0 holds whatever order projection used.
         for(int j=0; j<ct.N; j++) sum += ct.f0[i][j];
         assertEquals(sum, ct.projection[i], 0.0, "projection[" + i + "]");
      }
   }

   static int cells(FourierCT ct) {
      int n = 0;
      // Cells at exactly 255 count as shape interior; a count above zero means at least one shape
      // was drawn.
      for(int ix=0; ix<ct.N; ix++) for(int iy=0; iy<ct.N; iy++) if(ct.f0[ix][iy] == 255) n++;
      return n;
   }

   @Test
   void startSetsFiveShapesAndScansThem() throws Exception {
      start("2");
      // param0 "2" starts with five shapes on a 128 grid.
      assertEquals(5, ct.K);
      assertEquals(128, ct.N);
      assertTrue(cells(ct) > 0);
      assertScan0(ct);
      assertTrue(ct.btnCalc.isEnabled() && ct.cbK.isEnabled());
   }

   @Test
   void dataSetMakesANewPhantom() throws Exception {
      start("0");
      int[][] before = copy(ct.f0);
      edt(() -> ct.btnData.doClick());
      // The data button must replace the phantom, and the scan must be redone for it.
      assertFalse(Arrays.deepEquals(before, ct.f0));
      assertTrue(cells(ct) > 0);
      assertScan0(ct);
   }

   static int[][] copy(int[][] a) {
      int[][] b = new int[a.length][];
      // Each row is cloned, so the snapshot keeps its values even if ct.f0 is later changed in
      // place.
      for(int i=0; i<a.length; i++) b[i] = a[i].clone();
      return b;
   }

   @Test
   void kFromTheListOrTypedAndItsErrors() throws Exception {
      start("0");
      // Picking a list entry and typing a value both set K.
      edt(() -> ct.cbK.setSelectedItem("2"));
      assertEquals(2, ct.K);
      edt(typed("7"));
      assertEquals(7, ct.K);
      assertScan0(ct);

      int[][] before = copy(ct.f0);
      for(String bad : new String[] { "abc", "21" }) {
         // The error dialog is modal, so invokeAndWait would block the test thread; the entry is
         // posted and dialog() polls for the window instead.
         SwingUtilities.invokeLater(typed(bad));  // エラーダイアログはモーダル
         JDialog dialog = dialog();
         assertEquals("K値 不正", find(dialog, JOptionPane.class).getMessage());
         edt(() -> dialog.dispose());
         // Lets the rejected entry's handler finish before K and f0 are checked.
         edt(() -> {});
         // Neither a non-number nor 21 may change K or the phantom; 7 stays.
         assertEquals(7, ct.K, bad);
         assertArrayEquals(before, ct.f0, bad);
      }
   }

   // 形状の数の編集欄に打ち込み Enter
   Runnable typed(String s) {
      return () -> {
         // setItem fills the editor text and postActionEvent fires its listeners as Enter would.
         ct.cbK.getEditor().setItem(s);
         ((JTextField)ct.cbK.getEditor().getEditorComponent()).postActionEvent();
      };
   }

   static JDialog dialog() throws Exception {
      // Polls up to 100 x 50 ms = 5 s and returns the first showing JDialog, whatever it is.
      for(int t=0; t<100; t++) {
         for(Window w : Window.getWindows())
            if(w instanceof JDialog && w.isShowing()) return (JDialog)w;
         Thread.sleep(50);
      }
      throw new AssertionError("エラーダイアログが出ない");
   }

   /**
    * Depth-first over nested containers; returns null when nothing matches.
    */
   static <T> T find(Container c, Class<T> type) {
      for(Component child : c.getComponents()) {
         if(type.isInstance(child)) return type.cast(child);
         if(child instanceof Container) {
            T t = find((Container)child, type);
            if(t != null) return t;
         }
      }
      return null;
   }

   // 画像は上下そのままに f0 へ（画像の上端 = f0 の上端 iy=N-1）
   @Test
   void sunflowerAndMapFillF0WithThePictureUpright() throws Exception {
      start("2");
      edt(() -> ct.cbK.setSelectedItem("Sunflower"));
      // K codes 100 and 101 stand for the two picture choices.
      assertEquals(100, ct.K);
      assertF0(picture("sunflower.jpg", 128), ct);
      edt(() -> ct.cbK.setSelectedItem("Map"));
      assertEquals(101, ct.K);
      assertF0(picture("map_world1.jpg", 128), ct);
      assertScan0(ct);
   }

   @Test
   void nPutsTheSamePhantomOnTheNewGrid() throws Exception {
      start("2");
      int[][] f128 = copy(ct.f0);
      edt(() -> ct.cbN.setSelectedItem("32"));
      assertEquals(32, ct.N);
      // Changing N resamples rather than rescales: f0[10][5] on the 32 grid must equal
      // f128[40][20].
      for(int ix=0; ix<32; ix++) for(int iy=0; iy<32; iy++)
         assertEquals(f128[4*ix][4*iy], ct.f0[ix][iy]);
      edt(() -> ct.cbK.setSelectedItem("Map"));
      edt(() -> ct.cbN.setSelectedItem("64"));
      // With a picture selected, the new grid must match picture sampled at 64.
      assertF0(picture("map_world1.jpg", 64), ct);
   }

   @Test
   void continuousScanUntilStop() throws Exception {
      start("0");
      edt(() -> ct.btnScan.doClick());
      Thread.sleep(500);
      // While the continuous scan runs, the data button stays disabled.
      assertFalse(ct.btnData.isEnabled());
      edt(() -> ct.btnStop.doClick());
      ct.scanThread.join(5000);
      assertFalse(ct.scanThread.isAlive());
      // ang must have advanced at least 3 before the stop took effect.
      assertTrue(ct.ang >= 3, "ang=" + ct.ang);
      assertTrue(ct.btnData.isEnabled() && ct.btnScan.isEnabled() && ct.btnCalc.isEnabled());
   }

   // 18 ノッチ = 90°: 投影は f0 の行の和
   @Test
   void wheelTurnsTheScanByFiveDegrees() throws Exception {
      start("0");
      // Each event carries wheelRotation 1; 18 of them bring ang to 90, so one notch is 5°.
      for(int n=0; n<18; n++) edt(() -> ct.sourceCanvas.dispatchEvent(new MouseWheelEvent(
         ct.sourceCanvas, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
         MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1)));
      assertEquals(90, ct.ang);
      for(int i=0; i<ct.N; i++) {
         double sum = 0;
         for(int ii=1; ii<ct.N; ii++) sum += ct.f0[ii][i];
         assertEquals(sum, ct.projection[i], 0.0, "projection[" + i + "]");
      }
   }

   // K=1 の形状を中心の円（半径 = 領域の 1/4）にし、N=64 の格子へ
   void disc() throws Exception {
      // K=1 comes first so shapes holds one entry to overwrite; N is changed after the
      // replacement, so the 64 grid is built with the circle.
      edt(() -> ct.cbK.setSelectedItem("1"));
      ct.shapes[0] = new double[] { 0, 0, ct.radius/4, 0 };
      edt(() -> ct.cbN.setSelectedItem("64"));
      edt(() -> ct.tfThetaStep.setText("1"));
   }

   void calc() throws Exception {
      edt(() -> ct.btnCalc.doClick());
      // Waits at most 60 s; the empty EDT task then lets completion updates land before runFlag (2
      // after a finished run) is read.
      ct.calcThread.join(60000);
      edt(() -> {});
      assertEquals(2, ct.runFlag);
      assertTrue(ct.btnCalc.isEnabled());
   }

   // 円内 (中心から 6 セル以内) と円外 3～6 セルの f1 の平均
   double[] insideAndRing() {
      double in = 0, ring = 0;
      int nIn = 0, nRing = 0;
      // Centre is cell (32,32) of the 64 grid; the two returned values are the mean f1 inside r<6
      // and in the band 11<r<14.
      for(int ix=0; ix<64; ix++) for(int iy=0; iy<64; iy++) {
         double r = Math.hypot(ix-32, iy-32);
         if(r < 6) { in += ct.f1[ix][iy]; nIn++; }
         if(r > 11 && r < 14) { ring += ct.f1[ix][iy]; nRing++; }
      }
      return new double[] { in/nIn, ring/nRing };
   }

   // |k| フィルタ: 円は平らに、円外は暗く（ハロなし）
   @Test
   void fourierRebuildsADiscWithoutHalo() throws Exception {
      start("2");
      disc();
      calc();
      double[] m = insideAndRing();
      // The filtered rebuild must stay bright inside and near dark just outside.
      assertTrue(m[0] > 180, "inside " + m[0]);
      assertTrue(m[1] < 40, "ring " + m[1]);
   }

   @Test
   void simpleBackProjectionScaledTo255() throws Exception {
      start("2");
      disc();
      edt(() -> ct.rbSimple.doClick());
      calc();
      // Simple back projection is scaled so the centre reaches exactly 255 and the darkest cell
      // exactly 0.
      assertEquals(255f, ct.f1[32][32]);
      float min = 255f;
      for(int ix=0; ix<64; ix++) for(int iy=0; iy<64; iy++) min = Math.min(min, ct.f1[ix][iy]);
      assertEquals(0f, min);
      double[] m = insideAndRing();
      // Contrast demanded here is weaker than for the filtered rebuild.
      assertTrue(m[0] > m[1] + 50, "inside " + m[0] + " ring " + m[1]);
   }

   @Test
   void stopEndsTheReconstruction() throws Exception {
      start("2");
      edt(() -> ct.btnCalc.doClick());
      // Waits up to 2 s for btnCalc to go disabled, the sign the reconstruction has started.
      for(int t=0; t<100 && ct.btnCalc.isEnabled(); t++) Thread.sleep(20);
      assertFalse(ct.btnCalc.isEnabled());
      edt(() -> ct.btnStop.doClick());
      ct.calcThread.join(10000);
      assertFalse(ct.calcThread.isAlive());
      edt(() -> {});
      // runFlag 0 marks a stopped run, unlike 2 after a finished one.
      assertEquals(0, ct.runFlag);
      assertTrue(ct.btnCalc.isEnabled() && ct.btnData.isEnabled());
   }

   // 再構成画像上のマウス位置のセル x, y と f0, f1 の表示
   @Test
   void mouseOverReconShowsTheCell() throws Exception {
      start("2");
      int w = ct.reconCanvas.getWidth(), h = ct.reconCanvas.getHeight();
      int radius = ct.radius;  // 3 つのパネルは同じ大きさ
      edt(() -> ct.reconCanvas.dispatchEvent(new MouseEvent(ct.reconCanvas,
         MouseEvent.MOUSE_MOVED, 0, 0, w/2 + radius/2, h/2, 0, false)));
      List<String> shown = new ArrayList<>();
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      // DebugGraphics with drawString overridden records each label instead of drawing it, so
      // paint can be called directly and its text inspected.
      Graphics g = new DebugGraphics(img.getGraphics()) {
         public void drawString(String s, int x, int y) { shown.add(s); }
      };
      edt(() -> ct.reconCanvas.paint(g));
      int mx = Integer.parseInt(value(shown, "x = "));
      assertEquals(96, mx, 1);
      assertEquals("64", value(shown, "y = "));
      assertEquals("" + ct.f0[mx][64], value(shown, "f0 = "));
      // f1 is shown truncated to int.
      assertEquals("" + (int)ct.f1[mx][64], value(shown, "f1 = "));
   }

   static String value(List<String> shown, String label) {
      // Returns the text after the label from the first matching string.
      for(String s : shown) if(s.startsWith(label)) return s.substring(label.length());
      throw new AssertionError(label + " が表示されない: " + shown);
   }

   @Test
   void param1RunsTheFourierReconstructionAtStart() throws Exception {
      start("1");
      // param0 "1" runs the Fourier reconstruction at start with a 1° step and leaves both Calc
      // and Stop disabled afterwards.
      assertEquals(2, ct.runFlag);
      assertEquals(1.0, ct.delang);
      assertFalse(ct.btnCalc.isEnabled() || ct.btnStop.isEnabled());
      double in = 0, out = 0;
      int nIn = 0, nOut = 0;
      for(int ix=0; ix<128; ix++) for(int iy=0; iy<128; iy++) {
         if(ct.f0[ix][iy] == 255) { in += ct.f1[ix][iy]; nIn++; }
         else { out += ct.f1[ix][iy]; nOut++; }
      }
      // Mean f1 over shape cells must exceed the mean elsewhere by more than 100.
      assertTrue(in/nIn > out/nOut + 100, "in " + in/nIn + " out " + out/nOut);
   }

   @Test
   void param3PrintsToOutTxt() throws Exception {
      File out = new File("out.txt");
      // Removing the file first keeps output from an earlier run from passing the check.
      out.delete();
      start("3");
      edt(() -> ct.cbK.setSelectedItem("Sunflower"));
      // Flushed before reading so buffered output has reached out.txt.
      System.out.flush();
      assertTrue(Files.readString(out.toPath()).contains("pgw=160  pgh=160"));
   }

   // FFT の核: bit_reverse + fft = dft、ifft で元へ
   @Test
   void fftMatchesDftAndIfftGoesBack() throws Exception {
      FourierCT f = new FourierCT();
      // m = log2 N, as both bit_reverse and fft take it alongside N.
      int N = 16, m = 4;
      double[] x = new double[N], zero = new double[N];
      // A fixed seed keeps the input the same on every run.
      Random r = new Random(1);
      for(int i=0; i<N; i++) x[i] = r.nextDouble();
      double[] bRe = new double[N], bIm = new double[N], fRe = new double[N], fIm = new double[N];
      // Input in bit-reversed order, with zero imaginary part, is what fft takes; its result must
      // equal the direct dft within 1e-9.
      f.bit_reverse(N, N, m, x, zero, bRe, bIm);
      f.fft(N, m, bRe, bIm, fRe, fIm);
      double[] dRe = new double[N], dIm = new double[N];
      f.dft(N, x, dRe, dIm);
      assertArrayEquals(dRe, fRe, 1e-9);
      assertArrayEquals(dIm, fIm, 1e-9);
      double[] gRe = new double[N], gIm = new double[N];
      f.bit_reverse(N, N, m, fRe, fIm, bRe, bIm);
      // The spectrum reordered the same way and passed through ifft must give back x with zero
      // imaginary part, so ifft includes the 1/N scaling.
      f.ifft(N, m, bRe, bIm, gRe, gIm);
      assertArrayEquals(x, gRe, 1e-9);
      assertArrayEquals(zero, gIm, 1e-9);
   }
}
