/*
 * Swing login window that submits the race's lap times. The constructor builds a fixed-size frame
 * with absolute positioning, takes its texts from LocalMessageRetreiver, and routes both buttons
 * to this frame's actionPerformed through their action command strings. Submit reads the times
 * from the launcher's JudgePepe, sends them with the login and password through
 * Bridge.registerScore, shows the returned text and closes; cancel only closes.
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.talsalix.first3d.utils.local.LocalMessageRetreiver;
import org.talsalix.first3d.utils.php.Bridge;

public class Identifiant extends JFrame implements ActionListener {
	private Launcher launcher;
	public JTextField Login;
	public JPasswordField Password;
	/**
	 * The launcher is kept because the JudgePepe holding the lap times is fetched from it only
	 * when submit is pressed.
	 */
	public Identifiant(Launcher launcher) throws HeadlessException {
	this.launcher = launcher;
	//Taille de l'écran : 
	Toolkit k = Toolkit.getDefaultToolkit();
	Dimension tailleEcran = k.getScreenSize();
	int largeurEcran = tailleEcran.width;
	int hauteurEcran = tailleEcran.height;
	//alignement : 
	setLocation(largeurEcran * 3/9 ,hauteurEcran * 2/9);
	//Icone : 
	Image JFrameIcon = k.getImage(getClass().getResource("/cassos.gif"));
	this.setIconImage(JFrameIcon);
	//Nom de la fenetre
	setTitle("La Canaille de Fal Druim");
	
	//donne le type de mise en page 
	getContentPane().setLayout(null);
			
	//on libère la fenetre quand on la ferme : 
	setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
	
	// fixe la taille de la frame : 
	setSize(250,255);
 	
   //ce qui permet d'etire la frame ou de l'empecher de s'etirer: 
    setResizable(false);	
   
	//on rend visible :
    setVisible(true);	  
    
    //Etiquette Login : 
    JLabel label=new JLabel(LocalMessageRetreiver.getMessage("LOGIN_MSG_KEY"));
    getContentPane().add(label);
    label.setLocation(10,10);
    label.setSize(260,20);
    label.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
    label.setForeground (new Color(140,29,11));
    
    // Champ Login :
    Login=new JTextField("");
    getContentPane().add(Login);
    Login.setLocation(10,35);
    Login.setSize(200,22);
    Login.setFont(new Font("Verdana", Font.BOLD, 12));
    
    //Etiquette Password:
    JLabel label2=new JLabel(LocalMessageRetreiver.getMessage("PASSWD_MSG_KEY"));
    getContentPane().add(label2);
    label2.setLocation(10,60);
    label2.setSize(260,20);
    label2.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
    label2.setForeground (new Color(140,29,11));
    
    // champ Password
    Password=new JPasswordField("");
    getContentPane().add(Password);
    Password.setLocation(10,85);
    Password.setSize(200,22);
    Password.setFont(new Font("Verdana", Font.BOLD, 12));
    
    //positionnement d'un bouton avec bordure
    Border cadre = BorderFactory.createMatteBorder(2,2,2,2,java.awt.Color.black);
    
    //bouton envoyer : 
    JButton envoyer = new JButton(LocalMessageRetreiver.getMessage("SUBMIT_MSG_KEY"));
    envoyer.setLocation(30,135);
    envoyer.setSize(180,30);
    envoyer.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
    envoyer.setForeground (new Color(140,29,11));
    envoyer.setBorder(cadre);
    envoyer.setBackground (new Color(248,226,181));
    this.setBackground(new Color(248,226,181));
    
    //bouton Annuler : 
    JButton annuler = new JButton(LocalMessageRetreiver.getMessage("CANCEL_MSG_KEY"));
    annuler.setLocation(30,175);
    annuler.setSize(180,30);
    annuler.setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
    annuler.setForeground (new Color(140,29,11));
    annuler.setBorder(cadre);
    annuler.setBackground (new Color(248,226,181));
    this.setBackground(new Color(248,226,181));
    
    //Implementation des boutons : 
    //Envoyer
	envoyer.setActionCommand("Le nabot a appuyé sur envoyer");
	envoyer.addActionListener(this);
	getContentPane().add(envoyer);
	//Cancel
	annuler.setActionCommand("Le nabot a appuyé sur annuler");
	annuler.addActionListener(this);
	getContentPane().add(annuler);
    
    
    
}//fin du constructeur
	
	//gestion des boutons
	public void actionPerformed(ActionEvent e) {
		// Times are read at click time, so they reflect the race as JudgePepe holds it now.
		if (e.getActionCommand().equals("Le nabot a appuyé sur envoyer")) 
		{
			
			JudgePepe judge = launcher.getJudgePepe();
			
			// Runs on the event thread, so the window does not respond until registerScore returns
			// its reply string.
			String response = Bridge.getInstance().registerScore(Login.getText(),new String(Password.getPassword()),judge.getFirstLapTime(),judge.getSecondLapTime(),judge.getThirdLapTime(),judge.getTotalRaceTime());
			
			// Show the response in a small window
			JOptionPane.showMessageDialog(this, response);
			// showMessageDialog is modal, so the frame closes only after the user dismisses the
			// reply.
			this.dispose();
		}
		// The two command strings differ, so at most one of the two branches runs per event.
		if (e.getActionCommand().equals("Le nabot a appuyé sur annuler")) 
		{
			this.dispose();
		}
	}

}
