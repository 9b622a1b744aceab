/*
 * Holds only compile-time string and int constants, grouped by name prefix: resource file and
 * folder names, update item and module identifiers, account parameter names, JSON keys in two
 * spellings, and two ranges of integer codes. Because they are static final strings and
 * primitives, Java inlines them into every class that uses them, so changing a value means
 * recompiling those classes too.
 */
package com.mirino.utils;

public class EConst {
    public static final String PATH_SEP = "/";
    /**
     * An absolute root; the other names here are relative and carry no leading separator, so
     * joining one onto this root needs PATH_SEP between the parts.
     */
    public static final String ROOT_DIR_BS5 = "/mnt/windows/BstSharedFolder";

    public static final String EFFECT_RES_EFFECTS_CFG = "effects.cfg";
    public static final String EFFECT_RES_DEFAULT = "$Normal$";
    public static final String EFFECT_RES_RESOURCES = "Resources";
    public static final String EFFECT_RES_ASSETS = "Assets";
    public static final String EFFECT_RES_ASSETS_CFG = "assets.cfg";
    public static final String EFFECT_RES_USER_FILES = "UserFiles";
    public static final String EFFECT_RES_CS_USERS = "CsUsers";
    /**
     * EFFECT_RES_CFG and EFFECT_RES_FILTER start with a dot, so they are extensions appended to a
     * base name, for example "x" + EFFECT_RES_CFG gives "x.cfg", unlike the complete file names
     * around them.
     */
    public static final String EFFECT_RES_CFG = ".cfg";
    public static final String EFFECT_RES_FILTER = ".filter";
    public static final String EFFECT_RES_EVENTS_CFG = "events.cfg";
    public static final String EFFECT_RES_ICON = "Icon";
    public static final String EFFECT_RES_DESC_CFG = "desc.cfg";
    public static final String EFFECT_RES_UPDATE_CFG = "cs_update.cfg";
    public static final String EFFECT_RES_PKG_CFG = "packages.cfg";
    /**
     * These three are suffixes, not full names; appending one to an existing name, such as
     * "effects.cfg" + EFFECT_RES_NEW, gives a sibling name that differs from the original only at
     * its end.
     */
    public static final String EFFECT_RES_NEW = ".bst_new";
    public static final String EFFECT_RES_OLD = ".bst_old";
    public static final String EFFECT_RES_TMP = ".bst_tmp";
    public static final String EFFECT_RES_EVENT_DATA_CFG = "event_data.cfg";
    public static final String EFFECT_RES_API_VER_CFG = "api_ver.cfg";
    public static final String EFFECT_RES_DOWNLOAD_ZIP = "download.zip";
    public static final String EFFECT_RES_CS_CFG = "cs.cfg";
    public static final String EFFECT_RES_CS_USER_CFG = "cs_user.cfg";
    public static final String EFFECT_RES_SHARE = "Share";
    public static final String EFFECT_RES_INIT_FLAG = "cs_init";
    public static final String EFFECT_RES_UPGRADE_FLAG = "cs_upgraded";

    /**
     * Reskin sprite 配置文件
     */
    public static final String RESKIN_RES_SPRITE_CFG = "spritemap.cfg";
    /**
     * Reskin texture 配置文件
     */
    public static final String RESKIN_RES_TEXTURE_CFG = "texturemap.cfg";
    public static final String RESKIN_RES_DOWNLOAD_SPRITE = "sprite";

    /**
     * Update item identifiers differ from the file names they resemble: UPDATE_ITEM_EFFECTS_CFG is
     * "EffectsCfg", not "effects.cfg", so the two groups cannot be swapped for each other.
     */
    public static final String UPDATE_ITEM_EFFECTS_CFG = "EffectsCfg";
    public static final String UPDATE_ITEM_EVENTS_CFG = "EventsCfg";
    /**
     * Same value as MODULE_EFFECT_SETTING, so a comparison against either constant matches the
     * same string.
     */
    public static final String UPDATE_ITEM_EFFECT_SETTING = "EffectSetting";
    public static final String UPDATE_ITEM_GFILTER_CFG = "GfilterCfg";

