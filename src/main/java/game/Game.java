package game;

/**
 * 游戏信息
 * 本文件由开发人员填入游戏的相关数据。
 */
public class Game {
	//游戏的主活动名称
	public static String mainActivityName = "com.seltenix.xiyou.xiyou";
	
	//测试环境标识
	public static String test="test";
	//现网环境gid
	public static String gid="2005";
	//游戏包名
	public static String packageName="com.seltenix.xiyou";
	//通行证：固定前缀加包名
	public static String intentStr="game.sdk."+packageName;
	//自定义广播权限：固定前缀加包名
	public static String customBroadcastPermisssion="game.sdk.permission.broadcast."+packageName;
}
