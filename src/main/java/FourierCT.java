/*
 * Simulates a CT scan and reconstruction in a Swing applet that can also run as a standalone
 * window. A test object is built in f0, either from random circles and rectangles or from a
 * resampled grayscale image. The object is projected at a rotating angle into projection[] by
 * dataScan. It is then rebuilt in f1 by FFT ramp-filtered back-projection (calcF) or plain
 * back-projection (calcR). Buttons start worker threads on this object, and run() dispatches on
 * thNo; ang, stopFlag, runFlag and the shared panel geometry link the threads with the three
 * painting canvases. Random shape sizes come from radius, which only painting sets, so the startup
 * thread waits for the first paint.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

// Fourier 変換による CT 再構成
// Java 2D, Swing 使用
// runable 実装

public class FourierCT extends JApplet implements Runnable {
   static String version = "[Ver 1.3]"; // バージョン

   /**
    * main sets this to 0 before constructing the object, so init asks the browser for the param0
    * parameter only in applet mode.
    */
   static int appletMode = 1;  // Applet=1
   static int param0 = 0;      // 1=起動時に自動計算, 2以上=全操作部品表示, 3=出力をout.txtへ

   /**
    * Passed to each Thread constructor so the new thread runs this object's run(); inside the
    * anonymous listeners, this would refer to the listener instead.
    */
   FourierCT applet = this;

   /**
    * Selects which runX method the next started thread executes: 0 startup, 1 continuous scan,
    * anything else reconstruction. It is set just before start() and read by run() on the new
    * thread.
    */
   int thNo = 0;
   Thread initThread = null;  // 初期起動用
   Thread scanThread = null;  // 連続スキャン
   Thread calcThread = null;  // 計算実行

	JPanel controlPanel = new JPanel();
      JLabel lblK = new JLabel("形状の数：K",JLabel.CENTER);
      /**
       * The last two entries select image mode; init removes them unless param0 is above 1.
       */
      Object[] items1 = { "1","2","3","5","10","20","Sunflower","Map" };
      JComboBox cbK = new JComboBox(items1);
      JLabel lblN = new JLabel("分割数：N",JLabel.CENTER);
      Object[] items2 = { "128","64","32","16","256" };
      JComboBox cbN = new JComboBox(items2);
      JLabel lblThetaMax = new JLabel("scan 角度範囲：θmax",JLabel.CENTER);
      JTextField tfThetaMax = new JTextField("360");
      JLabel lblThetaStep = new JLabel("scan 角度刻み：⊿θ",JLabel.CENTER);
      JTextField tfThetaStep = new JTextField("0.1");

      JButton btnData = new JButton("データセット");
      JButton btnScan = new JButton("CT 連続スキャン");
      JRadioButton rbFourier = new JRadioButton("フーリエ変換", true);
      JRadioButton rbSimple = new JRadioButton("単純合成");
      JButton btnCalc = new JButton("計算 開始");
      JButton btnStop = new JButton("計算／ｽｷｬﾝ 中止");
	JPanel plotPanels = new JPanel();
	JPanel sourcePanel = new JPanel();
      JLabel lblSource = new JLabel("元画像",JLabel.CENTER);
      JPanel sourceCanvas;
	JPanel projPanel = new JPanel();
      JLabel lblProj = new JLabel("スキャン（投影）画像",JLabel.CENTER);
      JPanel projCanvas;
   JPanel reconPanel = new JPanel();
      JLabel lblRecon = new JLabel("再構成（復元）画像",JLabel.CENTER);
      JPanel reconCanvas;

   /**
    * All three paint methods recompute these from the size of the canvas being painted, so they
    * hold the values of whichever canvas painted last. radius uses the same formula in each, and
    * dataSet also uses it as the scale for shape positions and sizes.
    */
   int panelW, panelH, cx, cy, marginX, marginY, plotW, plotH, radius;
   int mouseX=0, mouseY=0;

   /**
    * 256 is the largest choice in cbN, so arrays sized by NMAX never need reallocating when N
    * changes.
    */
   int NMAX = 256;   // f0[NMAX][NMAX]
   int KMAX = 20;
   int K = 5;              // 形状の数
   /**
    * x0 and y0 are pixel offsets from the scan-circle centre with y pointing up; a row whose last
    * value is 0 is a circle of radius a, otherwise a rectangle with half-widths a and b.
    */
   double[][] shapes = new double[KMAX][4];  // 形状のデータｘ０，ｙ０，長径ａ，短径ｂ
   double[][] shapeBuf = new double[KMAX][4];

   Color[] palette = { Color.RED, Color.BLUE, Color.GREEN, Color.ORANGE };
   /**
    * imageIN replaces this with the grabber's array, whose length is then grabWidth*grabHeight.
    */
   int[] pixels = new int[NMAX*NMAX];
   int grabWidth, grabHeight;
   Image srcImage = null, monoImage = null;
   /**
    * Standard luminance weights; they sum to 1.0, so pure white maps to 255.
    */
   double rWeight=0.299, gWeight=0.587, bWeight=0.114;

   int N = 128;                 // 分割数
   /**
    * Hold the FFT of the current projection; after the ramp filter and ifft, the real part holds
    * the filtered projection in detector space.
    */
   double[] spectrumRe = new double[NMAX];   // スペクトラム 実数部
   double[] spectrumIm = new double[NMAX];   // スペクトラム 虚数部
   int[][] f0 = new int[NMAX][NMAX];        // 元画像
   /**
    * After a completed reconstruction every element in the N×N area holds an integer 0..255 stored
    * as float.
    */
   float[][] f1 = new float[NMAX][NMAX];      // 再構成画像
   float f1max=0f, f1min=0f;
   double[] projection = new double[NMAX];   // 投影データ
   double[] projectionIm = new double[NMAX]; // 投影データ（虚部）

   /**
    * paint23 draws f1 as packed RGB while this is below 2, and as an inverted blue-tinted map once
    * it is 2.
    */
   int runFlag = 0;   // 0=初期, 1=計算中, 2=終了
   /**
    * Polled inside the loops of calcF, calcR, fft, ifft, dft, idft and run1; run1 and run2 reset
    * it to 0 when they start.
    */
   int stopFlag = 0;  // 0=未発生, 1=発生
   /**
    * Stored as int, so dataScan truncates a fractional scan angle, e.g. 12.7 becomes 12; it is
    * never wrapped, and painting uses ang % 360.
    */
   int ang = 0;            // 投影角度(°）
   int maxang = 360;       // 再構成のための最大角度
   double delang = 0.1;    // 再構成のデータ刻み角度

   Border border1;
   Border border2;
   DecimalFormat df6 = new DecimalFormat("0.000000 ");


