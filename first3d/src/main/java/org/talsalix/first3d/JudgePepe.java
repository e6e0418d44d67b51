/*
 * Referees the race: it times three laps against a fixed checkpoint order and shows the times in
 * two Swing panels that Launcher places over its 3D canvas. announceRace runs a countdown on its
 * own thread that updates the title, then calls startChrono and launcher.startRace, and Launcher's
 * ticks call updateView to refresh the running total. passCheckPoint advances through the expected
 * order and records lap times at fixed indexes. At the last of these it marks the race finished
 * and calls launcher.laCourseEstFinie. reset must run before the next announceRace to return the
 * index, times and labels to their starting values.
 */
package org.talsalix.first3d;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.talsalix.first3d.utils.local.LocalMessageRetreiver;
import org.talsalix.first3d.utils.php.Bridge;

public class JudgePepe {
   private long raceStartTime;
   private double firstLapTime, secondLapTime, thirdLapTime, totalRaceTime;
   public static final String checkPoint1Name = "checkPoint1Name";
   public static final String checkPoint2Name = "checkPoint2Name";
   public static final String checkPoint3Name = "checkPoint3Name";
   private Font font = new Font("Comic Sans MS", Font.BOLD | Font.ITALIC, 18);
   private Font titleFont = new Font("Comic Sans MS", Font.BOLD | Font.ITALIC, 22);
   private Color color = new Color(254, 254, 254);
   /**
    * The pattern pads to three integer digits and two decimals, so 7.5 seconds shows as 007.50.
    * Only the running total uses it; the final times written in passCheckPoint are plain double
    * concatenation such as 41.237s.
    */
   private DecimalFormat df = new DecimalFormat("000.00");
   private JPanel titlePanel;
   private JPanel scorePanel;
   private JLabel titleLabel;
   /**
    * These labels are built by field initializers, which run in textual order before the
    * constructor body, so font and color above must already be assigned when getJudgeLabel reads
    * them.
    */
   private JLabel totalTimeLabel = getJudgeLabel("0.00s ", JLabel.LEFT);
   private JLabel firstLapTimeLabel = getJudgeLabel("0.00s ", JLabel.LEFT);
   private JLabel secondLapTimeLabel = getJudgeLabel("0.00s ", JLabel.LEFT);
   private JLabel thirdLapTimeLabel = getJudgeLabel("0.00s ", JLabel.LEFT);
   
   /**
    * Expected order of checkpoint names; index -1 means none passed yet, so the next expected
    * entry is at index 0.
    */
   private Vector checkPointsToPass = new Vector();
   int currentCheckPointIndex = -1;
   
   private boolean raceFinished = false;
   
   private Launcher launcher;   
   
   private long currentLapStartTime;

