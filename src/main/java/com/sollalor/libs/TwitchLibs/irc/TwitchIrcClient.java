/*
 * Connects to Twitch chat through PircBot, using an OAuth token as the server password, and
 * replaces PircBot's line parser so that Twitch tag prefixes are understood. Once connected,
 * onConnect requests the membership, commands and tags capabilities, which make the server send
 * the tagged lines that handleLine expects. handleLine turns channel PRIVMSG lines into ChatUser
 * objects for the MessageListener, sends CLEARCHAT to the ClearChatListener, drops Twitch state
 * commands and hands the remaining lines back to PircBot, whose join and part callbacks feed the
 * ChannelEventListener. A per-client map keeps the fallback color given to each sender that has
 * none.
 */
package com.sollalor.libs.TwitchLibs.irc;

import android.util.Log;

import com.sollalor.libs.TwitchLibs.json.TwitchToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.jibble.pircbot.IrcException;
import org.jibble.pircbot.PircBot;
import org.jibble.pircbot.User;

public class TwitchIrcClient extends PircBot {
	
	public TwitchIrcClient(String nickname, TwitchToken token){
		this.setName(nickname);
		this.setVerbose(false);
		this.setToken(token);
	}
	
	
	private TwitchToken token;
	public void setToken(TwitchToken newToken){
		this.token = newToken;
	}
	/**
	 * The server expects the password in "oauth:" form; without a token this returns an empty
	 * string, which connect refuses.
	 */
	public String getOAuthPassword(){
		if (token == null) return "";
		return "oauth:" + token.access_token;
	}
	
	
	/**
	 * Connection errors are logged, not thrown, so callers must check PircBot's connection state
	 * themselves.
	 */
	public void connect(){
		String password = getOAuthPassword();
		if (password == null || password.isEmpty()){
			Log.e("TwitchIRC", "unable to connect... invalid password");
			return; //prevent to connect without password
		}
		try{
			this.connect("irc.twitch.tv", 6667, password);
		}
		catch (IOException _ex){
			_ex.printStackTrace();
		}
		catch (IrcException _ex){
			_ex.printStackTrace();
			Log.d("TwitchIRC", "e: " + _ex.getMessage());
		}
	}
	
	
	//Easier to join a channel
	public void joinTwitchChannel(String channel){
		// Callers pass the bare channel name; the '#' prefix is added here.
		this.joinChannel(String.format("#%s", channel));
	}
	public void leaveChannel(String channel){
		this.partChannel(String.format("#%s", channel));
	}
	
	
	/**
	 * Maps a sender to the fallback color first given to them; entries are never removed, so a
	 * sender keeps one color for the life of this client.
	 */
	private HashMap<String, String> userColors = new HashMap<String, String>();
	/**
	 * Entries use the same "color=#rrggbb" form as the raw tag, so ChatUser.toHtmlName treats both
	 * alike.
	 */
	private static final String[] colors = new String[]{
		"color=#ff0000", "color=#46c800", "color=#ff69b4", "color=#28ff7f", "color=#ff8050", "color=#3291ff",
		"color=#ffb400", "color=#00ffff", "color=#ffff50", "color=#8a2ae1", "color=#ff00ff"
	};
	// Parses a raw IRC line, including the optional leading Twitch tags
	@Override
	protected void handleLine(String line){
		// PING goes straight to PircBot so that it answers with PONG.
		if(line.startsWith("PING ")){
			super.handleLine(line);
			return;
		}
		StringTokenizer tokenizer = new StringTokenizer(line);
		// The first token is taken as tags only when the line begins with '@'.
		String tags = line.startsWith("@") ? tokenizer.nextToken() : null;
		String sender = tokenizer.nextToken();
		String command = tokenizer.nextToken();
		if(command == null || sender == null){
			Log.e("TwitchIRC", "incorrect format");
			return;
		}
		command = command.toUpperCase();
		String login;
		String hostname = "";
		String target;
		if(sender.startsWith(":"))
		{
			String nick = sender;
			int i = nick.indexOf("!");
			int j = nick.indexOf("@");
			if(i > 0 && j > 0 && i < j)
			{
				sender = nick.substring(1, i);
				login = nick.substring(i + 1, j);
				hostname = nick.substring(j + 1);
				target = null;
			} else
			if(tokenizer.hasMoreTokens())
			{
				target = tokenizer.nextToken();
				if(target.equals("*") && command.equals("CAP")){
					Log.d("TwitchIRC", "server response: " + line);
					return;
				}
				if(sender.contains("!") && !sender.contains("@"))
					sender = sender.split("!")[0];
				// For NICK, the new nick is the token after the old one.
				if(command.equalsIgnoreCase("nick"))
					target = tokenizer.nextToken();
				login = "";
			} else
			{
				login = "";
				sender = "";
				target = null;
			}
		} else
		{
			login = "";
			sender = "";
			target = null;
		}
		if(sender.startsWith(":"))
			sender = sender.substring(1);
		if(target == null && tokenizer.hasMoreTokens())
			target = tokenizer.nextToken();
		// Lines without a target are logged and dropped before any dispatch.
		if(target == null){
			Log.e("TwitchIRC", "no target");
			return;
		}
		if(target.startsWith(":"))
			target = target.substring(1);
		String message = "";
		if(target.isEmpty() || target.length() < 1){
			Log.e("TwitchIRC", "target is empty");
			return;
		}
		int code = -1;
		// Commands are mapped to codes; anything not listed keeps -1 and falls to the default
		// branch.
		switch(command){
			case "PRIVMSG":{
				code = 0;
				break;
			}
			case "USERSTATE":{
				code = 1;
				break;
			}
			case "ROOMSTATE":{
				code = 2;
				break;
			}
			case "CLEARCHAT":{
				code = 3;
				break;
			}
			case "HOSTTARGET":{
				code = 4;
				break;
			}
			case "GLOBALUSERSTATE":{
				code = 5;
				break;
			}
		}
		
		switch (code){
			case 0:{
				// Example: "... PRIVMSG #chan :hi there" is cut to "PRIVMSG #chan :hi there", and
				// then to "hi there".
				message = line.substring(line.indexOf(command));
				if(message.contains(" :"))
					message = message.substring(message.indexOf(" :") + 2);
				// Targets starting with a channel prefix are chat messages; any other target goes
				// to onAction.
				if("#&+!".indexOf(target.charAt(0)) >= 0)
				{
					ChatUser user = ChatUser.parseTags(sender, tags);
					if (messageListener != null && user != null){
						// Example: target "#viewer", sender "viewer" and a blank user-type tag
						// give userType "broadcaster".
						if (user.userType != null && user.userType.isEmpty()){
							if (target.length() > 1 && target.substring(1).equals(sender)){
								user.userType = "broadcaster";
							}
						}
						if (user.color == null){//attribute a random color
							if (!this.userColors.containsKey(sender)){
								// The current time modulo the 11 colors picks an index, so a
								// remainder of 3 gives "color=#28ff7f"; the map keeps it for later
								// messages.
								long index = System.currentTimeMillis();
								int i = (int)(index % colors.length);
								this.userColors.put(sender, colors[i]);
							}
							user.color = this.userColors.get(sender);
						}
						messageListener.onMessage(target, user, message);
					}
					
				}
				else
				{
					onAction(sender, login, hostname, target, message);
				}
				break;
			}
			case 3:{
				// Example: ":tmi.twitch.tv CLEARCHAT #chan :viewer" reports channel "chan" and
				// user "viewer"; without a user token, the user is null.
				target = target.startsWith("#") ? target.substring(1) : target;
				message = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
				if(message != null && message.startsWith(":"))
					message = message.substring(1);
				if (clearChatListener != null){
					clearChatListener.onClearChat(target, message);
				}
				break;
			}
			// Twitch state commands are swallowed here and never reach PircBot.
			case 1:
			case 2:
			case 4:
			case 5:{
				break;
			}
			// Other commands such as JOIN and PART are parsed again by PircBot, which then calls
			// onJoin and onPart below.
			default:{
				Log.v("TwitchIRC", "onUnknown: " + line);
				super.handleLine(line);
			}
		}
	}
	
