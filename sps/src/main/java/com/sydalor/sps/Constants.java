package com.sydalor.sps;

/**
 * Shared constants. SUCCESS, FAIL and WARN are boxed Integers above 127, so they are not
 * guaranteed to be the same object as another boxed value; compare them with equals, not ==.
 */
public interface Constants {

    /**
     * UTF-8 字符集
     */
    String UTF8 = "UTF-8";

    /**
     * GBK 字符集
     */
    String GBK = "GBK";

    /**
     * WWW.前缀
     */
    String WWW = "www.";

    /**
     * http://前缀
     */
    String HTTP = "http://";

    /**
     * https://前缀
     */
    String HTTPS = "https://";

    /**
     * 成功提示码
     */
    Integer SUCCESS = 200;

    /**
     * 失败提示码
     */
    Integer FAIL = 999;

    /**
     * 警告提示码 
     */
    Integer WARN = 601;
    
    /**
     * 登录成功状态
     */
    String LOGIN_SUCCESS_STATUS = "0";
    
    /**
     * 登录失败状态
     */
    String LOGIN_FAIL_STATUS = "1";

    /**
     * 登录成功
     */
    String LOGIN_SUCCESS = "Success";

    /**
     * 注销
     */
    String LOGOUT = "Logout";

    /**
     * 注册
     */
    String REGISTER = "Register";

    /**
     * 登录失败
     */
    String LOGIN_FAIL = "Error";
    
    /**
     * 验证码 key
     */
    String CAPTCHA_CODE_KEY = "captcha_codes:";

    /**
     * 验证码有效期
     */
    long CAPTCHA_EXPIRATION = 2;

    /**
     * 防重提交 key
     */
    String REPEAT_SUBMIT_KEY = "repeat_submit:";
    
    /**
     * 参数管理 key
     */
    String SYS_CONFIG_KEY = "sys_config:";
    
    /**
     * 字典管理 key
     */
    String SYS_DICT_KEY = "sys_dict:";
    
    /** 
     * 设备类型 NMC 
     */
    int DEVICE_NMC = 0;
    /** 
     * 设备类型 WINPOWER 
     */
    int DEVICE_WINPOWER = 1;

    /**
     * Display names for the device types above: WINPOWER_NAME goes with DEVICE_WINPOWER (1) and
     * NMC_NAME with DEVICE_NMC (0).
     */
    String WINPOWER_NAME = "Winpower";
    String NMC_NAME = "NMC";
    
    /** 
     * 事件类型 info 
     */
    String EVENT_INFO = "info";
    /** 
     * 事件类型 warning 
     */
    String EVENT_WARNING = "warning";
    /** 
     * 事件类型 shutdown 
     */
    String EVENT_SHUTDOWN = "shutdown";
    /** 
     * 事件类型 cancel 
     */
    String EVENT_CANCEL = "cancel";

    /** 
     * 关机操作 空操作
     */
    int NO_ACTION = 0;
    /** 
     * 关机操作 关机 
     */
    int SHUTDOWN = 1;
    /** 
     * 关机操作 休眠 
     */
    int HIBERNATE = 2;

    /**
     * mqtt 消息服务
     */
    String MQTT_SERVICE = "_mqtt._tcp.local.";

    /** 
     * 日期格式
     */
    String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** 
     * 管理员账号
     */
    String ADMIN_ACCOUNT = "admin";

    /** 
     * 状态存储文件名
     */
    String STATE_FILE = "sps.stat";

    /** 
     * 进程ID存储文件名
     */
    String PID_FILE = "sps.pid";
}
