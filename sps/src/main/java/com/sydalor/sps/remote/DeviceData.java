package com.sydalor.sps.remote;

import com.sydalor.sps.model.Device;

import lombok.Data;

@Data
public class DeviceData extends Device{
    private String clusterName;//集群名
    private String macAddress;//mac地址
    private String location;//设备物理位置
    private String baseUrl;//http url
    private int state;//连接状态
    private int mode = -1;//运行模式，-1表示未知
    private boolean hasProtection;//保护列表是否有
    private BatteryInfo battery;//电池信息
    private String load;//负载
    private String time;

    @Data
    public static class BatteryInfo {
        private String capacity;//电池容量
        private int sustainTime;//保护时间
    }
}