    public static final String UPDATE_ITEM_RESKIN_TEX_CFG = "ReskinTexCfg";
    public static final String UPDATE_ITEM_RESKIN_SPRITE_CFG = "ReskinSpriteCfg";
    public static final String UPDATE_ITEM_GFILTER_ASSETS = "GfilterAssets";
    // ---------- Module ----------
    public static final String MODULE_RESKIN = "Tmap";      //(Reskin)
    public static final String MODULE_EFFECT = "Effects";
    public static final String MODULE_INPUT_MAPPER = "InputMapper";
    public static final String MODULE_GFILTER = "Gfilter";
    public static final String MODULE_EFFECT_SETTING = "EffectSetting";

    // ---------- Account ----------
    public static final String ACCOUNT_TYPE = "now.gg";
    public static final String ACCOUNT_CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String ACCOUNT_TOKEN = "token";
    public static final String ACCOUNT_CODE = "code";
    public static final String ACCOUNT_ID_TOKEN = "id_token";

    // ---------- Details ----------
    public static final String ERJ_KEY_INDEX = "Index";
    /**
     * String equality and JSON key lookups are case-sensitive, so each key here must match its
     * exact spelling, including the all-caps SELECT and the lower-case entries further down.
     */
    public static final String ERJ_KEY_ID = "Id";
    public static final String ERJ_KEY_MODID = "ModId";
    public static final String ERJ_KEY_ACTIVE = "Active";
    public static final String ERJ_KEY_SELECT = "SELECT";
    public static final String ERJ_KEY_ENABLED = "Enabled";
    public static final String ERJ_KEY_EVENTS = "Events";
    public static final String ERJ_KEY_CANDIDATE = "Candidate";
    public static final String ERJ_KEY_NAME = "Name";
    public static final String ERJ_KEY_CONFIG = "Config";
    public static final String ERJ_KEY_ICON = "Icon";
    public static final String ERJ_KEY_BACKGROUND = "Background";
    public static final String ERJ_KEY_DESCRIPTION = "Description";
    /**
     * ParserVersion and parserVersion, like MetaData and metaData below, differ only in the case
     * of the first letter; code that accepts both spellings has to test both constants.
     */
    public static final String ERJ_KEY_PARSER_VERSION = "ParserVersion";
    public static final String ERJ_KEY_PARSER_VERSION2 = "parserVersion";
    public static final String ERJ_KEY_META_DATA = "MetaData";
    public static final String ERJ_KEY_LOWER_META_DATA = "metaData";
    public static final String ERJ_KEY_TIMESTAMP = "UpdateTimestamp";
    public static final String ERJ_KEY_DATA = "data";
    /**
     * ERJ_KEY_RESKIN and ERJ_KEY_IMAGE_ID hold the same "imageId" string, so either one reads the
     * same field.
     */
    public static final String ERJ_KEY_RESKIN = "imageId";
    public static final String ERJ_KEY_RESKIN_IMAGES = "images";
    public static final String ERJ_KEY_URL = "url";
    public static final String ERJ_KEY_IMAGE_ID = "imageId";
    public static final String ERJ_KEY_ITEMS = "Items";
    public static final String ERJ_KEY_RESOURCE = "Resource";
    public static final String ERJ_KEY_LOOP_COUNT = "LoopCount";
    /**
     * These geometry and playback keys have lower-camel-case twins in the ERJ_SHARE_DATA group,
     * for example ImageWidth against imageWidth.
     */
    public static final String ERJ_KEY_IMAGE_W = "ImageWidth";
    public static final String ERJ_KEY_IMAGE_H = "ImageHeight";
    public static final String ERJ_KEY_AUDIO_VOLUME = "Volume";
    public static final String ERJ_KEY_FRAME_INTERVAL = "FrameInterval";
    public static final String ERJ_KEY_IMAGE_X = "ImageX";
    public static final String ERJ_KEY_IMAGE_Y = "ImageY";
    public static final String ERJ_KEY_ICON_URL = "IconUrl";
    public static final String ERJ_KEY_UID = "uid";
    public static final String ERJ_KEY_TOKEN = "token";
    public static final String ERJ_KEY_DESC = "Desc";
    public static final String ERJ_KEY_UI = "UI";
    public static final String ERJ_KEY_ADJUSTABLE = "Adjustable";

