/*
 * Enumerates the supported account types and translates between them and three external forms:
 * strings, integer codes and per-type platform strings. Each constant carries a Group, which fixes
 * the API name returned by getApi, and a platform string returned by getSocialPlatform. fromString
 * and fromAccountTypeInt(int) parse inbound values and return null for anything unknown;
 * fromAccountType and fromAccountTypeInt(CGAccountType) produce outbound values. The two integer
 * mappings are exact inverses over all 22 constants.
 */
package com.caltanix.sdk.account;

import java.util.Locale;

/**
 * @desc 账号类型
 */
public enum CGAccountType {
    Express(Group.Express),
    Email(Group.Email),
    /**
     * Email_Social has its own group and the platform "email_social", so it parses, serializes and
     * maps to code 25 separately from plain Email, which is code 1.
     */
    Email_Social(Group.Email_Social, "email_social"),
    Mobile(Group.Mobile),
    Cgid(Group.Social, "cgid"),
    Cgsid(Group.Social_Cgsid, "cgsid"),
    Facebook(Group.Social, "fb"),
    Naver(Group.Social, "naver"),
    Google(Group.Social, "google"),
    Googlepgs(Group.Social, "google-pgs"),
    GameCenter(Group.Social, "gamecenter"),
    Apple(Group.Social, "apple"),
    Twitter(Group.Social, "twitter"),
    Cache(Group.Cache, "cache"),
    Huawei(Group.Social, "huawei"),
    Platform(Group.Platform, "platform"),
    WeChat(Group.Social, "wx"),
    TapTap(Group.Social, "taptap"),
    QQ(Group.Social, "qq"),
    CNMedia(Group.CNMEDIA, "cn-media"),
    DouYin(Group.Social, "tt"),
    Alipay(Group.Social, "alipay");

    private final Group group;
    private final String platform;

    /**
     * Express, Email and Mobile are built with this constructor and share the platform string
     * "fp". fromAccountType does not use it for them and returns the lowercase name instead.
     */
    CGAccountType(Group group) {
        this.group = group;
        this.platform = "fp";
    }

    CGAccountType(Group group, String platform) {
        this.group = group;
        this.platform = platform;
    }

    public Group getGroup() {
        return group;
    }

    /**
     * Returns the group's API name, so Google and QQ both give "login_with_sns", while Cgsid gives
     * "login_with_cgsid".
     */
    public String getApi() {
        return group.api;
    }

    /**
     * Uses name(), not the platform string, and only for the Social group. Facebook yields
     * "Facebook", while Cgsid (Social_Cgsid), Email and Cache yield null.
     */
    public String getSocialType() {
        if (group.equals(Group.Social)) {
            return this.name();
        } else {
            return null;
        }
    }

    public String getSocialPlatform() {
        return this.platform;
    }

    /**
     * Matching ignores case via Locale.ROOT and accepts aliases, so "FB", "facebook" and "fb" all
     * give Facebook, and "gc" gives GameCenter. Null or unrecognized input returns null, so
     * callers must check the result. Every string produced by fromAccountType parses back to its
     * own type here.
     */
    public static CGAccountType fromString(String str) {
        if (str == null) return null;
        switch (str.toLowerCase(Locale.ROOT)) {
            case "express":
                return Express;
            case "mobile":
                return Mobile;
            case "email":
                return Email;
            case "twitter":
                return Twitter;
            case "facebook":
            case "fb":
                return Facebook;
            case "wechat":
            case "wx":
                return WeChat;
            case "naver":
                return Naver;
            case "qq":
                return QQ;
            case "apple":
                return Apple;
            case "google-pgs":
            case "googlepgs":
                return Googlepgs;
            case "google":
                return Google;
            case "gamecenter":
            case "gc":
                return GameCenter;
            case "platform":
                return Platform;
            case "huawei":
                return Huawei;
            case "cgid":
                return Cgid;
            case "cgsid":
                return Cgsid;
            case "cache":
                return Cache;
            case "taptap":
                return TapTap;
            case "douyin":
            case "tt":
                return DouYin;
            case "alipay":
                return Alipay;
            case "cnmedia":
            case "cn-media":
                return CNMedia;
            case "email_social":
                return Email_Social;
            default:
                return null;
        }
    }