//======= メイン処理 =======
   public static void main(String args[]) {
      appletMode = 0;
      if(args.length > 0) {
         // A non-numeric first argument throws NumberFormatException before any window is created.
         param0 = Integer.parseInt(args[0]);
         if(param0==3) {
            try {
               File file = new File("out.txt");
               // With 3, all later System.out output goes to out.txt in the working directory; a
               // failure to open it is silently ignored.
               System.setOut(new PrintStream(new FileOutputStream(file)));
            } catch(Exception e) {}
         }
      }

      JFrame frame =
         new JFrame("Fourier CT: Fourier変換による CT 再構成 " + version);
      // This constructor calls init itself, because no applet container does so when running in a
      // frame.
      frame.getContentPane().add(new FourierCT("Win"));
      frame.setSize(700,350);
      frame.setVisible(true);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
   }


   public FourierCT() {}
   public FourierCT(String str) { // メインの時
      init();
   }


   /**
    * Builds the controls and the three canvases, registers the listeners, then starts the startup
    * thread. Everything before the thread start runs on the caller's thread.
    */
   public void init( ) {
      if(appletMode == 1) {
         // parseInt throws NumberFormatException if the page provides no param0 parameter.
         param0 = Integer.parseInt(getParameter("param0"));
         System.out.println("param0="+param0);
      }

      Container c1 = getContentPane();
      c1.setLayout(new BorderLayout());

      border1 = BorderFactory.createLineBorder(Color.GREEN, 1);
      border2 = BorderFactory.createLineBorder(Color.ORANGE, 2);

      //--- 操作パネル
      controlPanel.setLayout(new GridLayout(2, 5));
      controlPanel.add(lblK); setBF1(lblK);
      controlPanel.add(lblN); setBF1(lblN);
      controlPanel.add(btnData); btnData.setBackground(Color.GREEN);
      if(param0>1) {
         controlPanel.add(rbFourier);
         controlPanel.add(lblThetaMax); setBF1(lblThetaMax);
         controlPanel.add(lblThetaStep); setBF1(lblThetaStep);
      }
      controlPanel.add(btnCalc); btnCalc.setBackground(Color.GREEN);

      controlPanel.add(cbK); cbK.setSelectedItem("5");
                             // Editable, so any typed text reaches dataSetK, which accepts only
                             // 1..KMAX or a word starting with s or m.
                             cbK.setEditable(true);
      controlPanel.add(cbN);
      controlPanel.add(btnScan); btnScan.setBackground(Color.GREEN);
      if(param0>1) {
         controlPanel.add(rbSimple);
         controlPanel.add(tfThetaMax);
         controlPanel.add(tfThetaStep);
      }
      else {
         // Index 7 is removed before index 6 so that the second index still points at the intended
         // item.
         cbK.removeItemAt(7);
         cbK.removeItemAt(6);
      }

      controlPanel.add(btnStop); btnStop.setForeground(Color.RED);

      c1.add(controlPanel, BorderLayout.NORTH);
      controlPanel.setBorder(border2);

      ButtonGroup group = new ButtonGroup();
      group.add(rbFourier);
      rbFourier.setBackground(new Color(0xFFCCCC));
      group.add(rbSimple);
      rbSimple.setBackground(new Color(0xFFCCCC));

      //--- 中央表示部
      plotPanels.setLayout(new GridLayout(1,3));

      sourcePanel.setLayout(new BorderLayout());
      sourcePanel.add(lblSource,BorderLayout.NORTH);
      setBF1(lblSource);
      // Each canvas stores its own size in the shared panelW and panelH just before delegating,
      // because the paint21..23 methods read those fields instead of taking a size.
      sourceCanvas = new JPanel() {
         public void paint(Graphics g) {
            super.paint(g);
            panelW = getWidth();
            panelH = getHeight();
            paint21(g); // 試料
         }
      };
      sourcePanel.add(sourceCanvas);
      sourcePanel.setBorder(border2);
      plotPanels.add(sourcePanel);

      projPanel.setLayout(new BorderLayout());
      projPanel.add(lblProj,BorderLayout.NORTH);
      setBF1(lblProj);
      projCanvas = new JPanel() {
         public void paint(Graphics g) {
            super.paint(g);
            panelW = getWidth();
            panelH = getHeight();
            paint22(g); // 投影
         }
      };
      projPanel.add(projCanvas);
      projPanel.setBorder(border2);
      plotPanels.add(projPanel);

      reconPanel.setLayout(new BorderLayout());
      reconPanel.add(lblRecon,BorderLayout.NORTH);
      setBF1(lblRecon);
      reconCanvas = new JPanel() {
         public void paint(Graphics g) {
            super.paint(g);
            panelW = getWidth();
            panelH = getHeight();
            paint23(g); // 再構成
         }
      };
      reconPanel.add(reconCanvas);
      reconPanel.setBorder(border2);
      plotPanels.add(reconPanel);

      c1.add(plotPanels);

      // ボタンリスナー
      ActionListener al01 = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Any button returns paint23 to the pre-result colouring, including Stop.
            runFlag = 0;
            Object ob1 = e.getSource();
            if(ob1==btnData) { // データセット
               dataSet(0);
               ang = 0;
               // Shows the projection of the new object at 0° straight away.
               dataScan(ang);
            }
            else if(ob1==btnScan) { // 連続スキャン
               thNo = 1;
               // A new thread is created on every press; thNo must be set first because run()
               // reads it on the new thread.
               scanThread = new Thread(applet);
               scanThread.start();
            }
            else if(ob1==btnCalc) { // 計算 開始
               thNo = 2;
               calcThread = new Thread(applet);
               calcThread.start();
            }
            else if(ob1==btnStop) { // 計算／スキャン 中止
               // Only raises the flag; the running loop notices it at its next check.
               stopFlag = 1;
            }
            repaint();
         }
      };
      btnData.addActionListener(al01);
      btnScan.addActionListener(al01);
      btnCalc.addActionListener(al01);
      btnStop.addActionListener(al01);

      // リストボックスのリスナー
      ItemListener il01 = new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            // A selection change fires DESELECTED for the old item and SELECTED for the new one;
            // ignoring the first prevents handling each change twice.
            if(e.getStateChange()==ItemEvent.DESELECTED) return;
            Object ob1 = e.getSource();
            if(ob1==cbK) { // リストボックス 形状の数
               dataSetK();
            }
            else if(ob1==cbN) {  // リストボックス 分割数
               String s = (String)cbN.getSelectedItem();
               // dataSet(1) keeps the existing shapes and only rasterises them again at the new N.
               // In image mode it resamples the grabbed pixels instead.
               N = Integer.parseInt(s);
               dataSet(1);
            }
            repaint();
         }
      };
      cbK.addItemListener(il01);
      cbN.addItemListener(il01);

      // マウスホイールリスナー（投影角度の変更）
      sourceCanvas.addMouseWheelListener(new MouseWheelListener() {
         public void mouseWheelMoved(MouseWheelEvent e) {
            // Each wheel notch turns the scanner by 5°, and turning the other way can make ang
            // negative.
            ang = ang + 5 * e.getWheelRotation();
            dataScan(ang);
            repaint();
         }
      });

