/*
 * Models one chat sender built from a Twitch IRC tag prefix and turns that data into HTML for
 * display. parseTags splits the tag string into fields, keeping the color tag in its raw
 * "color=..." form so toHtmlName can drop it straight into a font element, and collects emote
 * ranges sorted by start offset. formatMessage then uses those sorted ranges to cut the raw
 * message into text pieces and emote images, escaping each piece on its own. getEmoteUrl and
 * getBadgeUrl map emote ids and the user-type value to image URLs.
 */
package com.sollalor.libs.TwitchLibs.irc;

import android.os.Build;
import android.text.Html;

import com.sollalor.libs.TwitchLibs.json.TwitchBadges;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChatUser {
	public String name;
	public String displayName;
	public int subscriberMonths;
	/**
	 * Holds the whole raw tag including its "color=" prefix, or null when the tag had no value.
	 */
	public String color;
	/**
	 * An empty string when the tag was present but blank; TwitchIrcClient relies on that to mark
	 * the channel owner as broadcaster.
	 */
	public String userType;
	public int turboFlag;
	/**
	 * Sorted by start offset after parsing; formatMessage and getEmoteUrl both index into it in
	 * that order.
	 */
	public ArrayList<Emote> emotes;

	public ChatUser(){}
	public ChatUser(String _name){
		this.name = _name;
	}
	
	public static ChatUser parseTags(String sender, String tags){
		ChatUser user = new ChatUser();
		user.name = sender;
		
		// Without a tag prefix the user carries only the sender name, and every other field keeps
		// its default.
		if (tags == null || !tags.startsWith("@") || tags.length() <= 1)
			return user;
		String[] dataTags = tags.substring(1).split(";");
		for (String dataTag : dataTags){
			if (dataTag.startsWith("color=")){
				// A length of exactly 6 means "color=" with no value.
				if (dataTag.length() > 6) user.color = dataTag;
				else user.color = null;
			}
			else if (dataTag.startsWith("display-name=")){
				// An empty display name falls back to the sender's nick.
				if (dataTag.length() > 13)
					user.displayName = dataTag.substring(dataTag.indexOf("=") + 1);
				else 
					user.displayName = sender;
			}
			else if (dataTag.startsWith("emotes=")){
				// Example: "emotes=25:0-4,12-16/1902:6-10" yields (25,0,4), (25,12,16),
				// (1902,6,10), which sorting reorders to (25,0,4), (1902,6,10), (25,12,16).
				if (dataTag.length() > 7){
					ArrayList<Emote> emotes = new ArrayList<Emote>();
					try{
						String emototag = dataTag.substring(dataTag.indexOf("=") + 1);
						String[] emotetags = emototag.split("/");
						for (String emotetag : emotetags){
							String emoteID = emotetag.substring(0, emotetag.indexOf(":"));
							
							String emoteRanges = emotetag.substring(emotetag.indexOf(":") + 1);
							String[] dataemotes = emoteRanges.split(",");
							for (String dataEmote : dataemotes){
								String[] ab = dataEmote.split("-");
								emotes.add(new Emote(emoteID, Integer.parseInt(ab[0]), Integer.parseInt(ab[1])));
							}
						}
						
						Collections.sort(emotes, new Comparator(){
							public int compare(Object o1, Object o2){
								return compareEmotes((Emote) o1, (Emote) o2);
							}

							public int compareEmotes(Emote emote1, Emote emote2){
								return emote1.start - emote2.start;
							}
						});
					}catch (Exception ex){
						ex.printStackTrace();
					}
					
					user.emotes = emotes;
				}
				else user.emotes = null;
			}
			else if (dataTag.startsWith("subscriber=")){
				// A non-numeric value leaves 0.
				try{user.subscriberMonths = Integer.parseInt(dataTag.substring(dataTag.indexOf("=") + 1));}
				catch (Exception _ex){ user.subscriberMonths = 0; }
				
			}
			else if (dataTag.startsWith("turbo=")){
				try{user.turboFlag = Integer.parseInt(dataTag.substring(dataTag.indexOf("=") + 1));}
				catch (Exception ex){user.turboFlag = 0;}
			}
			else if (dataTag.startsWith("user-type=")){
					if (dataTag.length() > 10) 
						user.userType = dataTag.substring(dataTag.indexOf("=") + 1);
					else 
						user.userType = "";
			}
		}
		return user;
	}
	
	@Override
	public String toString(){
		return String.format("[%s][%s][%s]", displayName, color, userType);
	}
	
	public String toHtmlName(){
		// Users without a color tag are drawn in black.
		String color = this.color == null ? "color=#000000" : this.color;
		String name = this.displayName == null ? this.name : this.displayName;
		// Quotes are escaped as well because the color text becomes raw attribute text inside the
		// font tag.
		color = escapeHtml(color).replace("\"", "&quot;").replace("'", "&#39;");
		if (name != null)
			name = escapeHtml(name);
		return String.format("<font %s>%s</font>", color, name);
	}
	
	/**
	 * Emote offsets refer to the raw message, so the text is split first and each piece is escaped
	 * afterwards. Example: "Kappa hi Kappa" with emotes 0-4 and 9-13 gives pieces "", " hi ", ""
	 * and two image links.
	 */
	public String formatMessage(String msg){
		if (this.emotes == null || this.emotes.size() <= 0){
			return escapeHtml(msg);
		}
		
		ArrayList<String> mensajeemotes = new ArrayList<String>();
		ArrayList<String> emoteslinks = new ArrayList<String>();
		
		int lastend = 0;
		int newstart;
		for (int i = 0; i < this.emotes.size(); i++){
			Emote emote = this.emotes.get(i);
			
			newstart = emote.start;
			// An emote starting past the message end takes the rest of the text as its preceding
			// piece.
			if (newstart > msg.length()){
				mensajeemotes.add(msg.substring(lastend));
			}
			else{
				mensajeemotes.add(msg.substring(lastend, newstart));
			}
			// End offsets are inclusive, so the next text piece starts one character after them.
			lastend = emote.end + 1;
			String emoteURI = getEmoteUrl(i);
			emoteslinks.add(emoteURI);
		}
		if (lastend > msg.length()){
			mensajeemotes.add("");
		}
		else{
			mensajeemotes.add(msg.substring(lastend));
		}
		
		
		// The piece list is always one longer than the link list, so the output alternates piece,
		// image, piece and ends on a piece.
		String res = escapeHtml(mensajeemotes.get(0));
		

		
		for (int i = 0; i < emoteslinks.size(); i++){
			res = res.concat(String.format("<img src='%s' />", escapeHtml(emoteslinks.get(i)).replace("'", "&#39;")));
			res = res.concat(escapeHtml(mensajeemotes.get(i + 1)));
		}
		msg = res;
		return msg;
	}
	
	/**
	 * On API levels below 16 only angle brackets are escaped.
	 */
	private String escapeHtml(String str){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			str = Html.escapeHtml(str);
		else{
			str = str.replace("<", "&lt;");
			str = str.replace(">", "&gt;");
		}
		return str;
	}
	
	/**
	 * Returns null for an index outside the emote list; the image size is fixed at 1.0.
	 */
	public String getEmoteUrl(int index){
		if (emotes == null || emotes.size() <= index) return null;
		String emoteAPI = "http://static-cdn.jtvnw.net/emoticons/v1/:emote_id/:size";
		String idEmote = emotes.get(index).emoteId;
		
		String size = "1.0";
		emoteAPI = emoteAPI.replace(":emote_id", idEmote);
		emoteAPI = emoteAPI.replace(":size", size);
		return emoteAPI;
	}
	
	/**
	 * Prefers the image from the supplied TwitchBadges and otherwise uses a fixed fallback image.
	 * Any other user type, including the empty string, gives null.
	 */
	public String getBadgeUrl(TwitchBadges badges){
		if (userType == null)
			return null;
		String tmp = null;
		switch (userType){
			case "global_mod":{
				if (badges != null && badges.global_mod != null){
					tmp = badges.global_mod.image; 
				}
				else{
					tmp = "http://chat-badges.s3.amazonaws.com/globalmod.png";
				}
				break;
			}
			case "mod":{
				if (badges != null && badges.mod != null){
					tmp = badges.mod.image; 
				}
				else{
					tmp = "http://chat-badges.s3.amazonaws.com/mod.png";
				}
				break;
			}
			case "staff":{
				if (badges != null && badges.staff != null){
					tmp = badges.staff.image;
				}
				else{
					tmp = "http://chat-badges.s3.amazonaws.com/staff.png";
				}
				break;
			}
			case "admin":{
				if (badges != null && badges.admin != null){
					tmp = badges.admin.image; 
				}
				else{
					tmp = "http://chat-badges.s3.amazonaws.com/admin.png";
				}
				break;
			}
			case "broadcaster":{
				if (badges != null && badges.broadcaster != null){
					tmp = badges.broadcaster.image; 
				}
				else{
					tmp = "http://chat-badges.s3.amazonaws.com/broadcaster.png";
				}
				break;
			}
			case "turbo":{
				if (badges != null && badges.turbo != null){
					tmp = badges.turbo.image; 
				}
				else{
					tmp = "http://chat-badges.s3.amazonaws.com/turbo.png";
				}
				
				break;
			}
		}
		return tmp;
	}
	
	
	
	public static class Emote{
		public String emoteId;
		public int start;
		public int end;
		/**
		 * start and end are inclusive character offsets into the message text.
		 */
		public Emote(String emoteId, int start, int end){ this.emoteId = emoteId; this.start = start; this.end = end; }
		@Override
		public String toString(){
			return String.format("%s:%d-%d", this.emoteId, this.start, this.end);
		}
	}
}
