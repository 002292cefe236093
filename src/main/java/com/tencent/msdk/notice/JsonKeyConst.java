/*
 * Holds the JSON field names for the notice feature: one group for building a request, the other
 * for reading the reply. Since each one is a static final String constant, Java copies its value
 * into the code that uses it, so a changed value takes effect only after that code is recompiled.
 */
package com.tencent.msdk.notice;

public class JsonKeyConst {

	// request
	public static final String APN = "apn";
	/**
	 * Request field names are case-sensitive strings, so an edit here changes the field name sent
	 * to the server.
	 */
	public static final String APP_ID = "appid";
	public static final String OPEN_ID = "openid";
	public static final String ACCOUNT_TYPE = "accountType";
	public static final String DEVICE_TOKEN = "";
	public static final String MAT_ID = "matid";
	public static final String MSDK_V = "msdkVersion";
	public static final String RESOLUTION = "resolution";
	public static final String OS_V = "osVersion";
	public static final String SEND_TIME = "sendTime";
	public static final String PROTOCOL_V = "protocolVer";
	public static final String OS = "os";
	public static final String LAST_TIME = "lastTime";
	public static final String GAME_VERSION = "gameVersion";
	public static final String TRADEMARK = "tradeMark";
	public static final String SCREEN_DPI = "screenDpi";
	public static final String SCREEN_DIR = "screenDir";
	public static final String NOTICE_SCENE = "scene";

	// response
	public static final String RET = "ret";
	public static final String NOTICE_VERSION = "noticeVersion";
	/**
	 * The key "list" is a general word that other reply objects may also use, so it should be read
	 * only from the notice reply.
	 */
	public static final String NOTICE_LIST = "list";
	public static final String NOTICE_ID = "msgid";
	public static final String NOTICE_TYPE = "noticeType";
	public static final String NOTICE_CONTENT_TYPE = "contentType";
	public static final String NOTICE_PIC_HASH = "hashValue";
	public static final String NOTICE_PIC_URL = "picUrl";
	public static final String NOTICE_CONTENT_WEB_URL = "contentUrl";
	public static final String NOTICE_CONTENT = "msgContent";
	public static final String NOTICE_TITLE = "title";
	public static final String NOTICE_START_TIME = "beginTime";
	public static final String NOTICE_END_TIME = "endTime";
	public static final String NOTICE_PIC_LIST = "picUrlList";

	/**
	 * Holds the key "msgUrl", which is a different field from the content URL key "contentUrl".
	 */
	public static final String NOTICE_URL = "msgUrl";

	/**
	 * Both invalid-message constants hold "invalidMsgid", so reading either one gets the same JSON
	 * field.
	 */
	public static final String NOTICE_INVALID_LIST = "invalidMsgid";
	public static final String NOTICE_INVALID_ID = "invalidMsgid";

}
