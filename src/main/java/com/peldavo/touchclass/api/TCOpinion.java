/*
 * Static helpers that fill request parameter maps for opinions: link preview fields, attachment
 * URLs and common query values taken from a caller's map.
 */
package com.peldavo.touchclass.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ALL")
public class TCOpinion {

	/**
	 * With a URL, null image, description and title become "" while the link is put as given;
	 * without one, all fields but the title are set to "".
	 */
	public static void getLink(Map buffer, String opLinkUrl, String opLinkImg, String opLinkDesc, String opLinkTitle, String opLinkLink) {
		String linkUrl = opLinkUrl;
		if (linkUrl != null) {
			String linkImg = opLinkImg;
			String linkDesc = opLinkDesc;
			String linkTitle = opLinkTitle;
			String linkLink = opLinkLink;

			if (linkImg == null) {
				linkImg = "";
			}
			if (linkDesc == null) {
				linkDesc = "";
			}
			if (linkTitle == null) {
				linkTitle = "";
			}
			buffer.put("Op_Link[url]", opLinkUrl);
			buffer.put("Op_Link[img]", linkImg);
			buffer.put("Op_Link[desc]", linkDesc);
			buffer.put("Op_Link[title]", linkTitle);
			buffer.put("Op_Link[link]", linkLink);
		} else {
			buffer.put("Op_Link[url]", "");
			buffer.put("Op_Link[img]", "");
			buffer.put("Op_Link[desc]", "");
			buffer.put("Op_Link[link]", "");
		}
	}
	/**
	 * Type 0 writes keys "Op_Img[0]", "Op_Img[1]" and so on; any other type writes only the first
	 * element as "Op_Mov", and an empty list then throws IndexOutOfBoundsException.
	 */
	public static void addAttachUrl(Map buffer, ArrayList attachArray, int attachType) {
		if (attachArray == null)
			return;
		int attachCount = attachArray.size();
		if (attachType == 0) {
			for (int i = 0; i < attachCount; i++) {
				String fullUrl = (String)attachArray.get(i);
				String forKey = "Op_Img[" + i + "]";
				buffer.put(forKey, fullUrl);
			}
		} else {

			buffer.put("Op_Mov", (String)attachArray.get(0));
		}
	}
	/**
	 * Always adds "oAuth_Uuid" and copies only non-null values; "page" and "cnt" are copied only
	 * when both are present.
	 */
	public static Map<String, Object> makeOpinionValues (Map<String, String> abMap) {
		Map<String, Object> returnMap = new HashMap<>();

		String cstId =  abMap.get("CsT_Id");
		String ccId =  abMap.get("Cc_Id");
		String pgId =  abMap.get("Pg_Id");
		String paId =  abMap.get("Pa_Id");
		String opId =  abMap.get("Op_Id");
		String page =  abMap.get("page");
		String cnt =  abMap.get("cnt");
		String mbMail = abMap.get("Mb_Mail");
		String opText =  abMap.get("Op_Text");
		String pgOrder = abMap.get("Pg_Order");

		returnMap.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
		if (cstId != null) {
			returnMap.put("CsT_Id", cstId);
		}
		if (ccId != null) {
			returnMap.put("Cc_Id", ccId);
		}
		if (pgId != null) {
			returnMap.put("Pg_Id", pgId);
		}
		if (pgOrder != null) {
			returnMap.put("Pg_Order", pgOrder);
		}
		if (paId != null) {
			returnMap.put("Pa_Id", paId);
		}
		if (opId != null) {
			returnMap.put("Op_Id", opId);
		}
		if (opText != null) {
			returnMap.put("Op_Text", opText);
		}
		if (mbMail != null) {
			returnMap.put("Mb_Mail", mbMail);
		}
		if (page != null && cnt != null) {
			returnMap.put("page", page);
			returnMap.put("cnt", cnt);
		}

		return returnMap;
	}
}
