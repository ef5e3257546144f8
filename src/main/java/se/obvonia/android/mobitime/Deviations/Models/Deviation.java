/*
 * Holds one service deviation message (header, body, time-interval text) with its validity scopes,
 * web links and images, and converts it to and from the project's protocol-buffer wrappers. The
 * ProtocolBufferInput constructor reads each field by its numeric key and builds one child object
 * for each repeated scope, link and image entry. getProtocolBufferOutput writes header, body,
 * interval text, scopes and links back under the same keys. The other constructors set only header
 * and body and leave the arrays null, so the methods here check each array for null before using
 * it.
 */
package se.obvonia.android.mobitime.Deviations.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.internalweblink.Models.WebLink;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

public class Deviation implements Serializable {

	public String header;
	public String body;
	public String timeIntervalText;
	public DeviationScope[] scopeList;
	public WebLink[] webLinkList;
	public Image[] imageList;

	/**
	 * Field numbers of the serialized form, shared by the reading constructor and
	 * getProtocolBufferOutput; changing one breaks round trips with data written under the old
	 * number.
	 */
	public static final int KEY_SCOPE = 2;
	public static final int KEY_BODY = 4;
	public static final int KEY_HEADER = 5;
	public static final int KEY_TIME_INTERVAL_TEXT = 6;
	public static final int KEY_WEBLINK = 14;
	public static final int KEY_IMAGE = 15;

	public Deviation() {
	}

	public Deviation(String header, String body) {
		this.header = header;
		this.body = body;
	}

	/**
	 * Maps a timetable note onto a deviation: the note's id becomes the header and its text
	 * becomes the body.
	 */
	public Deviation(Note n) {
		this.header = n.id;
		this.body = n.text;
	}

	public Deviation(ProtocolBufferInput pb) {

		header = pb.getString(KEY_HEADER);
		body = pb.getString(KEY_BODY);
		timeIntervalText = pb.getString(KEY_TIME_INTERVAL_TEXT);

		// Repeated key: each occurrence becomes one DeviationScope, in order; when the key is
		// absent the array is null, and scopeList stays null rather than empty.
		ProtocolBufferInput[] scopes = pb.getProtocolBufferInputArray(KEY_SCOPE);
		if (scopes != null) {
			scopeList = new DeviationScope[scopes.length];
			for (int i = 0; i < scopes.length; i++)
				scopeList[i] = new DeviationScope(scopes[i]);
		}

		// Each web link entry is wrapped by passing -1 as the first argument to WebLink.
		ProtocolBufferInput[] links = pb.getProtocolBufferInputArray(KEY_WEBLINK);
		if (links != null) {
			webLinkList = new WebLink[links.length];
			for (int i = 0; i < links.length; i++)
				webLinkList[i] = new WebLink(-1, links[i]);
		}

		ProtocolBufferInput[] images = pb.getProtocolBufferInputArray(KEY_IMAGE);
		if (images != null) {
			imageList = new Image[images.length];
			for (int i = 0; i < images.length; i++)
				imageList[i] = new Image(images[i]);
		}
	}

	/**
	 * Concatenates each scope's date range and then the body, with no separator; with no scopes
	 * and no body the result is an empty string. For example, one scope followed by the body
	 * "Delayed" gives the range text immediately followed by "Delayed".
	 */
	public String getDeviationSimpleText() {
		StringBuilder sb = new StringBuilder();

		if (scopeList != null) {
			for (DeviationScope ds : scopeList) {
				sb.append(ds.getScopeString());
			}
		}

		if (body != null) {
			sb.append(body);
		}

		return sb.toString();
	}

	/**
	 * Null header, body or interval text is skipped by writeIfNotNull. Each scope and link is
	 * written as a nested message under its repeated key, in array order.
	 */
	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput pb = new ProtocolBufferOutput();
		pb.writeIfNotNull(KEY_HEADER, header);
		pb.writeIfNotNull(KEY_BODY, body);
		pb.writeIfNotNull(KEY_TIME_INTERVAL_TEXT, timeIntervalText);
		if (scopeList != null) {
			for (DeviationScope scope : scopeList) {
				pb.write(KEY_SCOPE, scope.getProtocolBufferOutput());
			}
		}
		if (webLinkList != null) {
			for (WebLink link : webLinkList) {
				pb.write(KEY_WEBLINK, link.getProtocolBufferOutput());
			}
		}

		return pb;
	}

	/**
	 * Debug form. The scope and link lists appear only when non-null, with their elements joined
	 * by ", ".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{header=");
		sb.append(header);
		sb.append(", body=");
		sb.append(body);
		sb.append(", timeIntervalText=");
		sb.append(timeIntervalText);
		if (scopeList != null) {
			sb.append(", scopeList=[");
			sb.append(StringUtils.join(scopeList, ", "));
			sb.append("]");
		}
		if (webLinkList != null) {
			sb.append(", webLinkList=[");
			sb.append(StringUtils.join(webLinkList, ", "));
			sb.append("]");
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * A non-static inner class, so each Image keeps a reference to its enclosing Deviation, and
	 * serializing an Image also serializes that Deviation.
	 */
	public class Image implements Serializable {

		private static final int KEY_PATH = 1;
		private static final int KEY_WIDTH = 2;
		private static final int KEY_HEIGHT = 3;
		public static final int KEY_ALT_TEXT = 5;

		public String path;
		public int width;
		public int height;
		public String altText;

		public Image(ProtocolBufferInput pb) {
			path = pb.getString(KEY_PATH);
			// A missing width or height defaults to 0, and a missing alt text defaults to null.
			width = pb.getInt32(KEY_WIDTH, 0);
			height = pb.getInt32(KEY_HEIGHT, 0);
			altText = pb.getString(KEY_ALT_TEXT, null);
		}
	}
}