	//************************
	//* generic redirect ***
	//**********************
	@Override protected void onUserList(String s, User ae[]){ super.onUserList(s,ae); }
	@Override protected void onNickChange(String s, String s1, String s2, String s3){ super.onNickChange(s, s1, s2, s3); }
	@Override protected void onPing(String s, String s1, String s2, String s3, String s4){ super.onPing(s, s1, s2, s3, s4); }
	@Override protected void onPrivateMessage(String s, String s1, String s2, String s3){ super.onPrivateMessage(s, s1, s2, s3); }
	@Override protected void onNotice(String s, String s1, String s2, String s3, String s4){ super.onNotice(s, s1, s2, s3, s4); }
	@Override protected void onInvite(String s, String s1, String s2, String s3, String s4){ super.onInvite(s, s1, s2, s3, s4); }
	/**
	 * The ChatUser given to the listener carries only the sender name, with no tags or color.
	 */
	@Override protected void onMessage(String channel, String sender, String login, String hostname, String message) {
		super.onMessage(channel, sender, login, hostname, message);
		if (messageListener != null){
			messageListener.onMessage(channel, new ChatUser(sender), message);
		}
	}
	@Override protected void onAction(String s, String s1, String s2, String s3, String s4) { super.onAction(s, s1, s2, s3, s4); }
	@Override protected void onMode(String s, String s1, String s2, String s3, String s4){ super.onMode(s, s1, s2, s3, s4); }
	@Override protected void onQuit(String s, String s1, String s2, String s3){ super.onQuit(s,  s1,  s2,  s3); }
	@Override protected void onConnect(){ 
		super.onConnect();
		// Without the tags capability, lines arrive without a tag prefix, and parseTags returns
		// users with only a name.
		sendRawLine("CAP REQ :twitch.tv/membership");
		sendRawLine("CAP REQ :twitch.tv/commands");
		sendRawLine("CAP REQ :twitch.tv/tags");
	}
	@Override protected void onDisconnect(){ super.onDisconnect(); }
	@Override protected void onServerPing(String s) { super.onServerPing(s); }
	
	
	//********************
	//* EVENT LISTENER ***
	//******************
	private MessageListener messageListener;
	private ChannelEventListener eventListener;
	public void setMessageListener(MessageListener listener){
		this.messageListener = listener;
	}
	public interface MessageListener{
		public void onMessage(String channel, ChatUser user, String message);
	}
	
