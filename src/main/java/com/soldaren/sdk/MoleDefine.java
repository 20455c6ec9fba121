/*
 * Shared constants for the SDK layer: numeric result codes, notification names, and the string
 * keys used to read fields out of the serialized game data that the analytics classes parse with
 * MoleSDKData.BaseData. Nothing here holds state; every member is a compile-time constant.
 */
package com.soldaren.sdk;

public class MoleDefine 
{
	/**
	 * 错误码定义
	 */
	public static final class ErrorCode
	{
		/**
		 * Result codes are grouped by hundreds per operation, e.g. 201 to 203 for login and 501 to
		 * 505 for payment. SUCCESS is 100 and sits inside the init block, while FAILURE is a
		 * negative generic code outside every block.
		 */
		public static final int FAILURE       = -100;	// 操作失败
		
		//初始化 100 ~ 199
		public static final int SUCCESS       = 100;	// 操作成功
		public static final int INIT_FAILURE  = 101;	// 初始化失败
		
		// 登录 200 ~ 299
		public static final int LOGIN_CANCEL  = 201;	// 取消登陆
		public static final int LOGIN_FAILURE = 202;	// 登陆失败
		public static final int LOGIN_OTHER   = 203;	// 暂时无法进行登陆操作
		
		// 切换账号 300 ~ 399
		public static final int SWITCH_FAILURE = 301;	// 切换账号失败
		
		// 退出 400 ~ 499
		public static final int EXIT_COMFIRM  = 401;	// 确定退出
		public static final int EXIT_CANCEL   = 402;	// 取消退出
		
		// 支付相关 500 ~ 599 
		public static final int PAY_FAILURE   = 501;	// 支付失败
		public static final int PAY_CANCEL    = 502;	// 取消支付
		public static final int PAY_PAYING    = 503;	// 支付处理中
		public static final int PAY_NOCALLBACK = 504;	// 支付无回调
		public static final int PAY_OTHER     = 505;	// 暂时无法进行支付
		
		// VIP 600 ~ 699 
		public static final int VIP_FAILURE   = 601;	// VIP等级获取失败
		
	}
	
	/**
	 * Each value is the Notify-prefixed name of an event such as init finish, login, relogin, exit
	 * or pay result.
	 */
	public static final class ReceiveFunction
	{
		public static final String MSG_INITFINISH         = "NotifyInitFinish";	// 初始化完成
		public static final String MSG_LOGIN         	  = "NotifyLogin";		 	// 登录通知
		public static final String MSG_LOGOUT        	  = "NotifyLogout";			// 登出通知
		public static final String MSG_RELGOIN            = "NotifyRelogin";		// 重新登录通知
		public static final String MSG_EXIT_GAME          = "NotifyExitGame";		// 退出游戏通知
		public static final String MSG_PAYRESULT          = "NotifyPayResult";  	// 支付结果通知
		public static final String MSG_GET_VIP_INFO       = "NotifyVipInfo";  		// 获取VIP信息
	}

	/**
	 * Keys into the game data. The AppsFlyer, Facebook and UMeng analytics classes read USER_ID,
	 * ROLE_ID, ROLE_NAME, ROLE_LEVEL and DATA_TYPE, and AppsFlyer purchases also read PAY_TYPE,
	 * REAL_PRICE, ITEM_NAME and BILL_NUMBER. Changing a value changes which field is read.
	 */
	public static final class AttrName
	{
		public static final String APP_NAME           = "app_name";			// 应用名称
		public static final String APP_ID             = "app_id";				// 应用 ID
		public static final String APP_KEY            = "app_key";				// 应用 Key
		public static final String DEBUG_MODE         = "debug_mode";			// 调试模式
						
		public static final String PAY_TYPE           = "pay_type";				// 支付方式
		public static final String ITEM_SERVER_ID     = "item_server_id"; 		// 物品 ID （服务器Id，用于网游类）
		public static final String GOODS_NUM          = "goods_num"; 		    // 物品数量（ 物品支付数量，用于网游类）
		public static final String ITEM_LOCAL_ID      = "item_local_id";        // 物品 ID （物品本地Id，用于网游类）
		public static final String RATIO              = "ratio";                // 游戏里的钱和人名币的兑换比例
		public static final String COIN_NUM           = "coin_num";             // 虚拟币的数量（支付的人民币兑换的虚拟币）
		public static final String ITEM_NAME          = "item_name"; 			// 物品名称（单机类，渠道提供的道具定价，网游类，游戏内计价）（相当于商品标题）
		public static final String ITEM_DESC          = "item_desc";			// 物品描述（单机类）
		public static final String USER_ID            = "user_id";				// 用户 ID
		public static final String USER_NAME          = "user_name";			// 用户名称
		public static final String SESSION_ID         = "session_id";			// 用户 Session ID
		public static final String BILL_NUMBER        = "bill_number"; 			// 订单 ID 
		public static final String ACCOUNT_TYPE       = "account_type"; 		// 帐号类型
		public static final String RESULT_CODE        = "result_code";			// 返回码
		public static final String SAVED_BALANCE      = "saved_balance";        // 货币余额
		public static final String LEVEL              = "level";                // 等级
		public static final String VIP_LEVEL          = "vip_level";            // 级别 

		public static final String SERVER_ID          = "server_id";			// 服务器 ID 
		public static final String SERVER_NAME        = "server_name";			// 服务器名称 
		public static final String ZONE_ID            = "zone_id";				// 分区 ID 
		public static final String ZONE_NAME          = "zone_name";			// 分区名称 
		public static final String REAL_PRICE         = "real_price";			// 货币价格 
		public static final String ORGIN_PRICE        = "orgin_price";			// 游戏物品价格 
		public static final String GIFT_ID            = "gift_id";    			// 礼物編號id 
		public static final String EXTRA_PARAMS       = "extra_params";   		// 額外参数
		public static final String ROLE_ID			  = "role_id";				// 角色ID
		public static final String ROLE_NAME 		  = "role_name";			// 角色名称
		public static final String ROLE_LEVEL         = "role_level";			// 角色等级
		public static final String PARTY_NAME         = "party_name";			// 帮派名称
		public static final String ITEM_ID            = "item_id";				// 物品ID 
		public static final String ROLE_CREATE_TIME   = "role_create_time"; 	// 角色創建时间
		public static final String ROLE_LEVELUP_TIME  = "role_levelup_time";	// 角色升级时间
		/**
		 * The analytics classes branch on these numbers: 1 is logged as login, 2 and 3 as level
		 * events, and 5 as a purchase by AppsFlyer only. None of them acts on 4.
		 */
		public static final String DATA_TYPE          = "data_type";			// 数据类型 1:登录 2:创建 3:升级 4:付费 5:付费结束
		/**
		 * Unlike the other keys this one is camel case, so data producers must send isVip exactly.
		 */
		public static final String IS_VIP             = "isVip";				// 是否vip 0:不是vip 1是vip
		public static final String TYPE               = "type";
		
		
		public static final String ITEM_COUNT         = "item_count";       //	道具数量
	}
	
	public static final String SDK_RECEIVER  = "sdk_receiver";
}