    /**
     * Codes 3, 5, 7, 22, 24, negatives and anything above 26 have no type and return null. Each
     * returned type maps back to the same code through fromAccountTypeInt(CGAccountType); for
     * example, 25 gives Email_Social and Email_Social gives 25.
     */
    public static CGAccountType fromAccountTypeInt(int accountTypeInt) {
        switch (accountTypeInt) {
            case 0:
                return CGAccountType.Express;
            case 1:
                return CGAccountType.Email;
            case 2:
                return CGAccountType.Facebook;
            case 4:
                return WeChat;
            case 6:
                return GameCenter;
            case 8:
                return CGAccountType.Mobile;
            case 9:
                return CGAccountType.Naver;
            case 10:
                return CGAccountType.Google;
            case 11:
                return CGAccountType.Cache;
            case 12:
                return CGAccountType.Apple;
            case 13:
                return CGAccountType.Twitter;
            case 14:
                return CGAccountType.Platform;
            case 15:
                return CGAccountType.Huawei;
            case 16:
                return CGAccountType.Cgid;
            case 17:
                return CGAccountType.Googlepgs;
            case 18:
                return QQ;
            case 19:
                return TapTap;
            case 20:
                return CNMedia;
            case 21:
                return DouYin;
            case 23:
                return Alipay;
            case 25:
                return Email_Social;
            case 26:
                return Cgsid;
            default:
                return null;
        }
    }

    /**
     * The three types built without a platform string return their lowercase name, so Express
     * gives "express". The rest return their platform string, so WeChat gives "wx". Cache has no
     * case, so it returns null, as does a null argument.
     */
    public static String fromAccountType(CGAccountType accountType) {
        if (accountType == null) {
            return null;
        }
        switch (accountType) {
            case Express:
                return Express.name().toLowerCase(Locale.getDefault());
            case Mobile:
                return Mobile.name().toLowerCase(Locale.getDefault());
            case Email:
                return Email.name().toLowerCase(Locale.getDefault());
            case Naver:
                return Naver.getSocialPlatform();
            case Google:
                return CGAccountType.Google.getSocialPlatform();
            case Googlepgs:
                return CGAccountType.Googlepgs.getSocialPlatform();
            case Twitter:
                return CGAccountType.Twitter.getSocialPlatform();
            case Facebook:
                return CGAccountType.Facebook.getSocialPlatform();
            case GameCenter:
                return CGAccountType.GameCenter.getSocialPlatform();
            case Apple:
                return CGAccountType.Apple.getSocialPlatform();
            case Platform:
                return CGAccountType.Platform.getSocialPlatform();
            case Huawei:
                return CGAccountType.Huawei.getSocialPlatform();
            case Cgid:
                return CGAccountType.Cgid.getSocialPlatform();
            case WeChat:
                return WeChat.getSocialPlatform();
            case QQ:
                return QQ.getSocialPlatform();
            case TapTap:
                return TapTap.getSocialPlatform();
            case CNMedia:
                return CNMedia.getSocialPlatform();
            case DouYin:
                return DouYin.getSocialPlatform();
            case Alipay:
                return Alipay.getSocialPlatform();
            case Email_Social:
                return Email_Social.getSocialPlatform();
            case Cgsid:
                return Cgsid.getSocialPlatform();
            default:
                return null;
        }
    }

    /**
     * The argument must be non-null, because switching on a null enum throws NullPointerException.
     * All 22 constants have a case here, so -1 is reached only by a constant that lacks one.
     */
    public static int fromAccountTypeInt(CGAccountType accountType) {
        switch (accountType) {
            case Express:
                return 0;
            case Email:
                return 1;
            case Mobile:
                return 8;
            case Naver:
                return 9;
            case Google:
                return 10;
            case Googlepgs:
                return 17;
            case Twitter:
                return 13;
            case Facebook:
                return 2;
            case Huawei:
                return 15;
            case GameCenter:
                return 6;
            case Apple:
                return 12;
            case Platform:
                return 14;
            case Cgid:
                return 16;
            case WeChat:
                return 4;
            case QQ:
                return 18;
            case TapTap:
                return 19;
            case CNMedia:
                return 20;
            case DouYin:
                return 21;
            case Alipay:
                return 23;
            case Email_Social:
                return 25;
            case Cgsid:
                return 26;
            case Cache:
                return 11;
            default:
                return -1;
        }
    }

    /**
     * Some groups share an API name: Email and Mobile both give "signin", Express and Platform
     * give "express_signin", and Social and Cache give "login_with_sns". getSocialType compares
     * the group itself, so Cache is not treated as Social despite the shared API name.
     */
    public enum Group {
        Express("express_signin"),
        Email("signin"),
        Email_Social("loginWithEmail"),
        Mobile("signin"),
        Social("login_with_sns"),
        Social_Cgsid("login_with_cgsid"),
        Platform("express_signin"),
        CNMEDIA("login_with_channel"),
        Cache("login_with_sns");

        private final String api;

        Group(String api) {
            this.api = api;
        }
    }
}
