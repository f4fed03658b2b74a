/*
 * Reads an XML device list into DeviceParameter objects. parse moves to the root <device-list>;
 * readDeviceList walks its children and hands each <device> to readDevice. readDevice passes each
 * child element, by tag name, to a reader that consumes exactly that element from START_TAG to
 * END_TAG, so the calling loop stays in step. Unknown elements at either level are passed to
 * BaseXmlParser's skipSubTree. targetName decides which <info> names are kept, and the parser is
 * closed however parsing ends.
 */
package com.sollalor.device.parser;

import android.content.res.XmlResourceParser;

import com.sollalor.cmddata.protocol.def.BaseXmlParser;
import com.sollalor.cmddata.protocol.def.DeviceParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceListParser extends BaseXmlParser {

	private final String tag = this.getClass().getSimpleName();
	/**
	 * Compared, ignoring case, with each <info> name attribute; devices that do not match get the
	 * name "default".
	 */
	private final String targetName;

	public DeviceListParser(String name) {
		targetName = name;
	}

	/**
	 * A null namespace makes require() skip the namespace check, so only the event type and
	 * element name are enforced.
	 */
	private final String namespace = null;

	/**
	 * Expects the parser on a START_TAG and leaves it on that element's END_TAG. An empty element
	 * returns "" because next() already lands on the END_TAG.
	 */
	private String readText(XmlPullParser parser) 
			throws IOException, XmlPullParserException {	
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}	    

	/**
	 * Keeps the name attribute only when it equals targetName ignoring case; for example,
	 * targetName "abc" and name="ABC" returns "ABC", and any other name returns "default". <info>
	 * must have no content, or nextTag will not reach its END_TAG and require throws.
	 */
	private String readInfoName(XmlPullParser parser) 
			throws IOException, XmlPullParserException 
	{
		String deviceName = "";
		parser.require(XmlPullParser.START_TAG, namespace, "info");
		String tagName = parser.getName();
		String attrName = parser.getAttributeValue(null, "name");
		if (tagName.equals("info")) {
			if (attrName.equalsIgnoreCase(targetName)) {
				deviceName = parser.getAttributeValue(null, "name");
				parser.nextTag();
			} else {
				parser.nextTag();
				deviceName = "default";
			}
		}
		parser.require(XmlPullParser.END_TAG, namespace, "info");
		return deviceName;
	}
	
	/**
	 * The text is trimmed before parsing, so " 2500 " gives 2500. Text that is not a long makes
	 * Long.valueOf throw NumberFormatException, which propagates out of parse.
	 */
	private long readDelayTime(XmlPullParser parser) 
			throws IOException, XmlPullParserException 
	{
		long delayTime = 4000;
		parser.require(XmlPullParser.START_TAG, namespace, "render-screen-delay-time");
		Long l = Long.valueOf(readText(parser).trim());
		delayTime = (l != null) ? l.longValue() : 4000;
		parser.require(XmlPullParser.END_TAG, namespace, "render-screen-delay-time");
		return delayTime;
	}

	/**
	 * The value counts only when the type attribute is "boolean" in any case. Boolean.valueOf is
	 * true only for "true" ignoring case, so "yes" or untrimmed " true" gives false, and any other
	 * type also gives false.
	 */
	private boolean readSupported(XmlPullParser parser) 
			throws IOException, XmlPullParserException
	{
		boolean supported = false;
		parser.require(XmlPullParser.START_TAG, namespace, "supported");
		String attrType = parser.getAttributeValue(null, "type");
		String value = readText(parser);
		supported = (attrType.equalsIgnoreCase("boolean")) ? Boolean.valueOf(value) : false;
		parser.require(XmlPullParser.END_TAG, namespace, "supported");	    
		return supported;
	}

	/**
	 * Returns the element text as it stands, without trimming.
	 */
	private String readProtocol(XmlPullParser parser)         
			throws IOException, XmlPullParserException
	{
		String protocol = "";
		parser.require(XmlPullParser.START_TAG, namespace, "protocol");
		String attrType = parser.getAttributeValue(null, "type");
		protocol = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, "protocol");	    
		return protocol;
	}

	/**
	 * This reader and the next three follow the readSupported rule: true only for type "boolean"
	 * with text "true" ignoring case, false otherwise.
	 */
	private boolean readLif480Reset(XmlPullParser parser) 
			throws IOException, XmlPullParserException 
	{
		boolean result = false;
		parser.require(XmlPullParser.START_TAG, namespace, "lif480reset");
		String attrType = parser.getAttributeValue(null, "type");
		String value = readText(parser);
		result = (attrType.equalsIgnoreCase("boolean")) ? Boolean.valueOf(value) : false;
		parser.require(XmlPullParser.END_TAG, namespace, "lif480reset");	    
		return result;
	}
	
	private boolean readLifPreviewReset(XmlPullParser parser)
			throws IOException, XmlPullParserException
	{
		boolean result = false;
		parser.require(XmlPullParser.START_TAG, namespace, "lifPreviewReset");
		String attrType = parser.getAttributeValue(null, "type");
		String value = readText(parser);
		result = (attrType.equalsIgnoreCase("boolean")) ? Boolean.valueOf(value) : false;
		parser.require(XmlPullParser.END_TAG, namespace, "lifPreviewReset");	    
		return result;
	}
	
	private boolean readLifgUseCamera1(XmlPullParser parser) 
			throws IOException, XmlPullParserException 
	{
		boolean result = false;
		parser.require(XmlPullParser.START_TAG, namespace, "lifgUseCamera1");
		String attrType = parser.getAttributeValue(null, "type");
		String value = readText(parser);
		result = (attrType.equalsIgnoreCase("boolean")) ? Boolean.valueOf(value) : false;
		parser.require(XmlPullParser.END_TAG, namespace, "lifgUseCamera1");	    
		return result;
	}

	private boolean readLifgZenStartPause1s(XmlPullParser parser) 
			throws IOException, XmlPullParserException
	{
		boolean result = false;
		parser.require(XmlPullParser.START_TAG, namespace, "lifgZenStartPause1s");
		String attrType = parser.getAttributeValue(null, "type");
		String value = readText(parser);
		result = (attrType.equalsIgnoreCase("boolean")) ? Boolean.valueOf(value) : false;
		parser.require(XmlPullParser.END_TAG, namespace, "lifgZenStartPause1s");	    
		return result;
	}
	
	/**
	 * A type other than "boolean" keeps the default true; type "boolean" with any text other than
	 * "true" gives false.
	 */
	private boolean readLifgUseH264MainProfile(XmlPullParser parser) 
			throws IOException, XmlPullParserException 
	{
		boolean result = true;
		parser.require(XmlPullParser.START_TAG, namespace, "lifgUseH264MainProfile");
		String attrType = parser.getAttributeValue(null, "type");
		String value = readText(parser);
		result = (attrType.equalsIgnoreCase("boolean")) ? Boolean.valueOf(value) : true;
		parser.require(XmlPullParser.END_TAG, namespace, "lifgUseH264MainProfile");	    
		return result;
	}
    
	/**
	 * Flags missing from the element keep these defaults: delay 0, not supported, every workaround
	 * off, H.264 main profile on. If a child repeats, the later one overwrites the earlier value.
	 */
	private DeviceParameter readDevice(XmlPullParser parser) 
			throws IOException, XmlPullParserException 
	{
		parser.require(XmlPullParser.START_TAG, namespace, "device");
		
		String deviceName = null;
		String protocol = null;
		long delayTime = 0;
		boolean isSupported = false;
		boolean bLifgUseCamera1 = false;
		boolean bLifgZenstartPause1s = false;
		boolean bLif480Reset = false;
		boolean bLifPreviewReset = false;
		boolean bLifgUseH264MainProfile = true;

		// Stops at the first END_TAG met at this level, which is </device> because each child is
		// fully consumed by its reader or by skipSubTree; text and other events are passed over.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			switch (name) {
			case "info":
				deviceName = readInfoName(parser);
				break;
			case "render-screen-delay-time":
				delayTime = readDelayTime(parser);
				break;
			case "supported":
				isSupported = readSupported(parser);
				break;
			case "protocol":
				protocol = readProtocol(parser);
				break;
			case "lif480reset":
				bLif480Reset = readLif480Reset(parser);
				break;
			case	"lifPreviewReset":
				bLifPreviewReset = readLifPreviewReset(parser);
				break;
			case	"lifgUseCamera1":
				bLifgUseCamera1 = readLifgUseCamera1(parser);
				break;
			case	"lifgZenStartPause1s":
				bLifgZenstartPause1s = readLifgZenStartPause1s(parser);
				break;
			case	"lifgUseH264MainProfile":
				bLifgUseH264MainProfile = readLifgUseH264MainProfile(parser);
				break;
			default:
				skipSubTree(parser);
				break;
			}
		}		
		// deviceName and protocol stay null when the device lacks <info> or <protocol>.
		DeviceParameter device = new DeviceParameter(deviceName, delayTime, isSupported, protocol);
		device.LiveInFive480pWorkaround = bLif480Reset;
		device.LiveInFivePreviewWorkaround = bLifPreviewReset;
		device.LiveInFiveGamersUseCamera1 = bLifgUseCamera1;
		device.LiveInFiveZenStartPause1s = bLifgZenstartPause1s;
		device.LiveInFiveUseH264MainProfile = bLifgUseH264MainProfile; 
		return device;
	}

	/**
	 * Returns DeviceParameter entries in document order; children other than <device> are skipped
	 * whole.
	 */
	private List readDeviceList(XmlPullParser parser) 
			throws IOException, XmlPullParserException 
	{
		List entries = new ArrayList();
		parser.require(XmlPullParser.START_TAG, namespace, "device-list");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("device")) {
				entries.add(readDevice(parser));
			} else {
				skipSubTree(parser);
			}
		}
		return entries;
	}
	
	/**
	 * The two next() calls must leave the parser on the <device-list> START_TAG, or
	 * readDeviceList's require throws. close runs in finally, so the resource parser is released
	 * on errors too.
	 */
	public List parse(XmlResourceParser parser) throws IOException, XmlPullParserException {
		try {
			parser.next();
			parser.next();
			return readDeviceList(parser);
		} finally {
			parser.close();
		}
	}
}
