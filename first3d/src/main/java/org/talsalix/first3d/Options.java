/*
 * Shows a small fixed-size options window with four checkboxes, all ticked at start, and a start
 * button. A click launches a background Loader thread that builds a Launcher with this window,
 * shows it, calls its updateFrame, and then hides the options window. The public getters expose
 * the current checkbox states, and setStatus writes text into the bottom status label. If loading
 * throws, the button is enabled again.
 */
package org.talsalix.first3d;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.talsalix.first3d.utils.local.LocalMessageRetreiver;

public class Options extends JFrame implements ActionListener
{
	
	/**
	 * Every label and caption is looked up by key through LocalMessageRetreiver when the fields
	 * initialise, which happens before the constructor body runs.
	 */
	private JLabel info = new JLabel(LocalMessageRetreiver.getMessage("SELECT_OPTIONS_MSG_KEY"));
	private JCheckBox dragonCB = new JCheckBox(LocalMessageRetreiver.getMessage("MOUSTIK_DRAGON_MSG_KEY"), true);
	private JCheckBox treesCB = new JCheckBox(LocalMessageRetreiver.getMessage("TREES_MSG_KEY"), true);
	private JCheckBox woodWallsCB = new JCheckBox(LocalMessageRetreiver.getMessage("BORDER_MSG_KEY"), true);
	private JCheckBox musicCB = new JCheckBox(LocalMessageRetreiver.getMessage("MUSIC_MSG_KEY"), true);
	
	private JButton validateBtn = new JButton(LocalMessageRetreiver.getMessage("PEUH_MSG_KEY"));
	
	/**
	 * Empty until setStatus puts text in it.
	 */
	private JLabel loadingStatus = new JLabel("");
	
	public Options() throws HeadlessException
	{
		super("La Canaille de Fal Druim");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// With no layout manager, each component must get an explicit location and size, or it
		// stays at zero size and does not appear.
		getContentPane().setLayout(null);
		
		Toolkit k = Toolkit.getDefaultToolkit();
		Dimension tailleEcran = k.getScreenSize();
		int largeurEcran = tailleEcran.width;
		int hauteurEcran = tailleEcran.height;
		
		// The offsets are a little under half the 290x250 window, so it lands near the centre. On
		// a 1920x1080 screen the top-left corner is (835, 440).
		setLocation(largeurEcran / 2 - 125, hauteurEcran / 2 - 100);
		
		// Loaded from the classpath root.
		Image JFrameIcon = k.getImage(getClass().getResource("/cassos.gif"));
		
		setIconImage(JFrameIcon);
		
		// All child widths of 260 or less fit inside the 290 pixel width, so the fixed layout
		// holds with resizing turned off.
		setSize(290, 250);
		setResizable(false);
		
		getContentPane().add(info);
		info.setLocation(5, 5);
		info.setSize(260, 20);
		info.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		info.setForeground(new Color(140, 29, 11));
		
		getContentPane().add(dragonCB);
		dragonCB.setLocation(10, 35);
		dragonCB.setSize(260, 20);
		dragonCB.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		dragonCB.setForeground(new Color(140, 29, 11));
		
		getContentPane().add(treesCB);
		treesCB.setLocation(10, 60);
		treesCB.setSize(260, 20);
		treesCB.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		treesCB.setForeground(new Color(140, 29, 11));
		
		getContentPane().add(woodWallsCB);
		woodWallsCB.setLocation(10, 85);
		woodWallsCB.setSize(260, 20);
		woodWallsCB.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		woodWallsCB.setForeground(new Color(140, 29, 11));
		
		getContentPane().add(musicCB);
		musicCB.setLocation(10, 110);
		musicCB.setSize(260, 20);
		musicCB.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		musicCB.setForeground(new Color(140, 29, 11));
		
		getContentPane().add(validateBtn);
		validateBtn.setLocation(50, 145);
		validateBtn.setSize(160, 30);
		validateBtn.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		validateBtn.setForeground(new Color(140, 29, 11));
		// A 2-pixel black line on all four sides.
		Border cadre = BorderFactory.createMatteBorder(2,2,2,2, Color.black);
		validateBtn.setBorder(cadre);
		validateBtn.setBackground(new Color(248,226,181));
		setBackground(new Color(248,226,181));
		
		
		getContentPane().add(loadingStatus);
		loadingStatus.setHorizontalAlignment(SwingConstants.CENTER);
		loadingStatus.setLocation(10, 190);
		loadingStatus.setSize(260, 20);
		loadingStatus.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		loadingStatus.setForeground(new Color(140, 29, 11));
		
		// Registered last, after the whole form is built.
		validateBtn.addActionListener(this);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// A click disables the button and starts a Loader thread, so the slow game setup runs off
		// the event thread and this window can still repaint its status label while loading.
		validateBtn.setEnabled(false);
		new Loader(this).start();
	}
	
	public static void main(String[] args)
	{
		// Entry point that only shows the options window; loading waits for the button click.
		new Options().setVisible(true);
	}
	
	/**
	 * These getters read the live checkbox state at call time, so they reflect whatever was ticked
	 * when the call is made.
	 */
	public boolean isDragonSelected()
	{
		return dragonCB.isSelected();
	}
	
	public boolean isTreesSelected()
	{
		return treesCB.isSelected();
	}
	
	public boolean isWoodWallsSelected()
	{
		return woodWallsCB.isSelected();
	}
	
	public boolean isMusicSelected()
	{
		return musicCB.isSelected();
	}
	
	public void setStatus(String info)
	{
		loadingStatus.setText(info);
		// Asks for a redraw so the new status text shows.
		repaint();
	}
	
	// Builds and shows the game window off the event thread, then hides the options window.
	private class Loader extends Thread
	{
		private Options options;
		
		public Loader(Options options)
		{
			this.options = options;
		}
		
		public void run()
		{
			try
			{
				// Hands this options window to the Launcher.
				Launcher launcher = new Launcher(options);
    			launcher.setVisible(true);
    			launcher.updateFrame();
            	// Hidden only after the game window is shown and updated, so a window is on screen
            	// throughout loading.
            	options.setVisible(false);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				// The inner class reaches the outer button directly and re-enables it so the user
				// can try again.
				validateBtn.setEnabled(true);
			}
		}
	}
	
}
