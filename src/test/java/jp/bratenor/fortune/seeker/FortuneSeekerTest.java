/*
 * Interactively checks the Twitter OAuth PIN flow: opens the authorization page in the browser,
 * asks for the PIN in a dialog, exchanges it for an access token and prints the first page of the
 * authenticated user's timeline as id, date and text. Nothing is asserted; Twitter failures are
 * printed, and a failed token exchange ends the test early.
 */
package jp.bratenor.fortune.seeker;

import java.awt.Desktop;
import java.net.URI;
import java.util.Date;

import javax.swing.JOptionPane;

import junit.framework.TestCase;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

public class FortuneSeekerTest extends TestCase{
	static String cKey="YOUR_CONSUMER_KEY";
	static String cSecret="YOUR_CONSUMER_SECRET";
	public void testOAuth() throws Exception{
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(cKey, cSecret);
		RequestToken requestToken = twitter.getOAuthRequestToken();
		AccessToken accessToken = null;
		Desktop.getDesktop().browse(new URI(requestToken.getAuthorizationURL()));
		String pin = JOptionPane.showInputDialog("\u6697\u8a3c\u756a\u53f7");
	    try{
	         // An empty PIN falls back to getOAuthAccessToken() without request token or PIN.
	         if(pin.length() > 0){
	           accessToken = twitter.getOAuthAccessToken(requestToken, pin);
	         }else{
	           accessToken = twitter.getOAuthAccessToken();
	         }
	       } catch (TwitterException te) {
	         te.printStackTrace();
	         return;
	       }
	    twitter.setOAuthAccessToken(accessToken);
	    long sinceId=1;
		Paging paging=new Paging(1,sinceId);
		ResponseList<Status>list=null;
		try {
			list=twitter.getUserTimeline(paging);
			for(Status item:list){
				long id=item.getId();
				String msg=item.getText();
				Date date=item.getCreatedAt();
				System.out.println(id+":"+date+":"+msg);
			}
		} catch (TwitterException e) {
			e.printStackTrace();
		}
	    
	}
}
