/*
 * Holds one row of the message table as MessageDb reads it.
 */
package jp.bratenor.fortune.seeker;

import java.sql.Timestamp;

public class Message {
	int msgId;
	String message;
	Timestamp created;
	Timestamp deleted;
	public String getMessage(){
		return message;
	}
}