	public void setEventListener(ChannelEventListener listener){
		this.eventListener = listener;
	}
	public interface ChannelEventListener{
		public void onChannelJoin(String channel, String login);
		public void onChannelEvent(String channel, String sender, String login, String hostname);
		public void onChannelPart(String channel, String login);
	}
	
	@Override
	protected void onJoin(String channel, String sender, String login, String hostname){
		super.onJoin(channel, sender, login, hostname);
		
		if (eventListener != null){
			// A join whose login matches this client's nick is our own join; any other join is
			// reported as a channel event.
			if (getNick().equals(login)){ //it's you: we've just joined the channel
				eventListener.onChannelJoin(channel, login);
			}
			else
				eventListener.onChannelEvent(channel, sender, login, hostname);
		}
	}
	

	@Override
	protected void onPart(String channel, String sender, String login, String hostname){
		super.onPart(channel, sender, login, hostname);
		// Only our own part is reported; other users leaving are ignored.
		if (eventListener != null && getNick().equals(login)){
			eventListener.onChannelPart(channel, login);
		}
	}
	
	private ClearChatListener clearChatListener;
	public void setClearChatListener(ClearChatListener listener){
		this.clearChatListener = listener;
	}
	public interface ClearChatListener{
		public void onClearChat(String channel, String  user);
	}
}
