/*
 * Plain holder for one chat message's id, chat id, text, time and sender, all strings; id and
 * chat_id can be set but not read back.
 */
package com.allavex.mapchat.chating;

public class Chat_Message {
	String id, chat_id, message, time, sender;

	public void setId(String id) {
		this.id = id;
	}

	public void setChat_id(String chat_id) {
		this.chat_id = chat_id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
}