   public JudgePepe(Launcher launcher) {
      this.launcher = launcher;

      // Title
      titleLabel = new JLabel("CAASSSOOSSS ! ! ! ");
      titleLabel.setFont(titleFont);
      titleLabel.setForeground(color);
      titleLabel.setHorizontalAlignment(JLabel.CENTER);
      titlePanel = new JPanel();
      titlePanel.add(titleLabel);
      titlePanel.setSize(600, 40);
      titlePanel.setLocation(0, 0);
      titlePanel.setOpaque(false);
      
      // Scores Table
      scorePanel = new JPanel();
      Insets insets = new Insets(0,0,0,0);
      scorePanel.setLayout(new GridBagLayout());
      
      // row is used as the gridx column, so all nine cells sit side by side on grid row 0. The
      // first three columns get weightx 3 and the rest 1, giving the total and the empty filler
      // more of the spare width.
      int row = 0;
      // Total Time
      scorePanel.add(getJudgeLabel(LocalMessageRetreiver.getMessage("TOTAL_MSG_KEY")+" ", JLabel.RIGHT),
            new GridBagConstraints(row++, 0, 1, 1, 3, 1, GridBagConstraints.EAST,
                  GridBagConstraints.NONE, insets, 0, 0));
      scorePanel.add(totalTimeLabel,
            new GridBagConstraints(row++, 0, 1, 1, 3, 1, GridBagConstraints.WEST,
                  GridBagConstraints.NONE, insets, 0, 0));
            // filler
      scorePanel.add(new JLabel(""),
            new GridBagConstraints(row++, 0, 1, 1, 3, 1, GridBagConstraints.WEST,
                  GridBagConstraints.NONE, insets, 0, 0));
            // 1st Lap Time
      scorePanel.add(getJudgeLabel(LocalMessageRetreiver.getMessage("FIRST_MSG_KEY")+" ", JLabel.RIGHT),
            new GridBagConstraints(row++, 0, 1, 1, 1, 1, GridBagConstraints.EAST,
                  GridBagConstraints.NONE, insets, 0, 0));
      scorePanel.add(firstLapTimeLabel,
            new GridBagConstraints(row++, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
                  GridBagConstraints.NONE, insets, 0, 0));
            // 2nd Lap Time
      scorePanel.add(getJudgeLabel(LocalMessageRetreiver.getMessage("SECOND_MSG_KEY")+" ",
            JLabel.RIGHT), new GridBagConstraints(row++, 0, 1, 1,
            1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE,
            insets, 0, 0));
      scorePanel.add(secondLapTimeLabel,
            new GridBagConstraints(row++, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
                  GridBagConstraints.NONE, insets, 0, 0));
            // 3rd Lap Time
      scorePanel.add(getJudgeLabel(LocalMessageRetreiver.getMessage("THIRD_MSG_KEY")+" ", JLabel.RIGHT),
            new GridBagConstraints(row++, 0, 1, 1, 1, 1, GridBagConstraints.EAST,
                  GridBagConstraints.NONE, insets, 0, 0));
      scorePanel.add(thirdLapTimeLabel,
            new GridBagConstraints(row++, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
                  GridBagConstraints.NONE, insets, 0, 0));
      scorePanel.setOpaque(false);
      // Initial sizes only: Launcher.updateFrame later sets both panels to the canvas width and
      // keeps these 40-pixel heights.
      scorePanel.setSize(800, 40);
      scorePanel.setLocation(0, 0);
      
      // Ten repetitions of 1, 3, 2 give 30 entries, but passCheckPoint finishes at index 9, so
      // only the first ten are ever expected: 1,3,2,1,3,2,1,3,2,1.
      for (int i = 0; i < 10; i++) {
         checkPointsToPass.add(checkPoint1Name);
         checkPointsToPass.add(checkPoint3Name);
         checkPointsToPass.add(checkPoint2Name);
      }
   }

   public void updateView() {
      // raceStartTime is 0 after reset and until the countdown ends, so the label keeps 0.00s;
      // once finished, the label keeps the final total written by passCheckPoint. Example: 7500 ms
      // elapsed gives 7.5 and shows 007.50s.
      if (!raceFinished && raceStartTime != 0) {
         totalTimeLabel.setText((df.format(((System.currentTimeMillis() - raceStartTime) / 1000.0))) + "s");
      }
   }

   /**
    * Called by the countdown thread right before launcher.startRace, so timing begins when the
    * race unpauses; the lap start is set here because reset leaves it untouched.
    */
   public void startChrono() {      
      raceStartTime = System.currentTimeMillis();
      currentLapStartTime = System.currentTimeMillis();
   }

   public double getFirstLapTime() {
      return firstLapTime;
   }

   public double getSecondLapTime() {
      return secondLapTime;
   }

   public double getThirdLapTime() {
      return thirdLapTime;
   }

   public double getTotalRaceTime() {
      return totalRaceTime;
   }

