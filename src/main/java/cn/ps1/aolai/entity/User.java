/*
 * Constants for the USER table: its name, a KEY string, and the column keys of a user row. The
 * keys run from userId, userPwd and userName through userComp, userDept, userLang and contact keys
 * to userState, userIp and userOpUid. Every member is a static final string, and the private
 * constructor throws, so the class is never instantiated.
 */
package cn.ps1.aolai.entity;

public class User {
  public static final String KEY    = "user";
  public static final String TABLE  = "USER";
  public static final String INFO   = "userInfo";
  public static final String ID     = "userId";
  public static final String PASS   = "userPwd";
  public static final String NAME   = "userName";
  public static final String COMP   = "userComp";
  public static final String DEPT   = "userDept";
  public static final String BASE   = "userBase";
  public static final String DUTY   = "userDuty";
  public static final String LANG   = "userLang";
  public static final String SKIN   = "userSkin";
  public static final String MOBI   = "userMobi";
  public static final String MAIL   = "userMail";
  public static final String GENDER = "userGender";
  public static final String IDCARD = "userIdcard";
  public static final String PHOTO  = "userPhoto";
  public static final String CITY   = "userCity";
  public static final String STATE  = "userState";
  public static final String IP     = "userIp";
  public static final String OPUID  = "userOpUid";

  private User() {
    throw new IllegalStateException("Utility class");
  }
}
