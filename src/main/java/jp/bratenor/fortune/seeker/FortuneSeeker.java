/*
 * Runs a Swing window that stores messages in a MessageDb and shows a random one as a fortune.
 * init builds the window, opens the database and makes this object the listener for buttons,
 * field, menu items and window, so user actions reach actionPerformed and are dispatched by their
 * label text. Messages come from the input field, a UTF-8 text file or a Twitter timeline, and the
 * Twitter import needs the access token that the Twitter ID setting stores first. The last draw
 * stays in message so forget knows which row to mark.
 */
package jp.bratenor.fortune.seeker;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

public class FortuneSeeker extends JFrame implements ActionListener,
        WindowListener {
    /**
     * OAuth consumer credentials for the Twitter application; importTwitter and twitterIdSetting
     * both set them before any request.
     */
    static final String cKey = "YOUR_CONSUMER_KEY";
    static final String cSecret = "YOUR_CONSUMER_SECRET";

    private static final long serialVersionUID = 4415684372347940763L;
    /**
     * Shared database handle, opened in init and closed in windowClosing.
     */
    MessageDb md;
    JTextArea output;
    JTextField input;
    /**
     * The message currently shown, or null before the first successful draw; forget marks this row
     * deleted.
     */
    Message message;

    /**
     * Must run before any event arrives, since the handlers use md, input and output, which are
     * created here.
     */
    void init() {
        this.setTitle(Messages.getString("FortuneSeeker.SoftwareName"));
        this.setSize(400, 150);
        output = new JTextArea(5, 40);
        output.setLineWrap(true);
        output.setEditable(false);
        input = new JTextField();
        JButton forget = new JButton(Messages.getString("FortuneSeeker.forget"));
        JButton register = new JButton(Messages
                .getString("FortuneSeeker.register"));
        JPanel panel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        this.setContentPane(panel);
        panel.setLayout(gbl);

        // One GridBagConstraints object is reused because setConstraints copies it. RELATIVE then
        // REMAINDER gives two columns: the text area beside forget, then the field beside
        // register. Only the left column gets weightx 1, so it takes the extra width.
        gbc.fill = GridBagConstraints.BOTH;
        panel.add(output);
        gbc.weightx = 1;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbl.setConstraints(output, gbc);

        panel.add(forget);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(forget, gbc);

        panel.add(input);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbl.setConstraints(input, gbc);

        panel.add(register);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(register, gbc);

        loadIcon();
        // init creates any missing tables and returns false only when the database cannot be opened
        // or the message table cannot be created. The window still opens, showing the error text.
        md = new MessageDb();
        if (md.init()) {
            output.setText(Messages.getString("FortuneSeeker.openingMessage"));
        } else {
            output.setText(Messages.getString("FortuneSeeker.DbError"));
        }
        register.addActionListener(this);
        forget.addActionListener(this);
        input.addActionListener(this);
        createMenu();
        this.setVisible(true);
        this.addWindowListener(this);
    }

    
    /**
     * Loads the window icon from the classpath, with the resource path taken from the message
     * bundle.
     */
    private void loadIcon(){
    	URL url=FortuneSeeker.class.getResource(Messages.getString("FortuneSeeker.IconName"));
    	ImageIcon icon=new ImageIcon(url);
    	this.setIconImage(icon.getImage());
    }
    
    public static void main(String[] args) {
        FortuneSeeker fs = new FortuneSeeker();
        fs.init();
    }

    /**
     * For buttons and menu items the action command is their localized label, so these comparisons
     * use the same bundle keys as init and createMenu.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand().equals(
                Messages.getString("FortuneSeeker.register"))) {
            this.register();
        } else if (event.getActionCommand().equals(
                Messages.getString("FortuneSeeker.forget"))) {
            this.forget();
        } else if (event.getSource().equals(input)) {
            this.register();
        } else if (event.getActionCommand().equals(
                Messages.getString("FortuneSeeker.about"))) {
            this.about();
        } else if (event.getActionCommand().equals(
                Messages.getString("FortuneSeeker.twitter"))) {
            this.twitter();
        } else if(event.getActionCommand().equals(
        		Messages.getString("FortuneSeeker.twitterId"))){
        	this.twitterIdSetting();
        }else if(event.getActionCommand().equals(Messages.getString("FortuneSeeker.file"))){
        		this.importFile();
        }else {
            System.out.println(event.getActionCommand());
        }
    }

    /**
     * Stores the typed text, if any, then always draws a new random message, so an empty field
     * just gives another fortune. If the insert fails, DbError is shown but a successful draw
     * replaces it. If the draw fails or finds no live message, the previous text stays and message
     * becomes null.
     */
    void register() {
        String msg = input.getText();
        if (!msg.equals("")) {
            try {
                md.insertMessage(msg);
            } catch (SQLException e) {
                output.setText(Messages.getString("FortuneSeeker.DbError"));
            }
            input.setText("");
        }
        try {
            message = md.getOracle();
        } catch (SQLException e) {
            message = null;
        }
        if (message != null) {
            output.setText(message.getMessage());
        }
    }

    void forget() {
        // Nothing is shown before the first draw or after a failed one, so there is nothing to forget.
        if (message == null)
            return;
        // deleted stays false when deleteMessage throws or matches no row, and both cases show
        // DbError.
        boolean deleted = false;
        try {
            deleted = md.deleteMessage(message.msgId);
        } catch (SQLException e) {
        }
        output.setText(Messages.getString(deleted ? "FortuneSeeker.deleted" : "FortuneSeeker.DbError"));
    }

    public void windowActivated(WindowEvent arg0) {

    }

    public void windowClosed(WindowEvent arg0) {

    }

    /**
     * Closes the database before exiting; a failure to close is printed and the exit still
     * happens.
     */
    public void windowClosing(WindowEvent arg0) {
        try {
            md.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    public void windowDeactivated(WindowEvent arg0) {

    }

    public void windowDeiconified(WindowEvent arg0) {

    }

    public void windowIconified(WindowEvent arg0) {

    }

    public void windowOpened(WindowEvent arg0) {

    }

    /**
     * Builds the import menu (Twitter, file), the setting menu (Twitter ID) and the help menu
     * (about); each item reports to actionPerformed.
     */
    void createMenu() {
        JMenuBar bar = new JMenuBar();
        JMenu importMenu = new JMenu(Messages.getString("FortuneSeeker.import"));
        JMenuItem twitter = new JMenuItem(Messages
                .getString("FortuneSeeker.twitter"));
        JMenuItem file=new JMenuItem(Messages.getString("FortuneSeeker.file"));
        twitter.addActionListener(this);
        file.addActionListener(this);
        importMenu.add(twitter);
        importMenu.add(file);
        bar.add(importMenu);
        JMenu settingMenu=new JMenu(Messages.getString("FortuneSeeker.setting"));
        JMenuItem twitterId=new JMenuItem(Messages.getString("FortuneSeeker.twitterId"));
        twitterId.addActionListener(this);
        settingMenu.add(twitterId);
        bar.add(settingMenu);
        JMenu help = new JMenu(Messages.getString("FortuneSeeker.help"));
        JMenuItem about = new JMenuItem(Messages
                .getString("FortuneSeeker.about"));
        about.addActionListener(this);
        help.add(about);
        bar.add(help);
        this.setJMenuBar(bar);
    }

    /**
     * The dialog is modal, so setVisible blocks until it is closed; its text is six bundle strings
     * joined in order.
     */
    void about() {
        JDialog aboutDialog = new JDialog();
        aboutDialog.setModal(true);
        String text = Messages.getString("FortuneSeeker.inf1");
        text += Messages.getString("FortuneSeeker.inf2");
        text += Messages.getString("FortuneSeeker.inf3");
        text += Messages.getString("FortuneSeeker.inf4");
        text += Messages.getString("FortuneSeeker.inf5");
        text += Messages.getString("FortuneSeeker.inf6");
        aboutDialog.setTitle(Messages.getString("FortuneSeeker.AboutDialogTitle"));
        JTextArea ta = new JTextArea(text);
        aboutDialog.add(ta);
        aboutDialog.setSize(300, 200);
        aboutDialog.setVisible(true);
    }

    /**
     * Cancel returns null and nothing is read; an empty entry is passed on.
     */
    void twitter() {
        String twitterId = JOptionPane.showInputDialog("Twitter ID:");
        if (twitterId == null)
            return;
        this.importTwitter(twitterId);
    }

    /**
     * Stores each status of a user's timeline as a message with the status's own creation time.
     */
    void importTwitter(String twitterId) {
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(cKey, cSecret);
        // sinceId is the highest status id saved by an earlier import, or 1 when none was; Paging
        // then asks only for newer statuses.
        long sinceId = md.getSinceId(twitterId);
        long readAt = sinceId;
        try {
            // Uses the token pair saved by twitterIdSetting. getProperties returns null for a name
            // never stored, and then nothing is read.
            String accessToken = md.getProperties("AccessToken");
            String accessTokenSecret = md.getProperties("AccessTokenSecret");
            if (accessToken == null || accessTokenSecret == null)
                throw new TwitterException("No access token; set it in Setting > Twitter ID.");
            twitter.setOAuthAccessToken(new AccessToken(accessToken, accessTokenSecret));
            int page=1;
            Paging paging = new Paging(page, sinceId);
            ResponseList<Status> list = twitter
                    .getUserTimeline(twitterId, paging);
            // Pages are fetched from 1 upward until an empty page comes back. readAt keeps the
            // largest id seen: from sinceId 100, statuses 150 and 120 leave readAt at 150, and the
            // next import asks only for ids above 150.
            while (list.size() != 0) {
                for (Status item : list) {
                    md.insertMessage(item.getText(), item.getCreatedAt());
                    readAt = Math.max(readAt, item.getId());
                }
                paging = new Paging(++page,sinceId);
                list=twitter.getUserTimeline(twitterId,paging);
            }
        } catch (TwitterException ex) {
            ex.printStackTrace();
            output.setText(Messages.getString("FortuneSeeker.TwitterError"));
            return;
        } catch (SQLException ex) {
            ex.printStackTrace();
            output.setText(Messages.getString("FortuneSeeker.DbError"));
            return;
        } finally {
            // Runs even after a failed page or insert, so statuses already stored are not
            // requested again.
            md.setSinceId(twitterId, readAt);
        }
        // Reached only when the loop ended on an empty page; both catch branches return after
        // showing their error.
        output.setText(Messages.getString("FortuneSeeker.importDone"));
    }

    /**
     * Runs the OAuth PIN flow: gets a request token, opens its authorization URL in the default
     * browser, asks for the PIN and exchanges it for an access token. The token and secret are
     * saved under the names importTwitter reads. Twitter and browser failures are only printed and
     * leave stored values unchanged.
     */
    void twitterIdSetting(){
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(cKey, cSecret);
        RequestToken requestToken;
        AccessToken accessToken;
        try {
            requestToken = twitter.getOAuthRequestToken();
        } catch (TwitterException e) {
            e.printStackTrace();
            return;
        }
        try {
            Desktop.getDesktop().browse(new URI(requestToken.getAuthorizationURL()));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        String pin = JOptionPane.showInputDialog(Messages.getString("FortuneSeeker.secretNumber"));
        try {
            accessToken = twitter.getOAuthAccessToken(requestToken, pin);
        } catch (TwitterException e) {
            e.printStackTrace();
            return;
        }
        try {
            md.setProperties("AccessToken", accessToken.getToken());
            md.setProperties("AccessTokenSecret", accessToken.getTokenSecret());
        } catch (SQLException e) {
            e.printStackTrace();
            output.setText(Messages.getString("FortuneSeeker.DbError"));
        }
    }
    
    /**
     * Imports a UTF-8 text file chosen from the working directory, one message per line, each
     * stamped with the import time. Errors are only printed, and lines inserted before a failure
     * are not removed.
     */
    void importFile(){
    	JFileChooser fileChooser=new JFileChooser(".");
    	if(fileChooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION){
    		File file=fileChooser.getSelectedFile();
			try (FileInputStream fis = new FileInputStream(file)) {
	    		InputStreamReader isr=new InputStreamReader(fis,"utf-8");
	    		BufferedReader br=new BufferedReader(isr);
	    		while(br.ready())
					md.insertMessage(br.readLine());
				br.close();
	    		isr.close();
	    		fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
    	}
    }
}