    /**
     * The ERJ_SHARE_DATA keys use lower camel case throughout, so mapping one to its ERJ_KEY
     * counterpart changes the case of the first letter, as "LoopCount" pairs with "loopCount".
     */
    public static final String ERJ_SHARE_DATA_ID = "id";
    public static final String ERJ_SHARE_DATA_NAME = "name";
    public static final String ERJ_SHARE_DATA_CATEGORY = "categoryName";
    public static final String ERJ_SHARE_DATA_PACKAGE_NAME = "packageName";
    public static final String ERJ_SHARE_DATA_EVENT_ID = "eventId";
    public static final String ERJ_SHARE_DATA_TIMESTAMP = "updateTimestamp";
    public static final String ERJ_SHARE_DATA_IMAGE_W = "imageWidth";
    public static final String ERJ_SHARE_DATA_IMAGE_H = "imageHeight";
    public static final String ERJ_SHARE_DATA_IMAGE_X = "imageX";
    public static final String ERJ_SHARE_DATA_IMAGE_Y = "imageY";
    public static final String ERJ_SHARE_DATA_AUDIO_VOLUME = "volume";
    public static final String ERJ_SHARE_DATA_FRAME_INTERVAL = "frameInterval";
    public static final String ERJ_SHARE_DATA_LOOP_COUNT = "loopCount";
    public static final String ERJ_SHARE_DATA_CONFIG = "config";
    public static final String ERJ_SHARE_DATA_ZIP_OSS = "zipOss";

    // ---------- Common ----------
    public static final int DEFAULT_CLEAR_TIMESTAMP = 0;

    // ---------- Effect Code ----------
    public static final int EFFECT_CODE_NONE = 0;
    /**
     * EFFECT_CODE values run consecutively from 0 to 13, then EFFECT_CODE_FILE_COPIED jumps to 50;
     * a new code must not reuse any value already taken.
     */
    public static final int EFFECT_CODE_PLAY = 1;
    public static final int EFFECT_CODE_STOP = 2;
    public static final int EFFECT_CODE_START_PREVIEW = 3;
    public static final int EFFECT_CODE_STOP_PREVIEW = 4;
    public static final int EFFECT_CODE_RELOAD = 5;
    public static final int EFFECT_CODE_ENTER_EDIT = 6;
    public static final int EFFECT_CODE_LEAVE_EDIT = 7;
    public static final int EFFECT_CODE_SAVE_EDIT = 8;
    public static final int EFFECT_CODE_SET_BG = 9;
    public static final int EFFECT_CODE_CHECK_UPDATE = 10;
    public static final int EFFECT_CODE_START_UPGRADE = 11;
    public static final int EFFECT_CODE_APPLY_CSID = 12;
    public static final int EFFECT_CODE_GET_SHARE_DATA = 13;
    public static final int EFFECT_CODE_FILE_COPIED = 50;

    // ---------- HCall Code ----------
    public static final int HCALL_CODE_HAS_NEW_ASSETS = 100;
    /**
     * The HCALL codes run from 100 to 103, above every EFFECT_CODE value, so one int can be tested
     * against both groups without two names sharing a value.
     */
    public static final int HCALL_CODE_UPGRADE_STARTED = 101;
    public static final int HCALL_CODE_UPGRADE_FINISHED = 102;
    public static final int HCALL_CODE_SYNC_FINISHED = 103;
}