   /**
    * Advances only when the name equals the next expected entry, so null, out-of-order or repeated
    * passes of the same checkpoint are ignored. Indexes 3, 6 and 9 are the second, third and
    * fourth passes of checkPoint1Name and close laps one to three. Each lap runs from the previous
    * lap mark, the first from startChrono. After index 9, raceFinished blocks further calls.
    */
   public void passCheckPoint(String checkPointName) {
      if (!raceFinished) {
         if (checkPointName != null && checkPointName.equals(checkPointsToPass.get(currentCheckPointIndex + 1))) {
            currentCheckPointIndex++;
            if (currentCheckPointIndex == 0) {
            }
            // Début du 2nd tour
            if (currentCheckPointIndex == 3) {
               firstLapTime = (System.currentTimeMillis() - currentLapStartTime) / 1000.0;
               firstLapTimeLabel.setText(firstLapTime + "s");
               currentLapStartTime = System.currentTimeMillis();
            }
            if (currentCheckPointIndex == 6) {
               secondLapTime = (System.currentTimeMillis() - currentLapStartTime) / 1000.0;
               secondLapTimeLabel.setText(secondLapTime + "s");
               currentLapStartTime = System.currentTimeMillis();
            }
            if (currentCheckPointIndex == 9) {

               raceFinished = true;
               totalRaceTime = (System.currentTimeMillis() - raceStartTime) / 1000.0;
               totalTimeLabel.setText(totalRaceTime + "s");
               thirdLapTime = (System.currentTimeMillis() - currentLapStartTime) / 1000.0;
               thirdLapTimeLabel.setText(thirdLapTime + "s");
               currentLapStartTime = System.currentTimeMillis();
               // laCourseEstFinie pauses the game in Launcher, so no more ticks reach updateView
               // until a new race starts.
               if (raceFinished) {
                  launcher.laCourseEstFinie();
               }
            }
         }
      }
   }

   /**
    * Returns to the pre-race state so the next passCheckPoint expects index 0 and updateView
    * leaves the total at 0.00s until startChrono runs again; Launcher.resetForNewGame calls it
    * before announceRace.
    */
   public void reset() {
      currentCheckPointIndex = -1;
      firstLapTimeLabel.setText("0.00s");
      secondLapTimeLabel.setText("0.00s");
      thirdLapTimeLabel.setText("0.00s");
      totalTimeLabel.setText("0.00s");
      raceStartTime = 0;
      raceFinished = false;
      firstLapTime = 0;
      secondLapTime = 0;
      thirdLapTime = 0;
      totalRaceTime = 0;
   }

   public JPanel getScorePanel() {
      return scorePanel;
   }

   public JPanel getTitlePanel() {
      return titlePanel;
   }

   private JLabel getJudgeLabel(String label, int horizontalAlignement) {
      JLabel judgeLabel = new JLabel(label);
      judgeLabel.setFont(font);
      judgeLabel.setForeground(color);
      judgeLabel.setHorizontalAlignment(horizontalAlignement);
      return judgeLabel;
   }
   
   /**
    * Returns at once; the countdown runs on its own thread and ends in startChrono and
    * launcher.startRace.
    */
   public void announceRace() {
      Bridge.getInstance().notifyNewGame();
      new CountDownAnnouncer().start();
   }
   
   /**
    * Outer field read and cleared by the countdown thread, so only the first announcement uses the
    * long delay.
    */
   private boolean isFirstGame = true;
   private class CountDownAnnouncer extends Thread {
      
      /**
       * Each of the two waits lasts 5000 ms on the first race and 2000 ms later, so the start
       * comes 10 s or 4 s after announceRace. An interrupted sleep is printed and the countdown
       * continues.
       */
      public void run() {
         long timeToSleep;
         if (isFirstGame) {
            timeToSleep = 5000;
         } else {
            timeToSleep = 2000;
         }
        titleLabel.setText(LocalMessageRetreiver.getMessage("ON_YOUR_MARKS_MSG_KEY"));      
        try {
           Thread.sleep(timeToSleep);
        } catch (InterruptedException e) {
           e.printStackTrace();
        }
        titleLabel.setText(LocalMessageRetreiver.getMessage("READY_MSG_KEY"));
        try {
           Thread.sleep(timeToSleep);
        } catch (InterruptedException e) {
           e.printStackTrace();
        }   
        titleLabel.setText(LocalMessageRetreiver.getMessage("CASSOS_MSG_KEY"));
        // The chrono starts before the race is unpaused, so the first running tick already sees a
        // nonzero raceStartTime.
        startChrono();
        launcher.startRace();
        isFirstGame = false;
      }
      
   };
}