// The cursor position is stored for paint23, which shows the f0 and f1 values of the grid cell
// under it.
reconCanvas.addMouseMotionListener(new MouseMotionListener() {
   public void mouseMoved(MouseEvent e) {
      mouseX = e.getX();
      mouseY = e.getY();
      repaint();
   }
   public void mouseDragged(MouseEvent e) {}
});

// メイン・パネル
      repaint();
      thNo = 0;
      // thNo 0 makes the thread run run0, which waits for the first paint before generating data.
      initThread = new Thread(applet);      // スレッドの生成
      initThread.start();
   }

   //===== 計算実行 =======
   public void calc() {
      // 画面設定を変数へ
      maxang = Integer.parseInt(tfThetaMax.getText());  // 再構成のための最大角度
      delang = Double.parseDouble(tfThetaStep.getText());    // 再構成のデータ刻み角度

setEnable(false);
      if(rbFourier.isSelected()) calcF();
      else calcR();
      // Restores the 0° projection after the sweep has left projection at the last angle.
      ang = 0;
      dataScan(ang);
setEnable(true);
   }


   //------ Fourier---------------
   public void calcF() {
      // With 1 the else branch applies a |k| ramp filter and back-projects; with 0 each pixel
      // would be summed directly from the Fourier series.
      int flag = 1;  // 1=ｋ倍フィルタ後に逆投影,  0=フーリエ級数による直接合成
      int m, i, j;
      double cs, sn, phase, wi, kx, fr, fi;
      double[] spectrumRe1 = new double[N];   // スペクトラム 実数部
      double[] spectrumIm1 = new double[N];   // スペクトラム 虚数部
      double kk = 2.0*Math.PI;
      f1 = new float[NMAX][NMAX];

      // m = log2(N); N must be a power of two or this loop never reaches 1. For N=128, i goes
      // 128→64→…→1 in 7 halvings, so m=7.
      m=0; for(i=N; i!=1; i/=2) m++;   // bit反転用の桁数

      // 回転角度を変えて投影・フーリエ変換へ
      for(double th=0; th<=maxang; th+=delang) {
         cs = Math.cos(th*Math.PI/180.0);
         sn = Math.sin(th*Math.PI/180.0);

         //----- スキャン（投影）
         dataScan(th);
         repaint();

         //----- ＦＦＴ変換
         // bit反転
         bit_reverse(N,N,m,projection,projectionIm,spectrumRe1,spectrumIm1);
         // ＦＦＴ 高速フーリエ変換
         fft(N,m, spectrumRe1,spectrumIm1, spectrumRe,spectrumIm);

         if(flag==0) {
            //----- 合成
            for(i=0; i<N; i++) for(j=0; j<N; j++) {
               wi = (int)((i-N/2)*cs + (j-N/2)*sn  + N/2);
               fr = 0.0; fi = 0.0;
               for(kx=0; kx<N; kx++) {
                  phase = kk * kx / N * wi;
                  fr += spectrumRe[(int)kx]*kx/N*Math.cos(phase)
                         - spectrumIm[(int)kx]*kx/N*Math.sin(phase);
               }
               f1[i][j] += fr;
            }

         }
         else { // ｋ倍フィルタ後に逆投影
            for(i=0; i<N; i++) {
               // Bin i stands for frequency i below N/2 and i−N above it, so min(i,N−i) is |k|.
               // For N=128, bin 1 and bin 127 both get weight 1, and bin 64 gets 64. Bin 0 gets 0,
               // which removes each projection's mean.
               spectrumRe[i] *= Math.min(i, N-i);  // |k|
               spectrumIm[i] *= Math.min(i, N-i);
            }
            // bit反転
            bit_reverse(N,N,m,spectrumRe,spectrumIm,spectrumRe1,spectrumIm1);
            // 逆ＦＦＴ 高速フーリエ変換
            ifft(N,m, spectrumRe1,spectrumIm1, spectrumRe,spectrumIm);
            for(i=0; i<N; i++) for(j=0; j<N; j++) {
               // Detector index hit by pixel (i,j) at this angle. At th=0 it reduces to i, and at
               // th=90 to j. Values outside 0..N−1 are clamped, so corner pixels reuse the edge
               // detector.
               wi = (int)((i-N/2)*cs + (j-N/2)*sn  + N/2);
               if(wi<0.0) wi = 0.0;
               if(wi>N-1) wi = N-1;
               f1[i][j] += (float)spectrumRe[(int)wi];
            }
         }
         // A stop returns before normalisation, leaving f1 with raw unscaled sums.
         if(stopFlag == 1) return;
      } // for th

      // 正規化（最大値=255）
      f1max = 0f;
      // Rescales linearly so the minimum maps to 0 and the maximum to 255, truncated to int. For
      // example, min −50 and max 150 turn a value of 50 into (100·255/200)=127.5, which becomes
      // 127.
      f1min = 1e+30f;
      for(i=0; i<N; i++) for(j=0; j<N; j++) {
         if(f1[i][j]<f1min) f1min = f1[i][j];
         if(f1[i][j]>f1max) f1max = f1[i][j];
      }
      for(i=0; i<N; i++) for(j=0; j<N; j++) {
         f1[i][j] = (int)((f1[i][j] - f1min) * 255f / (f1max-f1min));
      }
   }


   // -------- 単純合成 ---
   public void calcR() {
      double cs, sn;
      int i, j, ii, jj;
      f1 = new float[NMAX][NMAX];

      // 回転角度を変えて投影へ
      for(double th=0; th<=maxang; th+=delang) {
         cs = Math.cos(th*Math.PI/180.0);
         sn = Math.sin(th*Math.PI/180.0);

         //----- スキャン（投影）
         dataScan(th);
         repaint();

         //----- 合成
         for(i=0; i<N; i++) for(j=0; j<N; j++) {
            // Applies the same rotation as dataScan, but truncates instead of rounding. Detector
            // i's sum is added back onto every pixel (ii,jj) along the ray it was taken from.
            ii = (int)(N/2 + (i-N/2)*cs - (j-N/2)*sn);
            jj = (int)(N/2 + (i-N/2)*sn + (j-N/2)*cs);
            if(ii<0 || ii>=N || jj<0 || jj>=N) continue;
            f1[ii][jj] += projection[i];
         }
         // Here a stop only breaks the loop, so the partial sum is still normalised.
         if(stopFlag == 1) break;
      } // for th

      // 正規化
      f1max = 0f;
      f1min = 1e+30f;
      for(i=0; i<N; i++) for(j=0; j<N; j++) {
         if(f1[i][j]<f1min) f1min = f1[i][j];
         if(f1[i][j]>f1max) f1max = f1[i][j];
      }
      for(i=0; i<N; i++) for(j=0; j<N; j++) {
         f1[i][j] = (int)((f1[i][j] - f1min) * 255f / (f1max-f1min));
      }
   }


   // ====== データセット ====================
   public void dataSet(int flag) {
      int x, y, i, k;
      // Fresh zeroed arrays clear both the object and any previous reconstruction.
      f0 = new int[NMAX][NMAX];
      f1 = new float[NMAX][NMAX];

      // K of 100 or above means image mode: f0 is resampled from the grabbed pixels and no shapes
      // are used.
      if(K>=100) {
         dataSetImage(); // 画像を選択し還流させる
         return;
      }

      // データ（形状）の発生
      if(flag==0) {
         Random r1 = new Random();
         // Seeded with the current time, so each press places a different set of shapes.
         r1.setSeed(new Date().getTime());
         i=0;
         while(true) {
            // Centres fall in [−radius, radius) on both axes. radius must already be at least 5
            // (set by paint21), because nextInt needs radius/5 to be positive.
            x = r1.nextInt(2*radius) - radius;
            y = r1.nextInt(2*radius) - radius;
            // Sizes fall in [radius/15, radius/15+radius/5). With radius 100 that is 6..25.
            int p = r1.nextInt(radius/5) + radius/15;  // 長径
            int q = r1.nextInt(radius/5) + radius/15;  // 短径
            // Half of the shapes, on average, become circles of radius p.
            if(r1.nextInt(2)==0) q = 0;
            // Radius of a circle enclosing the shape, since sqrt(p²+q²) reaches a rectangle's
            // corner; it is used for both rejection tests.
            int r = (int)(Math.sqrt(p*p + q*q) + 0.5);
            // Rejects a shape whose enclosing circle would reach the edge of the scan circle, then
            // draws again.
            if(Math.sqrt(x*x + y*y)+r >= radius) continue;  // 周辺部に入っているかチェック
            boolean flag1 = false;
            // Rejects the candidate if its enclosing circle overlaps that of any shape already
            // placed; placement repeats until exactly K are accepted.
            for(int j=0; j<i; j++) {   // 他の形状との重複チェック
               double dd = (x-shapes[j][0])*(x-shapes[j][0])
                         + (y-shapes[j][1])*(y-shapes[j][1]);
               double dd2 = shapes[j][2]*shapes[j][2]
                          + shapes[j][3]*shapes[j][3];
               if(dd < (r+Math.sqrt(dd2) )*(r+Math.sqrt(dd2) )) flag1 = true;
            }
            if(flag1) continue;

            //--- 形状の登録 x0, y0, 長径a, 短径b
            shapes[i][0] = x;
            shapes[i][1] = y;
            shapes[i][2] = p;
            shapes[i][3] = q;
            i++;

            if(i==K) break;
         }
      }

      // 形状を行列に
      for(int iy=0; iy<N; iy++) {
         // Maps row iy to y from −radius upward in N integer steps. With radius 100 and N=128,
         // iy=64 gives y=0. Row 0 is therefore the bottom, matching the upward y used in paint21.
         y = -radius + 2*radius*iy/N;
         for(int ix=0; ix<N; ix++) {
            x = -radius + 2*radius*ix/N;
            for(k=0; k<K; k++) {
               if(shapes[k][3] == 0) {  // 円
                  double r = shapes[k][2]*shapes[k][2];
                  if((x-shapes[k][0])*(x-shapes[k][0])
                   +(y-shapes[k][1])*(y-shapes[k][1]) < r) {
                     // The first shape that covers the point sets 255 and ends the search, so
                     // densities never add up.
                     f0[ix][iy] = 255;
                     break;
                  }
               }
               else { // 長方形
                  double qx = Math.abs(x - shapes[k][0]);
                  double qy = Math.abs(y - shapes[k][1]);
                  if(qx < shapes[k][2] && qy < shapes[k][3]) {
                     f0[ix][iy] = 255;
                     break;
                  }
               }
            } // for k
         } // for ix
      } // for iy
      repaint();
   } // dataSet


   //-------------------
   public void dataSetImage() {
      int i, x, y;

      //---選択した画像を正方形に還流する
      for(int iy1=0; iy1<N; iy1++) {
         // Source rows are picked bottom to top by truncation. With grabHeight 200 and N=128,
         // iy1=0 reads row 199 and iy1=127 reads row 0. This needs imageIN to have set pixels and
         // the grab size first.
         y = (grabHeight-1)*(N-1-iy1)/(N-1);  // f0 の iy=0 は下端
         for(int ix1=0; ix1<N; ix1++) {
            x = (grabWidth-1)*ix1/(N-1);
            i = y*grabWidth + x;
                        // The low byte is the blue channel; after monoC all three channels are
                        // equal, so it is the gray level.
                        f0[ix1][iy1] = pixels[i]&0xFF;
         }
      } // for iy1
      repaint();
   } // dataSetImage


   //-----------------------
   public void dataSetK() {  // リストK 処理
      String s = (String)cbK.getSelectedItem();
      // A first letter of s or m (either case) selects image mode. imageIN refines K to 101 for m,
      // and dataSetImage then fills f0 at the current N.
      if((s.startsWith("s")) || (s.startsWith("S")) // Sunflower
      || (s.startsWith("m")) || (s.startsWith("M"))) { // map image
         K = 100;
         imageIN(s);
         dataSetImage();
      }
      else {
         int n = 0;
         try {
            n = Integer.parseInt(s);
         }
         catch(Exception e) {
            // On invalid text an error dialog is shown and the previous K and data stay unchanged.
            errMes("K値 不正");
            return;
         }
         if(n<1 || n>KMAX) {
            errMes("K値 不正");
            return;
         }

         K = n;
         dataSet(0);
      }

      ang = 0;
      dataScan(ang);
   } // dataSetK


   // =====＜スキャン＞=====
   // data 取得 (f0[NMAX][NMAX] ==> projection[NMAX] )
   public void dataScan(double th0) {
      // Each detector i sums f0 along line j of the grid rotated by th0 about (N/2, N/2), with
      // indices rounded by +0.5. At th0=0, projection[i] is the sum of column f0[i][*], at most
      // N·255 when the whole column is filled.
      double cs = Math.cos(th0*Math.PI/180.0);
      double sn = Math.sin(th0*Math.PI/180.0);
      for(int i=0; i<N; i++) {
         projection[i] = 0;
         // The imaginary part is cleared so the FFT sees purely real input.
         projectionIm[i] = 0;
         for(int j=0; j<N; j++) {
            int ii = (int)( (i-N/2)*cs
                         - (j-N/2)*sn  + N/2 + 0.5 );
            int jj = (int)( (i-N/2)*sn
                         + (j-N/2)*cs  + N/2 + 0.5 );
            if(ii<0 || ii>=N || jj<0 || jj>=N) continue;
            projection[i] += f0[ii][jj];
         } // for j
      } // for i
      // Keeps the displayed angle in step with the last scan; fractional degrees are truncated.
      ang = (int)th0;
   }  // dataScan


   // -------------------
   public void errMes(String mes) {
      JOptionPane.showMessageDialog(
         applet, mes,"error",JOptionPane.ERROR_MESSAGE);
   }


   // == 画像入力 ======
   public void imageIN(String st) {
      int i, x, y;
      // K 101 selects the second image file and K 100 the first.
      if((st.startsWith("m")) || (st.startsWith("M")))
         K = 101; // map image

      URL url;
      try {
         // In applet mode the image loads relative to the page; otherwise it loads relative to the
         // working directory. A read failure only prints the stack trace.
         if(appletMode==1) {
            if(K==100) url = new URL(getDocumentBase(),"img/sunflower.jpg");
            else url = new URL(getDocumentBase(),"img/map_world1.jpg");
            srcImage = ImageIO.read(url);
         }
         else {
            if(K==100) srcImage = ImageIO.read(new File("../../img/sunflower.jpg"));
            else srcImage = ImageIO.read(new File("../../img/map_world1.jpg"));
         }
      } catch (IOException e) { e.printStackTrace();}

      // With forceRGB true the grabber delivers the whole image as default ARGB ints, which monoC
      // and dataSetImage unpack by shifting.
      PixelGrabber pg = new PixelGrabber(srcImage,0,0,
                   srcImage.getWidth(this),srcImage.getHeight(this), true);
      try {pg.grabPixels();} catch(InterruptedException e) {}
      pixels = (int[])pg.getPixels();
      // dataSetImage and monoC depend on these dimensions, so they must be set before either is
      // called.
      grabWidth = pg.getWidth();
      grabHeight = pg.getHeight();
      System.out.println("pgw="+grabWidth+"  pgh="+grabHeight);


      // モノクロ化
      monoC(pixels);

      //---選択した画像を正方形に還流する
      int[] gryPx = new int[N*N];
      for(int iy=0; iy<N; iy++) {
         y = (grabHeight-1)*iy/(N-1);
         for(int ix1=0; ix1<N; ix1++) {
            x = (grabWidth-1)*ix1/(N-1);
            i = y*grabWidth + x;
            gryPx[iy*N+ix1] = pixels[i];
         }
      }

      //---取得データを正方形に還流する
      f0 = new int[NMAX][NMAX];
      f1 = new float[NMAX][NMAX];
      for(int iy=0; iy<N; iy++) {
         for(int ix=0; ix<N; ix++) {
            f0[ix][iy] &= gryPx[(N-1-iy)*N+ix]&0xFF;
         }
      }
   }


   // -------------------
   public void monoC(int[] px) {
      System.out.println("+++ monoC +++ ");
      int r,g,b;
      int glm;
      for(int k=0; k<px.length; k++) {
         r = (px[k]>>16)&0xFF;
         g = (px[k]>>8)&0xFF;
         b = px[k]&0xFF;

         // Weighted gray level rounded to nearest. For pure red, 255·0.299+0.5=76.7, which
         // truncates to 76.
         glm = (int)(r*rWeight + g*gWeight + b*bWeight + 0.5);
         // Rounding can push an all-255 pixel to 255.5 before truncation, so this clamp keeps the
         // result within a byte.
         if(glm>255) glm = 255;
         // Keeps alpha and writes the same gray value into R, G and B, so any channel reads as the
         // gray level.
         px[k] = (px[k]&0xFF000000) | (glm<<16) | (glm<<8) | glm;

      }
      // Builds the image paint21 draws in image mode; it uses the already converted array, so the
      // grab size must match its length.
      monoImage = createImage(new MemoryImageSource(
                               grabWidth, grabHeight, px, 0, grabWidth));
   }




   // --------------
   public int fft(int N, int m, double[] fr, double[] fi,
                                double[] Fr, double[] Fi) {
      int    j, it, kx;
      double theta, ai, bi;
      double Wr[] = new double[N];   // 回転子（実部）
      double Wi[] = new double[N];   // 回転子（虚部）
      double workRe[] = new double[N];
      double workIm[] = new double[N];

      for(int i=0; i<N; i++) { Fr[i] = 0.0; Fi[i] = 0.0; }
      theta = 2.0*Math.PI/N;
      int Mh = N/2;   // N/2^m
      int n1 = 1;

      for(int ii=0; ii<N; ii++) {
         workRe[ii] = fr[ii];
         workIm[ii] = fi[ii];
      }

      for(int i=0; i<m; i++) {      //--- (m=log2(N)回
         //--- Ｗ（回転子）
         for(j=0; j<n1; j++) {
            Wr[j] = Math.cos(theta*j*Mh);
            Wi[j] = Math.sin(theta*j*Mh);
         }

         j = 0;
         it = 0;
         // it walks each block of 2·n1: n1 butterflies pair it with it+n1, then it jumps over the
         // second half. For N=8 and n1=2 the pairs are (0,2),(1,3), a jump to 4, then (4,6),(5,7),
         // and it reaches 8.
         while(it<N) {
            kx = it%n1;
            if(j<n1) { //---0<=kx<=n1-1
               ai = workRe[it+n1]*Wr[kx] + workIm[it+n1]*Wi[kx];
               bi = workIm[it+n1]*Wr[kx] - workRe[it+n1]*Wi[kx];
               workRe[it+n1] = workRe[it] - ai;
               workRe[it] += ai;
               workIm[it+n1] = workIm[it] - bi;
               workIm[it] += bi;
               j++;
               it++;
            }
            else {
               it += n1;   //--- 次のブロックへのジャンプ
               j = 0;
            }
            if(stopFlag == 1) return(1);
         } // while it
         Mh = Mh / 2;
         n1 = n1 * 2;
      } // for i

      for(int i=0; i<N; i++) {
         Fr[i] = workRe[i];
         Fi[i] = workIm[i];
      }
      return(0);
   } // fft


   // -------------------
   public int ifft(int N, int m, double[] Gr, double[] Gi,
                                                double[] gr, double[] gi) {
      int    i, j, it, kx;
      double theta, ai, bi;
      double Wr[] = new double[N];   // 回転子（実部）
      double Wi[] = new double[N];   // 回転子（虚部）
      double workRe[] = new double[N];
      double workIm[] = new double[N];

      for(i=0; i<N; i++) { gr[i] = 0.0; gi[i] = 0.0; }
      theta = 2.0*Math.PI/N;

      int Mh = N/2;   // N/2^m
      int n1 = 1;

for(int ii=0; ii<N; ii++) {
   workRe[ii] = Gr[ii];
   workIm[ii] = Gi[ii];
}

      for(i=0; i<m; i++) {      //--- (m=log2(N)回
         //--- Ｗ（回転子）
         for(j=0; j<n1; j++) {
            Wr[j] = Math.cos(theta*j*Mh);
            Wi[j] = -Math.sin(theta*j*Mh);
         }

         j = 0;
         it = 0;
         while(it<N) {
            kx = it%n1;
            if(j<n1) { //---0<=kx<=n1-1
               ai = workRe[it+n1]*Wr[kx] + workIm[it+n1]*Wi[kx];
               bi = workIm[it+n1]*Wr[kx] - workRe[it+n1]*Wi[kx];
               workRe[it+n1] = workRe[it] - ai;
               workRe[it] += ai;
               workIm[it+n1] = workIm[it] - bi;
               workIm[it] += bi;

               j++;
               it++;
            }
            else {
               it += n1;   //--- 次のブロックへのジャンプ
               j = 0;
            }
            if(stopFlag == 1) return(1);
         } // while it
         Mh = Mh / 2;
         n1 = n1 * 2;
      } // for i

      for(i=0; i<N; i++) {
         gr[i] = workRe[i] / N;
         gi[i] = workIm[i] / N;
      }
      return(0);
   } // ifft



   //----------------------------------------------------
   public int bit_reverse(int N, int NT, int m,
                           double[] fr, double[] fi, double[] Fr, double[] Fi) {
      // N : データ点数 NT : 有効サンプリング数
      // m : bit数 fr : 実数配列 fi : 虚数配列
      // Fr : 入れ変え後（実数）Fi : 入れ変え後（虚数）
      int  i, j, k, kk, rev = 0;

      for(k=0; k<N; k++) {
         kk = k;
         for(i=0; i<m; i++) {
            j = kk % 2;
            kk = kk / 2;
            if(i==0) {
               rev = j;
            }
            else {
               rev = rev*2 + j;
            }
         }
         if(k>NT/2 && k<N-NT/2) {
            Fr[rev] = 0.0;
            Fi[rev] = 0.0;
         }
         else {
            Fr[rev] = fr[k];
            Fi[rev] = fi[k];     //--- bit反転実行
         }
      }
      return(0);
   } // bit_reverse


   //----------------------------------------------------
   // ＤＦＴ  離散フーリエ変換
   public void dft(int N, double[] fr, double[] Fr, double[] Fi) {
      System.out.println("+++ dft +++");
      double ai, bi;
      double theta = 2.0*Math.PI;
      for(int i1=0; i1<N; i1++) {
         ai = 0.0;
         bi = 0.0;
         double theta1 = theta*i1/N;
         for(int x=0; x<N; x++) {
            ai +=  fr[x] * Math.cos(theta1*x);
            bi += -fr[x] * Math.sin(theta1*x);
         }
         Fr[i1] = ai;
         Fi[i1] = bi;
         if(stopFlag == 1) return;
      }
      System.out.println("--- dft ---");
   } // dft


   //----------------------------------------------------
   // 逆ＤＦＴ
   public void idft(int N, int nt, double[] f, double[] Fr, double[] Fi) {
      System.out.println("+++ idft +++ N="+N+"  M="+nt);
      int    kx;
      double ai;
      double theta = 2.0*Math.PI;

      for(int ix=0; ix<N; ix++) {
         ai = 0.0;
         double theta1 = theta*ix/N;
         for(kx=0; kx<N; kx++) {
          if(kx<=nt/2 || kx>=N-nt/2) {
            ai +=  Fr[kx] * Math.cos(theta1*kx)
                  - Fi[kx] * Math.sin(theta1*kx);
          }
         }
         f[ix] = ai/N;
         if(stopFlag == 1) return;
      }
      System.out.println("--- idft ---");
   } // idft



   // ====< JPanelペイント >===========
   // <試料> 円＋スキャン位置
   public void paint21(Graphics g) {
      int arrowR = 0, labelR = 0, ang1 = 0;
      marginX = panelW/8;  // マージン
      marginY = panelH/8;
      plotW = panelW - 2*marginX;  // 領域の幅・高さ
      cx = panelW / 2;
      plotH = panelH - 2*marginY;
      cy = panelH / 2;
      // dataSet relies on this value, so this canvas must paint before any shapes can be
      // generated.
      radius = Math.min(plotW,plotH) / 2;
      int angle = ang % 360;

      //--- 形状の描画
      if(K<100) {
         g.setColor(Color.BLUE);
         g.drawOval(cx-radius,cy-radius, radius*2,radius*2);
         g.setColor(Color.RED);
         for(int k=0; k<K; k++) {
            int x = cx + (int)shapes[k][0];
            // Shape y is measured upward, and screen y grows downward, hence the subtraction.
            int y = cy - (int)shapes[k][1];
            int p = (int)shapes[k][2];
            int q = (int)shapes[k][3];
            if(q==0) {
               g.fillOval(x-p, y-p, 2*p, 2*p);  // 円形
            }
            else {
               g.fillRect(x-p, y-q, 2*p, 2*q);  // 長方形
            }
         }
      }
      else { // map image
         g.drawImage(monoImage,cx-radius,cy-radius,radius*2,radius*2, this);
      }

      //--- スキャナーの描画
      arrowR = radius + marginY/4;          // 検出器
      labelR = radius + marginY/2;

      final int pcs = 10;          // 頂点の数
      int[] x = new int[pcs];
      int[] y = new int[pcs];

      // Ten points in the scanner's unrotated frame. Points 0–3 outline the box below the circle
      // labelled S, 4–7 the box above labelled D, and 8 and 9 are the ends of the rotated X and Y
      // axes.
      int[] xx = { -radius,  radius,  -radius,  radius,  // 検出器本体
                   -radius,  radius,  -radius,  radius,
                    radius+10, 0 };
      int[] yy = { -labelR, -labelR, -arrowR, -arrowR,
                    arrowR,  arrowR,  labelR,  labelR,
                    0,  labelR+10 };  // x, y 軸

      double ang1rad = ang*Math.PI/180.0;
      for(int j=0; j<pcs; j++) {
         // Rotates by ang about the centre; the negated y makes positive angles turn
         // counterclockwise on screen.
         x[j] = (int) (xx[j]*Math.cos(ang1rad) - yy[j]*Math.sin(ang1rad)) + cx;
         y[j] = -(int) (xx[j]*Math.sin(ang1rad) + yy[j]*Math.cos(ang1rad)) + cy;
      }

      g.setColor(Color.BLACK);  // 検出器本体の描画
      g.drawLine(x[0], y[0], x[1], y[1]);
      g.drawLine(x[1], y[1], x[3], y[3]);
      g.drawLine(x[3], y[3], x[2], y[2]);
      g.drawLine(x[2], y[2], x[0], y[0]);

      g.drawLine(x[4], y[4], x[5], y[5]);
      g.drawLine(x[5], y[5], x[7], y[7]);
      g.drawLine(x[7], y[7], x[6], y[6]);
      g.drawLine(x[6], y[6], x[4], y[4]);

      g.drawString("S", x[1]+5, y[1]+5);
      g.drawString("D", x[5]+5, y[5]+5);
 
      if(angle==0) {  // 座標軸
         g.drawString("X線源",cx+marginX,panelH-5);
         g.drawString("検出器",cx+marginX,cy-labelR-5);
         g.drawString("0.0",marginX,cy-labelR-2);
         g.drawString("1.0",panelW-marginX*3/2,cy-labelR-2);
      }

      g.setColor(Color.GREEN);
      // pcs+1 evenly spaced rays join the inner edge of the S box to the inner edge of the D box.
      for(int j=0; j<=pcs; j++) { // スキャンライン
         g.drawLine( x[2] + (x[3]-x[2])*j/pcs,
                     y[2] + (y[3]-y[2])*j/pcs,
                     x[4] + (x[5]-x[4])*j/pcs,
                     y[4] + (y[5]-y[4])*j/pcs );
      }

      g.setColor(Color.BLACK);
      g.drawLine(cx-radius-10, cy, cx+radius+10, cy);
      g.drawLine(cx, cy-labelR-5, cx, cy+labelR+5);
      g.drawString("x",cx+radius+12, cy+5);
      g.drawString("y",cx-5, cy-labelR-5);

      if(angle != 0) { // ラベルの向きの描画
         g.setColor(Color.GRAY);
         g.drawLine(x[8],y[8],cx-(x[8]-cx),cy-(y[8]-cy));
         g.drawLine(x[9],y[9],cx-(x[9]-cx),cy-(y[9]-cy));
         g.drawString("X",x[8],y[8]);
         g.drawString("Y",x[9],y[9]);
      }

      // 角度の表示
      if(angle > 0 && angle <= 90) {
         arrowR = radius - 5;
         labelR = radius - 15;
         ang1 = angle;
      }
      else if(angle == 0) {
         arrowR = radius + 5;
         labelR = radius + 10;
         ang1 = 30;

         g.setColor(Color.GRAY);
         int x2 = cx + (int)( labelR*Math.cos(ang1*Math.PI/180) );
         int y2 = cy - (int)( labelR*Math.sin(ang1*Math.PI/180) );
         g.drawLine(cx, cy, x2, y2);
         g.drawString("X",x2,y2);
         int x3 = cx + (int)( labelR*Math.cos((ang1+90)*Math.PI/180) );
         int y3 = cy - (int)( labelR*Math.sin((ang1+90)*Math.PI/180) );
         g.drawLine(cx, cy, x3, y3);
         g.drawString("Y",x3-7,y3+5);
      }

      if(angle >= 0 && angle <= 90) {
         g.setColor(Color.BLACK);
         g.drawArc(cx-arrowR, cy-arrowR,
                           arrowR*2, arrowR*2, 0, ang1);
         g.drawString("θ",
                   cx +(int)(labelR*Math.cos(ang1/2*Math.PI/180)),
                   cy -(int)(labelR*Math.sin(ang1/2*Math.PI/180)) );
      }
   }


   //----< 投影 >----
   public void paint22(Graphics g) {
      int x = 0, y = 0;
      marginX = panelW/8;
      marginY = panelH/8;
      plotW = panelW-2*marginX;       // 領域の幅と高さ
      // The origin is the plot's bottom-left corner, so cx and cy here are not the panel centre.
      cx = marginX;
      plotH = panelH-2*marginY;
      cy = panelH-marginY;
      radius = Math.min(plotW,plotH) / 2;

      //---カーテシアン座標描画領域の描画
      int gridNo = 10;
      int px, py;
      for(int i=0; i<=gridNo; i++) {
         px = cx+plotW*i/gridNo;
         py = cy-plotH*i/gridNo;

         g.setColor(new Color(0xCCCCCC));
         g.drawLine(px, cy, px, cy-plotH); // 垂直格子線
         g.drawLine(cx, py, cx+plotW, py);

         g.setColor(Color.BLACK);
         g.drawLine(px, cy, px, cy+3);     // マーカー
         g.drawLine(cx, py, cx-3, py);

         if(i%5 == 0) {
            g.drawString(""+i/(double)gridNo, px-7, cy+marginY/2);  // 目盛表示
            g.drawString(""+i/(double)gridNo, 3,py+5);
         }
      }

      g.setColor(Color.BLACK);
      g.drawLine(cx, cy, cx+plotW, cy); // 水平軸
      g.drawLine(cx, cy, cx, cy-plotH); // 垂直軸

      g.drawString("θ = "+ang%360+"°", panelW/2, marginY/2);
      g.drawString("投影ﾃﾞｰﾀ", 3, marginY/2);
      g.drawString("検出器位置", panelW*5/9, panelH-5);

      g.setColor(Color.RED);
      for(int i=0; i<N; i++) { // 投影データの描画
         int xx = cx + plotW*i/N;
         // Dividing by N·255 (a fully dense ray) scales the curve so 1.0 on the axis means full
         // density. For N=128, a ray half filled with 255 plots at 0.5.
         int yy = cy - (int)(plotH * projection[i]/N/255);
         if(i>0) {
            g.drawLine(x,y, xx,yy);
         }
         x = xx; y = yy;
      }
   }


   //-----< 再構成 >-----<
   public void paint23(Graphics g) {
      int x, y;
      marginX = panelW/8;
      marginY = panelH/8;
      plotW = panelW-2*marginX;
      cx = panelW/2;
      plotH = panelH-2*marginY;
      cy = panelH/2;
      radius = Math.min(plotW,plotH) / 2;

      // Cell size plus one pixel so integer steps leave no gaps. With radius 100 and N=128,
      // 200/128=1, so r=2.
      int r = 2*radius/N + 1;                // マーカーのサイズ
      g.setColor(Color.BLUE);
      g.drawOval(cx - radius, cy - radius, 2*radius, 2*radius);

      for(int iy=0; iy<N; iy++) {           // データ描画 (カラー又は
         y = cy + radius - 2*radius*iy/N;   //            グレイ・スケール）
         for(int ix=0; ix<N; ix++) {
            x = cx - radius + 2*radius*ix/N;
            int ggg = (int)(f1[ix][iy]);
            if(runFlag<2) {
               // Color(int) treats ggg as packed RGB, so values 0..255 vary only the blue
               // component.
               g.setColor(new Color(ggg));
            }
            else {
               ggg = 255 - ggg;
               g.setColor(new Color(ggg, ggg, 255));
            }
            g.fillRect(x, y-r, r, r);
         }
      }

      int point = radius + marginX/2;   // X,Y 軸の描画
      g.setColor(Color.RED);
      g.drawOval(cx-radius, cy-radius, radius*2, radius*2);
      g.drawLine(cx, cy-point, cx, cy+point);
      g.drawLine(cx-point, cy, cx+point, cy);

      // マウス位置の表示
      int mx = (mouseX-(cx-radius))*N/(radius*2);        // X,Y 座標
      int my = (-(mouseY-(cy+radius)))*N/(radius*2);
      g.setColor(Color.BLUE);
      g.drawString("x", cx+point+2, cy+5);
      g.drawString("y", cx-5, cy-point);

      // The product is ≤0 exactly when the value lies in 0..N−1. For N=128, 127 gives 127·0=0 and
      // passes, while 128 gives 128·1 and is rejected.
      if(mx*(mx-N+1) <= 0 && my*(my-N+1) <= 0) {
         g.drawString("x = "+mx, marginX, panelH-marginY/2);
         g.drawString("y = "+my, marginX, panelH-1);
         g.drawString("f0 = "+f0[mx][my], panelW/2+5, panelH-marginY/2);
         g.drawString("f1 = "+(int)f1[mx][my], panelW/2+5, panelH-1);
      }

      if(appletMode==0) {
         g.drawString("f1max = "+f1max, marginX, marginY/2);
         g.drawString("f1min = "+f1min, marginX, marginY-1);
      }
   }


   // ＜スレッド用＞
   public void run() {
      // thNo is read here on the new thread, after the listener set it.
      if(thNo == 0)    run0();
      else if(thNo == 1) run1();
      else run2();
   }

   public void run0() { // パラメータセット（param0==1: 自動スタート）
      setEnable(false);
      // Polls every 100 ms until paint21 has set radius, which dataSetK→dataSet needs for its
      // random ranges.
      do { // 画面の表示 (radius の設定) を待つ
         try {Thread.sleep(100);}
         catch(Exception e){}
      } while(radius==0);
      dataSetK();
      // param0 1 starts a reconstruction at once with a 1° step and the default maxang, with Stop
      // disabled.
      if(param0==1) {
         btnStop.setEnabled(false);
         delang = 1;
         calcF();
         runFlag = 2;
         repaint();
      }
      else
         setEnable(true);
   }

   /**
    * Turns the scanner 1° every 100 ms until Stop is pressed; ang keeps growing, and painting
    * wraps it with % 360.
    */
   public void run1() { // 連続スキャンによる試料画像の回転
      stopFlag = 0;
      setEnable(false);
      while(true) {
         if(stopFlag==1) break;
         dataScan(ang);
         repaint();
         try {Thread.sleep(100);}
         catch(Exception e){}
         ang++;
      }
      setEnable(true);
   }

   public void run2() { // 再構成計算
      stopFlag = 0;
      runFlag = 1;
      calc();
      // runFlag 2 switches paint23 to the result colouring; a stopped run goes back to 0.
      if(stopFlag==0) runFlag = 2;
      else runFlag = 0;
      repaint();
   }


   //-------------
   public void setBF1(JLabel lb1) {
      lb1.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
      lb1.setForeground(Color.BLUE);
   }

   /**
    * Stop, the radio buttons and the angle fields are left out, so Stop stays usable while work
    * runs.
    */
   public void setEnable(boolean f) {
      btnData.setEnabled(f);
      btnScan.setEnabled(f);
      btnCalc.setEnabled(f);
      cbK.setEnabled(f);
      cbN.setEnabled(f);
   }

}
