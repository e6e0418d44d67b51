/*
 * Shows the end-of-game window: a fixed-size frame with two localized labels and four localized
 * buttons. Each button carries its own action command string, and actionPerformed matches that
 * string to replay, save scores, open the online score page or exit the program.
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
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.Border;

import org.talsalix.first3d.utils.local.LocalMessageRetreiver;
import org.talsalix.first3d.utils.web.NavigatorBridge;


@SuppressWarnings("serial")
public class FenetreFin extends JFrame implements ActionListener
{	
	private Launcher launcher;
	
	/**
	 * Not read anywhere in this class.
	 */
	public double ID = 1234567;
	
	

	public FenetreFin(Launcher launcher) throws HeadlessException 
	{
		super();
		this.launcher = launcher;
				
		Toolkit k = Toolkit.getDefaultToolkit();
		Dimension tailleEcran = k.getScreenSize();
		int largeurEcran = tailleEcran.width;
		int hauteurEcran = tailleEcran.height;
		// Places the window's top-left corner at 30% of the screen width and 20% of its height.
		setLocation(largeurEcran*3/10, hauteurEcran*2/10);

		Image JFrameIcon;
		JFrameIcon = k.getImage(this.getClass().getResource("/cassos.gif"));
		this.setIconImage(JFrameIcon);			
		
		
		this.setTitle("La Canaille de Fal Druim");
		
		// With no layout manager, every component below needs an explicit location and size or it
		// is drawn with zero size.
		getContentPane().setLayout(null);
		
		// Closing the window ends the whole program, the same as the quit button.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		this.setSize(280, 305);

		this.setResizable(false);

		JLabel label = new JLabel(LocalMessageRetreiver.getMessage("WHAT_DO_YOU_WANT_MSG_KEY"));
		this.getContentPane().add(label);
		label.setLocation(10, 10);
		label.setSize(260, 20);
		label.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		label.setForeground(new Color(140,29,11));

		JLabel label2 = new JLabel(LocalMessageRetreiver.getMessage("PEUH_MSG_KEY"));
		this.getContentPane().add(label2);
		label2.setLocation(10, 36);
		label2.setSize(260, 20);
		label2.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		label2.setForeground(new Color(140,29,11));
		
		
		// One border instance is shared by all four buttons.
		Border cadre = BorderFactory.createMatteBorder(2, 2, 2, 2, Color.black);

		
		// Buttons stack at y 80, 130, 180 and 230, 50 pixels apart, inside the 280 by 305 frame.
		JButton rejouer = new JButton(LocalMessageRetreiver.getMessage("PLAY_AGAIN_MSG_KEY"));
		rejouer.setLocation(40, 80);
		rejouer.setSize(180, 30);
		rejouer.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		rejouer.setForeground(new Color(140,29,11));
		rejouer.setBorder(cadre);
		rejouer.setBackground(new Color(248,226,181));
		
		this.setBackground(new Color(248,226,181));
		
		
		JButton enregistrer = new JButton(LocalMessageRetreiver.getMessage("SAVE_SCORES_MSG_KEY"));
		enregistrer.setLocation(40, 130);
		enregistrer.setSize(180, 30);
		enregistrer.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		enregistrer.setForeground(new Color(140,29,11));
		enregistrer.setBorder(cadre);
		enregistrer.setBackground(new Color(248,226,181));
		this.setBackground(new Color(248,226,181));

		JButton voirScore = new JButton(LocalMessageRetreiver.getMessage("SEE_SCORE_MSG_KEY"));
		voirScore.setLocation(40, 180);
		voirScore.setSize(180, 30);
		voirScore.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		voirScore.setForeground(new Color(140,29,11));
		voirScore.setBorder(cadre);
		voirScore.setBackground(new Color(248,226,181));
		this.setBackground(new Color(248,226,181));
		
		JButton quitter = new JButton(LocalMessageRetreiver.getMessage("QUIT_MSG_KEY"));
		quitter.setLocation(40, 230);
		quitter.setSize(180, 30);
		quitter.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
		quitter.setForeground(new Color(140,29,11));
		quitter.setBorder(cadre);
		quitter.setBackground(new Color(248,226,181));
		this.setBackground(new Color(248,226,181));

		
		// Each action command must match, character for character, its string tested in
		// actionPerformed, or the click does nothing.
		rejouer.setActionCommand("Le nabot a appuyé sur rejouer");
		rejouer.addActionListener(this);
		getContentPane().add(rejouer);
		
		
		enregistrer.setActionCommand("Le nabot a appuyé sur enregistrer");
		enregistrer.addActionListener(this);
		getContentPane().add(enregistrer);
	
		
		voirScore.setActionCommand("Le nabot a appuyé sur voir les scores");
		voirScore.addActionListener(this);
		getContentPane().add(voirScore);
	
		
		
		quitter.setActionCommand("Le nabot a appuyé sur quitter");
		quitter.addActionListener(this);
		getContentPane().add(quitter);
		
	}

	
	/**
	 * The four checks are separate ifs, but each command equals only one of the strings, so one
	 * branch runs per click; exceptions are printed and the window stays open.
	 */
	public void actionPerformed(ActionEvent e)
	{
		
		if (e.getActionCommand().equals("Le nabot a appuyé sur rejouer"))
			try {				
				// Hides the window before the reset, so it is hidden even if resetForNewGame
				// throws.
				this.setVisible(false);
				launcher.resetForNewGame();

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		
		
		if (e.getActionCommand().equals("Le nabot a appuyé sur enregistrer"))
			try {				
					launcher.indiquerLogEtPass();								
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		
		if (e.getActionCommand().equals("Le nabot a appuyé sur voir les scores"))
			try {				
				// The first3d.website system property, when set, replaces the localized site
				// address; "/scores.php" is appended in both cases.
				NavigatorBridge.displayURL(( System.getProperty("first3d.website", LocalMessageRetreiver.getMessage("WEBSITE_URL_MSG_KEY"))+"/scores.php"));
			} catch (IOException e1) {				
				e1.printStackTrace();
			}					
		
		if (e.getActionCommand().equals("Le nabot a appuyé sur quitter"))
			{
				System.exit(0);
			}
	}
}
